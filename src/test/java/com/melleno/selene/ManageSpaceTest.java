/*
 * Robolectric tests for the activity the manifest names as the manage-space screen. Each test
 * opens it, clicks one of its two wipe buttons and checks the toast, NativeCore's recorded
 * PerformDataWipe call or the shadow ActivityManager's cleared-data flag. A "disabled" default
 * preference must turn both wipes into a refusal that sends the user home.
 */
package com.melleno.selene;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import corestub.NativeCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.melleno.selene.AppRun.clearNativeCore;
import static com.melleno.selene.AppRun.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ManageSpaceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        clearNativeCore();
    }

    /**
     * Opens the screen the system's "Manage space" button opens, and taps the given button.
     */
    private MemoryManagementActivity tap(int button) throws InterruptedException {
        // The intent names the class from the application's manageSpaceActivityName, as the system
        // button would.
        Intent manageSpace = new Intent().setClassName(app, app.getApplicationInfo().manageSpaceActivityName);
        MemoryManagementActivity activity = Robolectric.buildActivity(MemoryManagementActivity.class, manageSpace).setup().get();
        activity.findViewById(button).performClick();
        // the wipe runs on its own thread and reports back on the UI thread.
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(10);
            idle();
        }
        return activity;
    }

    @Test
    public void clearUserDataAsksTheCoreToWipe() throws Exception {
        MemoryManagementActivity activity = tap(R.id.clearUserData);
        // [false,true] is the argument array the user-data button must hand to PerformDataWipe;
        // the other button must be enabled again afterwards.
        assertTrue(NativeCore.called("PerformDataWipe", "[false,true]"));
        assertEquals("Data cleared.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.clearAllData).isEnabled());
    }

    @Test
    public void clearAllDataClearsTheAppsData() throws Exception {
        tap(R.id.clearAllData);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Clearing all data must go through the ActivityManager and still report the same toast.
        assertTrue(shadowOf(am).isApplicationUserDataCleared());
        assertEquals("Data cleared.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void disabledDeviceRefusesBothWipes() throws Exception {
        // commit writes synchronously, so the flag is in place before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("disabled", true).commit();
        // ShadowToast.reset between buttons sets shownToastCount back to zero, so tap waits for
        // the second button's own toast.
        for (int button : new int[] {R.id.clearUserData, R.id.clearAllData}) {
            MemoryManagementActivity activity = tap(button);
            assertEquals("This device has been disabled. Its data cannot be cleared.", ShadowToast.getTextOfLatestToast());
            // Each refusal must also start an activity in the home category.
            assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
            ShadowToast.reset();
        }
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        assertFalse(shadowOf(am).isApplicationUserDataCleared());
        assertFalse(NativeCore.called("PerformDataWipe", ""));
    }
}
