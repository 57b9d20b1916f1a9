/*
 * Hosts a map fragment inside the native control and exposes a script call that moves the map
 * camera. The constructor records the close callback and posts view inflation to the UI thread.
 * That block finds the map fragment and asks it for the map asynchronously; onMapReady then stores
 * the map, binds MarkerManager and CircleManager to it and reports success for this control's id.
 * State lives in static fields shared by all instances and the static script calls. closeMap tears
 * the map down, resets both managers to a null map and runs the script's close callback. The close
 * button and userClose both reach it through a confirmation dialog.
 */
package com.melleno.selene.controls.googleMapSDK;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.melleno.selene.CLogger;
import com.melleno.selene.CogAndroidHelper;
import com.melleno.selene.DefaultActivity;
import com.melleno.selene.R;
import com.melleno.selene.annotations.CogFunc;
import com.melleno.selene.controls.BaseView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.melleno.selene.controls.googleMapSDK.Utils.clamp;
import static com.melleno.selene.controls.googleMapSDK.Utils.getLatLng;
import static com.melleno.selene.controls.googleMapSDK.Utils.logGoogleMapNull;
import static com.melleno.selene.controls.googleMapSDK.Utils.logJSONArrayException;
import static com.melleno.selene.controls.googleMapSDK.Utils.runOnUIThreadBlocking;

public class MapSDKView extends BaseView implements OnMapReadyCallback
{
    /**
     * Assigned at the end of the constructor; the dialog and closeMap rely on a constructor having
     * run first.
     */
    private static DefaultActivity s_context;
    /**
     * Non-null only between onMapReady and closeMap; GMSDK_setTransform checks it to refuse calls
     * outside that window.
     */
    private static GoogleMap s_googleMap;
    private static MapFragment s_mapFragment;
    /**
     * Script callback name that closeMap passes to runJSCallback.
     */
    private static String s_onCloseCallback = "";

    private static Button s_closeButton;

    private ViewGroup m_rootView;

    public MapSDKView(Context context, JSONObject config, String id)
    {
        super(context, config, id);

        try
        {
            // Without an "onClose" key the callback is "", so closing runs no script, and the
            // error is logged.
            s_onCloseCallback = config.getString("onClose");
        }
        catch (JSONException e)
        {
            s_onCloseCallback = "";
            CLogger.Log(CLogger.LOG_ALERT,
                    0,
                    "MapSDKView :: failed to get s_onCloseCallback from config error : " + e);
        }

        m_context.runOnUiThread(
                () ->
        {
            // Inflated with no parent; the layout is expected to hold the map fragment and the
            // close button looked up below.
            m_rootView = (ViewGroup) m_context.getLayoutInflater().inflate(R.layout.google_map_view, null);

            if (m_rootView == null)
            {
                CLogger.Log(CLogger.LOG_ALERT,
                        0,
                        "MapSDKView :: failed to inflate view");
                return;
            }

            // Looked up through the activity's fragment manager, so the fragment must be attached
            // once the layout is inflated; getMapAsync later calls onMapReady on this instance.
            s_mapFragment = (MapFragment) m_context.getFragmentManager().findFragmentById(R.id.mapLayout);
            s_mapFragment.getMapAsync(this);

            s_closeButton = m_rootView.findViewById(R.id.closeButton);
            s_closeButton.setOnClickListener(view -> {
                showConfirmClose();
            });
        });

        // Assigned after the UI block is posted, so that block uses m_context rather than this
        // field.
        s_context = m_context;
    }

    @Override
    public void onPause()
    {

    }

    @Override
    public void onResume()
    {

    }

    @Override
    public void onDestroy()
    {

    }

    /**
     * Removes the fragment at once with executePendingTransactions, so it is gone before the
     * native control is removed and the callback runs. s_googleMap and the managers' maps go
     * null, so later calls report that there is no map.
     */
    public static void closeMap()
    {
        s_context.getFragmentManager().beginTransaction().remove(s_mapFragment).commit();
        s_context.getFragmentManager().executePendingTransactions();

        s_context.removeNativeControl();
        s_googleMap = null;
        // Passing nulls also clears both managers' id tables.
        MarkerManager.init(null, null);
        CircleManager.init(null, null);
        s_closeButton = null;
        s_mapFragment = null;

        CogAndroidHelper.runJSCallback(s_onCloseCallback, "");
    }

    @Override
    public void handleKeyEvent(KeyEvent event)
    {

    }

    public static void showConfirmClose()
    {
        // Built on s_context; choosing close calls closeMap, while cancel only dismisses the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(s_context);
        builder.setMessage(R.string.confirmUserClose);
        builder.setPositiveButton(R.string.close,
                (dialog, which) ->
                {
                    closeMap();
                });
        builder.setNegativeButton(R.string.cancel,
                (dialog, which) ->
                {
                    dialog.dismiss();
                });
        builder.show();
    }

    @Override
    public void userClose()
    {
        showConfirmClose();
    }

    private GoogleMapOptions getMapConfig()
    {
        return new GoogleMapOptions();
    }

    @CogFunc(affinity = CogFunc.Affinity.APP, args = "lat,long,zoom,tilt,bearing")
    public static boolean GMSDK_setTransform(JSONArray jsonArgs)
    {
        if(s_googleMap == null)
        {
            logGoogleMapNull();
            return false;
        }

        int zoom;
        double tilt, bearing;
        final LatLng latLng;
        try
        {
            latLng = getLatLng(jsonArgs, 0);
            // Zoom is read as an int, so a value such as 12.7 arrives as 12.
            zoom = jsonArgs.getInt(2);

            tilt = jsonArgs.getDouble(3);
            // Bearing is passed on unclamped.
            bearing = jsonArgs.getDouble(4);
        }
        catch (JSONException e)
        {
            logJSONArrayException("GMSDK_setTransform", e);
            return false;
        }

        // map tilt is clamped to [0, 90]
        final float finalBearing = (float)bearing;
        // Example: a tilt of 120 becomes 90 and -10 becomes 0.
        final float finalTilt = (float)clamp(tilt, 0, 90);
        return runOnUIThreadBlocking(s_context,
                () ->
                {
                    CameraPosition cameraPosition = CameraPosition
                            .builder()
                            .target(latLng)
                            .zoom(zoom)
                            .tilt(finalTilt)
                            .bearing(finalBearing)
                            .build();
                    // animateCamera only starts the animation, so the blocking wait ends when the
                    // call returns, not when the camera settles.
                    s_googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                });
    }

    @Override
    public View getView()
    {
        // Null until the posted inflation block has run, and it stays null if inflation failed.
        return m_rootView;
    }

    @Override
    public boolean validateConfig()
    {
        return true;
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap)
    {
        s_googleMap = googleMap;

        // init managers
        MarkerManager.init(m_context, googleMap);
        CircleManager.init(m_context, googleMap);

        // Success is reported only once the map exists, with an empty JSON object and this
        // control's id.
        successCallback(new JSONObject().toString(), m_id);
    }

    @Override
    public void onFinish(int result)
    {

    }

    @Override
    public void cleanup()
    {

    }
}
