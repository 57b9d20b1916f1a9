/*
 * Offers two buttons that erase data. One clears all of the app's stored data through the system
 * ActivityManager; the other asks the native layer to run PerformDataWipe. Both first read the
 * "disabled" flag from default shared preferences. When the flag is set, they show a message and
 * send the user to the home screen instead of wiping. Otherwise both buttons are disabled, the
 * wipe runs on a new background thread, and resetView re-enables the buttons and shows a success
 * or failure toast back on the UI thread.
 */
package com.melleno.selene;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import org.json.JSONArray;

public class MemoryManagementActivity extends Activity {

    /**
     * Kept as fields so that either wipe can disable both buttons and resetView can enable them
     * again.
     */
    private View clearAllData;
    private View clearUserData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_memory_management);

        clearAllData = findViewById(R.id.clearAllData);
        clearAllData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearAllData();
            }
        });


        clearUserData = findViewById(R.id.clearUserData);
        clearUserData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearUserData();
            }
        });
    }

    /**
     * Wipes all of the application's data, unless the device is disabled.
     */
    private void clearAllData() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The flag defaults to false, so a device with no stored value is treated as enabled and
        // the wipe goes ahead.
        boolean disabled = preferences.getBoolean("disabled", false);
        if (disabled) {
            Toast.makeText(getApplicationContext(), R.string.device_disabled_clear_data, Toast.LENGTH_LONG).show();
            // Sends the user to the launcher's home screen, with FLAG_ACTIVITY_NEW_TASK so the
            // home activity starts in its own task.
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        } else {

            CLogger.Log(CLogger.LOG_WARNING, 0, "Performing wipe of all CiQM data.");

            // Both buttons are disabled before the thread starts, so a second wipe cannot be
            // requested while this one runs; they stay disabled until resetView.
            clearAllData.setEnabled(false);
            clearUserData.setEnabled(false);

            final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The call blocks, so it runs off the UI thread, and a false result is passed
                    // on so the failure toast is shown.
                    boolean cleared = am.clearApplicationUserData();
                    resetView(cleared);
                }
            }).start();
        }
    }

    /**
     * Wipes all user data from the device (except the logs), unless the device is disabled.
     */
    private void clearUserData()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean disabled = preferences.getBoolean("disabled", false);
        if (disabled) {
            Toast.makeText(getApplicationContext(), R.string.device_disabled_clear_data, Toast.LENGTH_LONG).show();
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        } else {

            clearAllData.setEnabled(false);
            clearUserData.setEnabled(false);

            CLogger.Log(CLogger.LOG_WARNING, 0, "Performing wipe of all CiQM user data. Logs are retained.");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean cleared = false;
                    // The two boolean arguments are passed to the native function in this order.
                    // Any exception from the call leaves cleared false, so the failure toast is
                    // shown.
                    JSONArray args = new JSONArray();
                    args.put(false);
                    args.put(true);
                    try {
                        CogAndroidHelper.runNativeFunc("PerformDataWipe", args);
                        cleared = true;
                    } catch (Exception e) {
                        CLogger.Log(CLogger.LOG_ALERT, 0, "Failed to wipe user data from the device: " + e.getMessage());
                    }
                    resetView(cleared);
                }
            }).start();
        }
    }

    /**
     * Resets the view back to a usable state after a wipe
     * @param success True if the wipe was successful, false otherwise
     */
    private void resetView(final boolean success) {
        final Activity activity = this;
        // Called from the wipe threads, so the button changes and the toast are posted to the UI
        // thread, where views must be touched.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clearAllData.setEnabled(true);
                clearUserData.setEnabled(true);

                int message = R.string.clear_failed;
                if (success) {
                    message = R.string.clear_success;
                }
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
