/*
 * Tracks the markers placed on the current map by the id the map gives each one, so script calls
 * can add, move or remove a marker by that id. init binds the activity and map and clears the
 * table. Calls return "" or false until a map is bound. Map changes run on the UI thread while the
 * caller waits.
 */
package com.melleno.selene.controls.googleMapSDK;

import android.app.Activity;

import com.melleno.selene.annotations.CogFunc;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import static com.melleno.selene.controls.googleMapSDK.Utils.getLatLng;
import static com.melleno.selene.controls.googleMapSDK.Utils.logGoogleMapNull;
import static com.melleno.selene.controls.googleMapSDK.Utils.logJSONArrayException;
import static com.melleno.selene.controls.googleMapSDK.Utils.runOnUIThreadBlocking;

public class MarkerManager
{
    private static Activity s_activity;
    private static GoogleMap s_googleMap;
    private static Map<String, Marker> s_markerMap = new HashMap<>();
    /**
     * Carries the new marker's id out of the UI-thread block to the waiting caller.
     */
    private static String s_tempMarkerId;

    public static void init(Activity activity, GoogleMap googleMap)
    {
        s_activity = activity;
        s_googleMap = googleMap;
        // Markers of an earlier map are gone with it.
        s_markerMap.clear();
    }

    @CogFunc(affinity = CogFunc.Affinity.APP, args = "lat,long,title,icon")
    public static String GMSDK_addMarker(JSONArray jsonArgs)
    {
        if(s_googleMap == null)
        {
            logGoogleMapNull();
            return "";
        }

        final String title;
        final LatLng latLng;
        try
        {
            latLng = getLatLng(jsonArgs, 0);
            // Indexes 0 and 1 give the position, and index 2 gives the title.
            title = jsonArgs.getString(2);
        }
        catch (JSONException e)
        {
            logJSONArrayException("GMSDK_addMarker", e);
            return "";
        }

        boolean added = runOnUIThreadBlocking(s_activity, () ->
        {
            Marker newMarker = s_googleMap.addMarker(new MarkerOptions().position(latLng).title(title));
            s_tempMarkerId = newMarker.getId();
            s_markerMap.put(s_tempMarkerId, newMarker);
        });

        // After an interrupted wait there is no new id to return.
        return added ? s_tempMarkerId : "";
    }

    @CogFunc(affinity = CogFunc.Affinity.APP, args = "id")
    public static boolean GMSDK_Marker_removeMarker(JSONArray jsonArgs)
    {
        if(s_googleMap == null)
        {
            logGoogleMapNull();
            return false;
        }

        String id;
        try
        {
            id = jsonArgs.getString(0);
        }
        catch (JSONException e)
        {
            logJSONArrayException("GMSDK_Marker_removeMarker", e);
            return false;
        }

        // An unknown id returns false with no UI work.
        Marker marker = s_markerMap.get(id);
        if(marker == null)
            return false;

        // Removed from the table before the UI call, so a repeat call with the same id returns
        // false.
        s_markerMap.remove(id);

        return runOnUIThreadBlocking(s_activity, () -> marker.remove());
    }

    @CogFunc(affinity = CogFunc.Affinity.APP, args = "id,lat,long")
    public static boolean GMSDK_Marker_setPosition(JSONArray jsonArgs)
    {
        if(s_googleMap == null)
        {
            logGoogleMapNull();
            return false;
        }

        String id;
        final LatLng latLng;
        try
        {
            id = jsonArgs.getString(0);
            // The id is at index 0, so the position comes from indexes 1 and 2.
            latLng = getLatLng(jsonArgs,1);
        }
        catch (JSONException e)
        {
            logJSONArrayException("GMSDK_Marker_setPosition", e);
            return false;
        }

        final Marker marker = s_markerMap.get(id);
        if(marker == null)
            return false;

        runOnUIThreadBlocking(s_activity, () -> marker.setPosition(latLng));

        // The result is true whenever the id is found and the arguments parse.
        return true;
    }
}
