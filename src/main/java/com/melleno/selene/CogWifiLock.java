/*
 * Wraps a high-performance Wi-Fi lock that keeps the radio awake between acquire and release; when
 * there is no WifiManager or the lock cannot be created, both calls do nothing.
 */
package com.melleno.selene;

import android.content.Context;
import android.net.wifi.WifiManager;

public class CogWifiLock {
    private WifiManager.WifiLock lock;     // non-reference-counted Wi-Fi lock

    CogWifiLock(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            // Requests full high-performance Wi-Fi mode, tagged Selene.
            lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Selene");

            if (lock != null) {
                // With counting off, a single release undoes any number of acquire calls.
                lock.setReferenceCounted(false);
                CLogger.Log(CLogger.LOG_DEBUG,0, "CogWifiLock :: lock has been created successfully");
            } else {
                CLogger.Log(CLogger.LOG_DEBUG,0, "CogWifiLock :: lock object failed to be created - lock is null");
            }
        } else {
            CLogger.Log(CLogger.LOG_DEBUG,0, "CogWifiLock :: lock failed to be created - device may not have wifi capability");
        }
    }

    /**
     * Keeps the Wi-Fi radio awake until release is called
     * */
    public void acquire() {
        // A missing lock leaves this call a silent no-op apart from the constructor's log.
        if (lock != null) {
            CLogger.Log(CLogger.LOG_DEBUG,0, "CogWifiLock :: lock has been acquired");
            lock.acquire();
        }
    }

    /**
     * Releases the Wi-Fi lock
     * */
    public void release() {
        if (lock != null) {
            CLogger.Log(CLogger.LOG_DEBUG,0, "CogWifiLock :: lock has been released");
            lock.release();
        }
    }
}
