/*
 * Robolectric tests drive the configureGPS bridge call and check which calls reach NativeCore's
 * record. Before each test, setUp grants both location permissions and keeps the shadowed
 * LocationManager. Each test then feeds fixes or provider changes through that shadow, idling the
 * main looper so posted work finishes before the recorded calls or logs are read. The argument is
 * a JSON array passed as one string.
 */
package com.melleno.selene;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import corestub.NativeCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.melleno.selene.AppRun.clearNativeCore;
import static com.melleno.selene.AppRun.exec;
import static com.melleno.selene.AppRun.idle;
import static com.melleno.selene.AppRun.initPlatformMethods;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {

    /**
     * Its shadow both counts registered GPS status listeners and injects fixes and provider
     * changes.
     */
    private LocationManager m_lm;

    @Before
    public void setUp() {
        clearNativeCore();
        Application app = initPlatformMethods();
        // Both location permissions are granted up front, so these tests never reach a
        // refused-permission path.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        m_lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Idles after the call so any listener registration it posted is done before the caller
     * asserts; returns the raw result, such as "true" or an error object.
     */
    private static String configureGPS(String args) {
        String result = exec("configureGPS", args);
        idle();
        return result;
    }

    /**
     * The fix is stamped with the current wall-clock time, and idle lets its delivery and any
     * resulting core call complete.
     */
    private void fix(double latitude, double longitude) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        loc.setTime(System.currentTimeMillis());
        shadowOf(m_lm).simulateLocation(loc);
        idle();
    }

    @Test
    public void fixesReachTheCoreUntilDisabled() {
        // Session "nav" with one "fine" provider at 1000 ms and 0 m must register exactly one GPS
        // status listener.
        assertEquals("true", configureGPS("[\"nav\",true,[{\"name\":\"fine\",\"mintime\":1000,\"mindist\":0}],false,false]"));
        assertEquals(1, shadowOf(m_lm).getGpsStatusListeners().size());
        fix(51.5, -0.125);
        // The recorded call list is the failure message, so a miss shows what did arrive.
        assertTrue(NativeCore.calls.toString(), NativeCore.called("GPSAddLocation", "\"latitude\":51.5,\"longitude\":-0.125"));
        assertTrue(NativeCore.called("GPSAddLocation", "[\"nav\","));

        assertEquals("true", configureGPS("[\"nav\",false,[],false,false]"));
        assertTrue(shadowOf(m_lm).getGpsStatusListeners().isEmpty());
        // Clearing first means any GPSAddLocation found afterwards came from this fix; the empty
        // substring matches any arguments.
        NativeCore.calls.clear();
        fix(48.25, 2.5);
        assertFalse(NativeCore.called("GPSAddLocation", ""));
    }

    @Test
    public void aKeptListenerReportsTheProviderAfterAnotherIsDropped() {
        // Two providers, then a reconfiguration keeping only "coarse", so one listener is dropped
        // and one kept.
        assertEquals("true", configureGPS("[\"route\",true,[{\"name\":\"fine\",\"mintime\":1000},{\"name\":\"coarse\",\"mintime\":5000}],false,false]"));
        assertEquals("true", configureGPS("[\"route\",true,[{\"name\":\"coarse\",\"mintime\":5000}],false,false]"));
        NativeCore.calls.clear();
        // Turning the GPS provider off must still reach the core, as GPSNotifyHWState with false,
        // through the kept listener.
        shadowOf(m_lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        assertTrue(NativeCore.calls.toString(), NativeCore.called("GPSNotifyHWState", "[\"route\",false]"));
        assertEquals("true", configureGPS("[\"route\",false,[],false,false]"));
    }

    @Test
    public void badArgumentsAreRefused() {
        // A two-element array lacks the provider list and both flags, so an error object comes
        // back and the failure is logged.
        assertTrue(configureGPS("[\"nav\",true]").startsWith("{\"err\":"));
        assertTrue(NativeCore.logs.toString().contains("configureGPS - failed to get parameters"));
    }
}
