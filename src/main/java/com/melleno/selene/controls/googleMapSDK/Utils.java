/*
 * Shared helpers for the map controls: reading a position from two adjacent array slots, clamping,
 * logging common failures, and running work on the UI thread while the caller waits.
 */
package com.melleno.selene.controls.googleMapSDK;

import android.app.Activity;

import com.melleno.selene.CLogger;
import com.google.android.gms.maps.model.LatLng;

import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;

public class Utils
{
    public static LatLng getLatLng(JSONArray jsonArgs, int index) throws JSONException
    {
        double lat, lng;
        lat = jsonArgs.getDouble(index);
        // Latitude is at index and longitude at index + 1; a missing or non-numeric slot throws
        // JSONException to the caller.
        lng = jsonArgs.getDouble(index + 1);
        return new LatLng(lat, lng);
    }

    public static void logJSONArrayException(String functionName, JSONException e)
    {
        CLogger.Log(CLogger.LOG_ALERT,
                0,
                functionName + " :: failed to parse JSONArray args. exception : " + e);
    }

    public static boolean runOnUIThreadBlocking(Activity activity, Runnable runnable)
    {
        // With a count of one, the caller waits until the posted runnable has run; on the UI
        // thread itself, runOnUiThread runs it at once.
        CountDownLatch latch = new CountDownLatch(1);
        activity.runOnUiThread(() ->
        {
            runnable.run();
            latch.countDown();
        });

        try
        {
            latch.await();
        }
        catch (InterruptedException e)
        {
            CLogger.Log(CLogger.LOG_ALERT,
                    0,
                    "runOnUIThreadBlocking :: latch was interrupted. exception : " + e);
            // false means the caller stopped waiting; the runnable may still run later.
            return false;
        }

        return true;
    }

    public static void logGoogleMapNull()
    {
        CLogger.Log(CLogger.LOG_ALERT,
                0,
                "google map object is null");
    }

    public static double clamp(double value, double min, double max)
    {
        if(value > max)
            return max;
        if(value < min)
            return min;
        // NaN passes through, since both comparisons are false.
        return value;
    }
}
