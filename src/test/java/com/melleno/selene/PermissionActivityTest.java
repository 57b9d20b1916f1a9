/*
 * Checks the permission screen and how DefaultActivity reacts to its result, both under
 * Robolectric. setUp grants install, overlay, location, phone-state and storage access in advance,
 * so the screen starts with two rows still missing. The first test grants the camera outside the
 * screen, taps Accept All and answers the request. It expects the activity to return RESULT_OK and
 * finish. The second test sends DefaultActivity a granted and a refused result and checks that it
 * goes on or closes.
 */
package com.melleno.selene;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.widget.ListView;

import corestub.NativeCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import static com.melleno.selene.AppRun.hostDefaultActivity;
import static com.melleno.selene.AppRun.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    private Application app;

    @Before
    public void setUp() {
        // NativeCore.calls is static and outlives a test, so it is cleared first; otherwise an
        // earlier test's GPSRefreshConfig call could satisfy the check in the second test.
        NativeCore.calls.clear();
        app = RuntimeEnvironment.getApplication();
        CogAndroidHelper.setApplicationContext(app);
        // Install and overlay access are granted here, so neither shows as a row; only the runtime
        // permissions left ungranted make up the list.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void listsMissingPermissionsAndReturnsOkOnceGranted() {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.permissionList);
        // Everything but camera and microphone was granted in setUp, so two rows remain.
        assertEquals(2, list.getAdapter().getCount());

        // the camera is granted meanwhile in settings; Accept All asks only for the microphone.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.acceptAll).performClick();
        // The refresh after the click is posted, so the looper must run before the adapter is
        // counted again.
        idle();
        assertEquals(1, list.getAdapter().getCount());
        // the screen shows only the row still missing.
        assertEquals(1, list.getChildCount());
        // The shadow keeps the last permission request, so this shows that only the microphone was
        // asked for, not the camera that was granted meanwhile.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[0]);

        // Request code 0 and a single granted result stand in for the system dialog's answer; with
        // nothing left missing the activity sets RESULT_OK and finishes.
        activity.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void defaultActivityGoesOnWithGrantedPermissionsAndClosesWithout() {
        hostDefaultActivity();
        DefaultActivity granted = Robolectric.buildActivity(DefaultActivity.class).setup().get();
        // The permission screen's answer arrives as request 39 with RESULT_OK; the app view must
        // then exist and the core must get GPSRefreshConfig with no arguments.
        granted.onActivityResult(39, Activity.RESULT_OK, null);
        assertTrue(granted.getAppView() != null && NativeCore.called("GPSRefreshConfig", "[]"));

        DefaultActivity refused = Robolectric.buildActivity(DefaultActivity.class).setup().get();
        // the root gate closes it after 2 s; back on the permission screen closes it at once.
        refused.onActivityResult(39, Activity.RESULT_CANCELED, null);
        // Only finishing is checked; the two-second delay mentioned above is not waited for.
        assertTrue(refused.isFinishing());
    }
}
