/*
 * Robolectric tests for the map native control. A page call through the bridge creates a
 * MapSDKView, and further GMSDK_ calls add, move and remove markers and circles and set the
 * camera. Results come back as JSON and are parsed, so booleans, strings and numbers compare
 * directly. Shadow classes expose the fragment's GoogleMap and its markers and circles by id. The
 * second test closes the map by the close button and by the back key, each behind a confirmation
 * dialog, and checks the page callback named in the config.
 */
package com.melleno.selene;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;

import corestub.NativeCore;
import corestub.ShadowGoogleMap;
import corestub.ShadowMapFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import static com.melleno.selene.AppRun.idle;
import static com.melleno.selene.AppRun.startBehindGate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    private DefaultActivity activity;

    @Before
    public void setUp() {
        activity = startBehindGate();
    }

    // a call from the page, as the script bridge hands it on; returns the JSON result, parsed.
    private static Object exec(String target, Object... args) throws Exception {
        // All arguments go as one JSON array, so a double stays 51.5 and a colour int stays its
        // decimal value.
        String result = AppRun.exec(target, new JSONArray(args).toString());
        idle();
        // nextValue turns true into Boolean.TRUE and a quoted id into a String, which is why
        // callers compare with true and cast to String.
        return new JSONTokener(result).nextValue();
    }

    private void createMap(String id) throws Exception {
        // The config names mapClosed as the page function to call once the map closes; creation
        // must answer true.
        assertEquals(true, exec("createNativeControl", "MapSDKView", new JSONObject().put("onClose", "mapClosed"), id));
    }

    // the map the fragment handed to the control.
    private GoogleMap map() {
        // The fragment is found in the mapLayout container; its shadow holds the GoogleMap it
        // handed to the control.
        MapFragment fragment = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapLayout);
        return ((ShadowMapFragment) Shadow.extract(fragment)).map;
    }

    @Test
    public void mapShowsAndItsMethodsKeepMarkersCirclesAndCamera() throws Exception {
        createMap("map1");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.closeButton).getVisibility());
        assertTrue(NativeCore.called("NativeControlResult", "[\"map1\",\"success\""));
        GoogleMap googleMap = map();
        ShadowGoogleMap map = Shadow.extract(googleMap);

        // addMarker returns the new marker's id, the key into the shadow's marker map.
        String marker = (String) exec("GMSDK_addMarker", 51.5, -0.1, "A", "");
        assertEquals(new LatLng(51.5, -0.1), map.markers.get(marker).getPosition());
        assertEquals("A", map.markers.get(marker).getTitle());
        assertEquals(true, exec("GMSDK_Marker_setPosition", marker, 52.0, 0.5));
        assertEquals(new LatLng(52.0, 0.5), map.markers.get(marker).getPosition());
        assertEquals(true, exec("GMSDK_Marker_removeMarker", marker));
        assertTrue(map.markers.isEmpty());
        // Removing twice and moving an unknown id both answer false rather than throwing.
        assertEquals(false, exec("GMSDK_Marker_removeMarker", marker));
        assertEquals(false, exec("GMSDK_Marker_setPosition", "unknown", 1.0, 1.0));

        String id = (String) exec("GMSDK_addCircle", 51.5, -0.1, 250, 0x400000FF, 0xFF0000FF);
        Circle circle = map.circles.get(id);
        assertEquals(250, circle.getRadius(), 0);
        assertEquals(0x400000FF, circle.getFillColor());
        assertEquals(0xFF0000FF, circle.getStrokeColor());
        assertEquals(true, exec("GMSDK_Circle_setPosition", id, 48.85, 2.35));
        assertEquals(new LatLng(48.85, 2.35), circle.getCenter());
        assertEquals(true, exec("GMSDK_Circle_setRadius", id, 500));
        assertEquals(500, circle.getRadius(), 0);
        // A negative radius is accepted and stored as 0.
        assertEquals(true, exec("GMSDK_Circle_setRadius", id, -5));
        assertEquals(0, circle.getRadius(), 0);
        assertEquals(true, exec("GMSDK_Circle_removeCircle", id));
        assertTrue(map.circles.isEmpty());
        assertEquals(false, exec("GMSDK_Circle_setRadius", id, 5));

        assertEquals(true, exec("GMSDK_setTransform", 48.85, 2.35, 12.7, 120, 30));
        // CameraPosition takes zoom, tilt and bearing in that order: 12.7 is expected as zoom 12,
        // the fourth argument 120 as a tilt clamped to 90, and 30 as the bearing.
        assertEquals(new CameraPosition(new LatLng(48.85, 2.35), 12, 90, 30), googleMap.getCameraPosition());
        assertEquals(true, exec("GMSDK_setTransform", 48.85, 2.35, 3, -10, 0));
        // A tilt of -10 clamps to 0.
        assertEquals(0, googleMap.getCameraPosition().tilt, 0);
    }

    @Test
    public void closeButtonAndBackAskThenCloseTheMap() throws Exception {
        // The WebView is taken first so its last evaluated script can be read after each close.
        WebView webView = (WebView) activity.getAppView().getEngine().getView();
        createMap("map1");
        String marker = (String) exec("GMSDK_addMarker", 51.5, -0.1, "A", "");
        activity.findViewById(R.id.closeButton).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining keeps the map, so the close button is still found.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotNull(activity.findViewById(R.id.closeButton));

        activity.findViewById(R.id.closeButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming removes both the close button and the map fragment and calls mapClosed with
        // an empty string.
        assertNull(activity.findViewById(R.id.closeButton));
        assertNull(activity.getFragmentManager().findFragmentById(R.id.mapLayout));
        assertEquals("mapClosed(\"\");", shadowOf(webView).getLastEvaluatedJavascript());
        // the closed map takes no more markers or circles.
        assertEquals("", exec("GMSDK_addMarker", 52.0, 0.5, "B", ""));
        assertEquals(false, exec("GMSDK_Marker_setPosition", marker, 52.0, 0.5));
        assertEquals("", exec("GMSDK_addCircle", 51.5, -0.1, 250, 0x400000FF, 0xFF0000FF));

        // A second map opens after the first has closed.
        createMap("map2");
        // Back on key-up must open a new confirmation dialog, not the earlier one.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog back = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(ask, back);
        back.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(activity.findViewById(R.id.closeButton));
        assertEquals("mapClosed(\"\");", shadowOf(webView).getLastEvaluatedJavascript());
    }
}
