/*
 * Keeps the circles drawn on the current map in a table keyed by the id the map assigns, so script
 * calls can add a circle and then move, resize or remove it by that id. init binds the activity
 * and map. Until init has run with a non-null map, every call logs and returns "" or false.
 * Arguments are parsed on the calling thread. Each change to the map runs on the UI thread while
 * the caller waits through runOnUIThreadBlocking, so the returned id or flag comes after the
 * change has run.
 */
package com.melleno.selene.controls.googleMapSDK;

import android.app.Activity;

import com.melleno.selene.annotations.CogFunc;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import static com.melleno.selene.controls.googleMapSDK.Utils.clamp;
import static com.melleno.selene.controls.googleMapSDK.Utils.getLatLng;
import static com.melleno.selene.controls.googleMapSDK.Utils.logGoogleMapNull;
import static com.melleno.selene.controls.googleMapSDK.Utils.logJSONArrayException;
import static com.melleno.selene.controls.googleMapSDK.Utils.runOnUIThreadBlocking;

public class CircleManager
{
    private static Activity s_activity;
    private static GoogleMap s_googleMap;
    /**
     * Filled only inside the UI-thread block of GMSDK_addCircle; the remove and setter calls read
     * it by id.
     */
    private static Map<String, Circle> s_circleMap = new HashMap<>();
    /**
     * Hands the id created inside the UI-thread block back to the waiting caller, since the lambda
     * cannot assign a local.
     */
    private static String s_tempCircleId;

    public static void init(Activity activity, GoogleMap googleMap)
    {
        s_activity = activity;
        s_googleMap = googleMap;
        // Circles of an earlier map are gone with it.
        s_circleMap.clear();
    }

    @CogFunc(affinity = CogFunc.Affinity.APP, args = "lat,long,radius,fillColour,strokeColour")
    public static String GMSDK_addCircle(JSONArray jsonArgs)
    {
        if(s_googleMap == null)
        {
            logGoogleMapNull();
            return "";
        }

        double radius;
        int fillColour, strokeColour;
        final LatLng latLng;
        try
        {
            // Argument order is lat, long, radius, fill, stroke; the centre comes from indexes 0
            // and 1 and both colours are read as ints.
            radius = jsonArgs.getDouble(2);
            latLng = getLatLng(jsonArgs, 0);
            fillColour = jsonArgs.getInt(3);
            strokeColour = jsonArgs.getInt(4);
        }
        catch (JSONException e)
        {
            logJSONArrayException("GMSDK_addCircle", e);
            return "";
        }

        // Negative radii become 0 and anything above Integer.MAX_VALUE is capped, e.g. -5 gives 0
        // and 3e9 gives 2147483647.
        final double clampedRadius = clamp(radius, 0, Integer.MAX_VALUE);
        boolean added = runOnUIThreadBlocking(s_activity,
                () ->
                {
                    Circle circle = s_googleMap.addCircle(new CircleOptions()
                            .center(latLng)
                            .radius(clampedRadius)
                            .fillColor(fillColour)
                            .strokeColor(strokeColour));
                    s_tempCircleId = circle.getId();
                    s_circleMap.put(s_tempCircleId, circle);
                });

        // After an interrupted wait there is no new id to return.
        return added ? s_tempCircleId : "";
    }

    @CogFunc(affinity = CogFunc.Affinity.APP, args = "id")
    public static boolean GMSDK_Circle_removeCircle(JSONArray jsonArgs)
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
            logJSONArrayException("GMSDK_Circle_removeCircle", e);
            return false;
        }

        // An unknown or already removed id returns false without touching the UI thread.
        final Circle circle = s_circleMap.get(id);
        if(circle == null)
            return false;

        // The entry is dropped before the wait, so the id is gone from the table even if the wait
        // is interrupted and false is returned.
        s_circleMap.remove(id);

        return runOnUIThreadBlocking(s_activity, () -> circle.remove());
    }

    @CogFunc(affinity = CogFunc.Affinity.APP, args = "id,lat,long")
    public static boolean GMSDK_Circle_setPosition(JSONArray jsonArgs)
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
            // The id sits at index 0, so getLatLng reads the new centre from indexes 1 and 2;
            // radius and colours stay as they were.
            latLng = getLatLng(jsonArgs,1);
        }
        catch (JSONException e)
        {
            logJSONArrayException("GMSDK_Circle_setPosition", e);
            return false;
        }

        final Circle circle = s_circleMap.get(id);
        if(circle == null)
            return false;

        return runOnUIThreadBlocking(s_activity, () -> circle.setCenter(latLng));
    }

    @CogFunc(affinity = CogFunc.Affinity.APP, args = "id,radius")
    public static boolean GMSDK_Circle_setRadius(JSONArray jsonArgs)
    {
        if(s_googleMap == null)
        {
            logGoogleMapNull();
            return false;
        }

        String id;
        double radius;
        try
        {
            id = jsonArgs.getString(0);
            radius = jsonArgs.getDouble(1);
        }
        catch (JSONException e)
        {
            logJSONArrayException("GMSDK_Circle_setRadius", e);
            return false;
        }

        // Clamped the same way as in GMSDK_addCircle before the id is looked up.
        final double clampedRadius = clamp(radius, 0, Integer.MAX_VALUE);
        final Circle circle = s_circleMap.get(id);
        if(circle == null)
            return false;

        return runOnUIThreadBlocking(s_activity, () -> circle.setRadius(clampedRadius));
    }
}
