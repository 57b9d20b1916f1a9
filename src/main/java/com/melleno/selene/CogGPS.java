/*
 * Bridges Android location services to a native layer. configureGPS takes an instance name and a
 * JSON array of named listener requirements. It creates or reuses a GPSLocationManager for that
 * instance in the static map s_locmgrs, which starts or stops a GPS status listener, named
 * location listeners and an NMEA listener. Each add or remove on LocationManager runs in a
 * Runnable posted to the main looper, so callers only update bookkeeping and the registration
 * happens later. Fixes, NMEA sentences and the GPS hardware state go to native functions through
 * CogAndroidHelper as JSON arrays that start with the instance name. A SecurityException caught
 * around these calls resets the manager's listener map and flags.
 */
package com.melleno.selene;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.RequiresApi;

import com.melleno.selene.annotations.CogFunc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static state and the configureGPS entry point; the nested classes do the per-instance
 * work.
 */
public class CogGPS {

    /**
     * Monitor taken by every synchronized block in the file: configureGPS, the main-thread
     * runnables, getLastKnownFix and the listener callbacks. Map changes and listener registration
     * therefore do not interleave.
     */
    private static Boolean s_locationLock = Boolean.TRUE;

    /**
     * Maps each instance name to its manager. It stays null until the first enabling configureGPS
     * call, so a disable before any enable returns without allocating. Disabling an instance
     * removes its entry.
     */
    private static HashMap<String, GPSLocationManager> s_locmgrs = null;

    private static int MODULE = 100037; // GPS module

    /**
     * Owns one instance's listeners: a map of named GPSLocListener objects, the NMEA listener
     * objects and flags saying what is registered. It is also the GpsStatus.Listener itself, so
     * the status runnable registers this object, and its onGpsStatusChanged drives the system NMEA
     * request.
     */
    private static class GPSLocationManager implements GpsStatus.Listener {

        /**
         * Every registration for this instance goes through this LocationManager; it is fixed at
         * construction.
         */
        private LocationManager m_lm = null;
        /**
         * Set as soon as an enable or disable is posted, not when the main thread runs it, so
         * repeated calls with the same value post nothing.
         */
        private boolean m_statusListenerActive = false;
        /**
         * The NMEA registration is shared. This flag marks the caller's reqNMEA request and the
         * next one marks the request made on GPS_EVENT_STARTED; the listener stays registered
         * while either is set.
         */
        private boolean m_nmeaListenerActive = false;
        private boolean m_systemNmeaListenerActive = false;

        /**
         * Keyed by the name from the requirements. A repeated name in the config updates the
         * existing entry instead of adding a second listener.
         */
        private HashMap<String, GPSLocListener> m_loclisteners = null;

        /**
         * Sent as the first element of every native call, so the native side can tell instances
         * apart.
         */
        private String m_mgrInstanceName;

        GPSLocationManager(LocationManager lm, String mgrInstanceName) {
            m_lm = lm;
            m_mgrInstanceName = mgrInstanceName;
            m_loclisteners = new HashMap<String, GPSLocListener>();
        }

        /**
         * Resets only in-memory bookkeeping: the listener map is emptied and all three
         * registration flags are cleared, so a later enabling configureGPS builds and posts
         * everything again. It makes no LocationManager call itself.
         */
        public void onSecurityException()
        {
            /*
             * We have received a SecurityException - make sure we tidy up listeners, etc
             * so that we don't crash the app
             */
            CLogger.Log(CLogger.LOG_ALERT, MODULE, "**** SecurityException : GPS Permissions have been revoked. Going to shutdown and tidy up. ****");
            m_loclisteners.clear();
            m_nmeaListenerActive = false;
            m_statusListenerActive = false;
            m_systemNmeaListenerActive = false;
        }

        /**
         * A new Handler on the main looper is made for each call. Posts to the same looper run in
         * order, so a disable posted before a later enable runs first. The runnable reads the
         * listener's time and distance when it runs, not when it is posted.
         */
        private void postLocationListenerToMainThread(LocationManager lm, boolean enable, GPSLocListener listener) {
            Handler mainHandler = new Handler(CogAndroidHelper.getApplicationContext().getMainLooper());
            mainHandler.post(new ConfigureLocationListener(lm, enable, listener, this));
        }

        public String getInstanceName() {
            return m_mgrInstanceName;
        }

        /**
         * Called from the main thread after a disable has run. The comparison is by identity, so
         * if the map already holds a newer listener under the same name, or has no entry for it,
         * nothing changes.
         */
        public void removeListenerFromMap(String name, GPSLocListener listener) {
            if (m_loclisteners == null) {
                return;
            }
            if (m_loclisteners.get(name) == listener) {
                CLogger.Log(CLogger.LOG_INFO, MODULE, "GPSLocationManager - removing reference to listener " + name);
                m_loclisteners.remove(name);
            }
        }


        /**
         * Picks one stored fix across the enabled providers and sends it like a live one. A
         * provider's last fix counts only if its age (getCogTimeMilliseconds(true) minus the fix
         * time) is at most some listener's minTime. For example, with minTime 5000 a fix 3000 ms
         * old qualifies and one 8000 ms old does not. The newest qualifying fix wins, and the name
         * of the listener that accepted it goes to HandleLocationReceived. Nothing is sent when no
         * fix qualifies.
         */
        public void getLastKnownFix() {

            /* First get the latest (best) last known fix for all providers. */
            String lastKnownListener = "";
            Location bestlastKnownLoc = null;

            // getProviders(true) returns only the enabled providers, so disabled ones are never
            // queried.
            List<String> providers = m_lm.getProviders(true /* enabled */);
            synchronized (s_locationLock) {
                Iterator<String> pIter = providers.iterator();
                while (pIter.hasNext()) {
                    String provider = pIter.next();
                    Location lastKnownLoc = null;
                    try {
                        lastKnownLoc = m_lm.getLastKnownLocation(provider);
                    }
                    catch (SecurityException e) {
                        CLogger.Log(CLogger.LOG_ALERT, MODULE, "getLastKnownFix : SecurityException occured when attempting to get last known fix : " + e.toString());
                        // A revoked permission is reported to native as the hardware state, and
                        // the manager is reset. This provider then counts as having no fix.
                        // Because the reset empties the listener map, no later provider's fix can
                        // qualify either.
                        notifyGPSHWState((LocationManager) CogAndroidHelper.getApplicationContext().getSystemService(Context.LOCATION_SERVICE));
                        onSecurityException();
                        lastKnownLoc = null;
                    }
                    if (lastKnownLoc != null) {
                        Iterator<Map.Entry<String, GPSLocListener>> iter = m_loclisteners.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry<String, GPSLocListener> entry = iter.next();

                            String name = entry.getKey();
                            GPSLocListener listener = entry.getValue();
                            long fixTime = lastKnownLoc.getTime();

                            // Null entries are skipped. getTime() is that listener's minTime, so
                            // the age window is per listener: a fix too old for one listener may
                            // still pass for another with a larger minTime.
                            if (listener != null && CogAndroidHelper.getCogTimeMilliseconds(true) - fixTime <= listener.getTime()) {
                                // A qualifying fix replaces the best so far only if it is strictly
                                // newer; an equal or older one is dropped.
                                if (bestlastKnownLoc == null || bestlastKnownLoc.getTime() < fixTime) {
                                    CLogger.Log(CLogger.LOG_INFO, MODULE, "configureGPS - Got " + (bestlastKnownLoc == null ? "" : "better") + "last known location from listener '" + name + "' for " + provider + " : " + lastKnownLoc.toString());
                                    lastKnownListener = name;
                                    bestlastKnownLoc = lastKnownLoc;
                                    // Stops at the first listener that accepted this provider's
                                    // fix, so the recorded name is that listener's in HashMap
                                    // iteration order, not necessarily the one with the widest
                                    // window.
                                    break;
                                }
                            }
                        }
                    } else {
                        CLogger.Log(CLogger.LOG_INFO, MODULE, "configureGPS - null location from listener for " + provider);
                    }
                }
            }

            // Sent after the lock is released; HandleLocationReceived takes the lock briefly
            // itself to read the instance name.
            if (bestlastKnownLoc != null) {
                HandleLocationReceived(bestlastKnownLoc, lastKnownListener);
            }
        }

        /**
         * Applies the requirements array to the named listeners. With enable false, every listener
         * gets a posted disable, the map is emptied and configArray is never read, so an empty
         * array is enough. With enable true, each entry (name, mindist, mintime) is created,
         * updated or left alone. Any listener whose name has no entry with a nonzero value is then
         * stopped, and one remaining listener becomes the status reporter.
         */
        public void enableDisableLocationListener(boolean enable, JSONArray configArray) {
            if (!enable) {
                Iterator<Map.Entry<String, GPSLocListener>> iter = m_loclisteners.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, GPSLocListener> entry = iter.next();

                    String name = entry.getKey();
                    GPSLocListener listener = entry.getValue();

                    if (listener != null) {
                        CLogger.Log(CLogger.LOG_TEDIOUS, MODULE, "GPSLocationListener - enableDisableLocationListener - Removing listener '" + name.toString() + "'");
                        postLocationListenerToMainThread(m_lm, false, listener);
                    }
                }
                // Cleared at once, before the posted disables run. When each one runs, its
                // removeListenerFromMap finds no matching entry, so a listener recreated under the
                // same name by a later enable is kept.
                m_loclisteners.clear();
                return;
            }

            for (int i = 0; i < configArray.length(); ++i) {

                try {
                    JSONObject configObj = configArray.getJSONObject(i);
                    if (configObj != null) {
                        CLogger.Log(CLogger.LOG_DEBUG, MODULE, "GPSLocationListener - enableDisableLocationListener - got config requirements object : " + configObj.toString());

                        // Get parameters
                        String name = configObj.getString("name");
                        // Missing values default to 0. A missing name throws JSONException, and
                        // the catch below then skips just this entry.
                        double minDist = configObj.optDouble("mindist", 0);
                        int minTime = configObj.optInt("mintime", 0);

                        // An entry with both values zero asks for nothing. It is not created here,
                        // and if the listener already exists the pruning pass below stops it,
                        // because that pass also treats all-zero entries as not needed.
                        if (minTime == 0 && minDist == 0) {
                            CLogger.Log(CLogger.LOG_DEBUG, MODULE, "GPSLocationListener - enableDisableLocationListener - skipping listener as time and distance values are zero");
                            continue;
                        }

                        if (m_loclisteners.containsKey(name)) {
                            // Listner exists - check parameterse are the same
                            GPSLocListener listener = m_loclisteners.get(name);
                            // Exact comparison. For example, mintime 1000 and mindist 0 against a
                            // listener holding 1000 and 0 posts nothing, while mindist 5 updates
                            // both values and posts an enable that removes and re-requests the
                            // updates.
                            if (minTime == listener.getTime() && minDist == listener.getDistance()) {
                                CLogger.Log(CLogger.LOG_DEBUG, MODULE, "GPSLocationListener - enableDisableLocationListener - no need to reconfigure listener '" + name + "' minDist=" + minDist + " minTime=" + minTime);
                            } else {
                                CLogger.Log(CLogger.LOG_DEBUG, MODULE, "GPSLocationListener - enableDisableLocationListener - reconfiguring listener '" + name + "' minDist=" + minDist + " minTime=" + minTime);
                                listener.setTime(minTime);
                                listener.setDistance(minDist);
                                // The same listener object is reused, so it keeps its name and map
                                // entry. Because the runnable calls removeUpdates before
                                // requesting again, the old values are not left registered.
                                postLocationListenerToMainThread(m_lm, enable, listener);
                            }

                        } else {
                            CLogger.Log(CLogger.LOG_DEBUG, MODULE, "GPSLocationListener - enableDisableLocationListener - Creating listener '" + name + "' minDist=" + minDist + " minTime=" + minTime);
                            // Create listener
                            GPSLocListener listener = new GPSLocListener(this, name, minDist, minTime);
                            // Added to the map before the post, so the pruning and status-reporter
                            // passes below already see it.
                            m_loclisteners.put(name, listener);
                            // Start listening for GPS
                            postLocationListenerToMainThread(m_lm, enable, listener);
                        }
                    } else {
                        CLogger.Log(CLogger.LOG_ALERT, MODULE, "GPSLocationListener - enableDisableLocationListener - skipping listener as config is null");                        
                    }
                } catch (JSONException e) {
                    // A bad entry is logged with its index, and the remaining entries are still
                    // processed.
                    CLogger.Log(CLogger.LOG_ALERT, MODULE, "GPSLocationManager - enableDisableLocationListener - configuring : [" + i + "] -  exception: " + e.toString());
                }
            }

            // Remove any listeners that are no longer needed. Each leaves the map at once, as on
            // disable, so only the listeners kept can be chosen as the status reporter below.
            for (Map.Entry<String, GPSLocListener> entry : new HashMap<String, GPSLocListener>(m_loclisteners).entrySet()) {
                String name = entry.getKey();
                GPSLocListener listener = entry.getValue();
                if (listener != null) {
                    // A listener is kept if any entry with its name has a nonzero mindist or
                    // mintime. For example, a config whose only entry is named a, with mintime 0
                    // and mindist 0, leaves a not needed, so it is stopped. An entry that fails to
                    // parse counts as absent here.
                    boolean needed = false;
                    for (int i = 0; i < configArray.length(); ++i) {
                        try {
                            JSONObject configObj = configArray.getJSONObject(i);

                            String reqname = configObj.getString("name");
                            double minDist = configObj.optDouble("mindist", 0);
                            int minTime = configObj.optInt("mintime", 0);

                            if (name.equals(reqname) && (minDist != 0 || minTime != 0)) {
                                needed = true;
                                break;
                            }
                        } catch (JSONException e) {
                            CLogger.Log(CLogger.LOG_ALERT, MODULE, "GPSLocationManager - enableDisableLocationListener - finding for enabled/disabled : [" + i + "] -  exception: " + e.toString());
                        }
                    }

                    if (!needed) {
                        CLogger.Log(CLogger.LOG_DEBUG, MODULE, "GPSLocationListener - enableDisableLocationListener - Listener '" + name + "' not in config requirements - so removing this listener");
                        // stop this listener
                        postLocationListenerToMainThread(m_lm, false, listener);
                        m_loclisteners.remove(name);
                    }
                }
            }

            // Now set the status reporter - the first listener found takes the role
            boolean assignedStatusReporter = false;
            // First means first in HashMap iteration order, not config order. Every other listener
            // is explicitly cleared, so at most one listener in the map reports. Only the reporter
            // passes provider enabled, disabled and status callbacks to notifyGPSHWState, so a
            // provider change yields one hardware report instead of one per listener.
            for (Map.Entry<String, GPSLocListener> entry : m_loclisteners.entrySet()) {

                String name = entry.getKey();
                GPSLocListener listener = entry.getValue();

                if (listener != null) {
                    if (!assignedStatusReporter) {
                        CLogger.Log(CLogger.LOG_DEBUG, MODULE, "GPSLocationListener - enableDisableLocationListener - Listener '" + name + "' is the status reporter");
                        listener.setStatusReporter(true);
                        assignedStatusReporter = true;
                    }
                    else {
                        listener.setStatusReporter(false);
                    }
                }
            }

        }

        /**
         * Posts a change only when the requested state differs from m_statusListenerActive. For
         * example, if configureGPS enables twice, the first call posts one add and the second does
         * nothing.
         */
        public void enableDisableStatusListener(boolean enable) {
            ConfigureStatusListener configStatusListener = null;
            if (enable) {
                if (m_statusListenerActive == false) {
                    configStatusListener = new ConfigureStatusListener(m_lm, true, this);
                }
            } else {
                if (m_statusListenerActive) {
                    configStatusListener = new ConfigureStatusListener(m_lm, false, this);
                }
            }

            if (configStatusListener != null) {
                Handler mainHandler = new Handler(CogAndroidHelper.getApplicationContext().getMainLooper());
                mainHandler.post(configStatusListener);
                // Recorded before the main thread runs the post, so a quick enable followed by a
                // disable posts both, in that order.
                m_statusListenerActive = enable;
            }
        }

        /**
         * Two requesters share one NMEA registration: systemNMEAListener true is the request from
         * GPS_EVENT_STARTED and STOPPED, and false is the caller's reqNMEA. An add is posted only
         * when the first request turns on, and a remove only when the last turns off. Trace: the
         * caller enables and an add is posted; GPS starts and only the system flag is set; the
         * caller disables and nothing is posted; GPS stops and the remove is posted.
         */
        public void enableDisableNMEAListener(boolean enable, boolean systemNMEAListener) {
            ConfigureNMEAListener configNMEAlistener = null;

            if (systemNMEAListener) {
                if (enable) {
                    if (m_nmeaListenerActive == false && m_systemNmeaListenerActive == false) {
                        configNMEAlistener = new ConfigureNMEAListener(m_lm, true, this);
                    }
                    // We only want a single system NMEA listener
                    m_systemNmeaListenerActive = true;
                } else {
                    if (m_nmeaListenerActive == false && m_systemNmeaListenerActive == true) {
                        configNMEAlistener = new ConfigureNMEAListener(m_lm, false, this);
                    }
                    m_systemNmeaListenerActive = false;
                }
            } else {

                if (enable) {
                    if (m_nmeaListenerActive == false && m_systemNmeaListenerActive == false) {
                        configNMEAlistener = new ConfigureNMEAListener(m_lm, true, this);
                    }
                    m_nmeaListenerActive = true;
                } else {
                    if (m_nmeaListenerActive == true && m_systemNmeaListenerActive == false) {
                        configNMEAlistener = new ConfigureNMEAListener(m_lm, false, this);
                    }
                    m_nmeaListenerActive = false;
                }
            }

            // Flags are already updated even when nothing is posted, so the next call decides from
            // the new request state.
            if (configNMEAlistener != null) {
                Handler mainHandler = new Handler(CogAndroidHelper.getApplicationContext().getMainLooper());
                mainHandler.post(configNMEAlistener);
            }
        }

        /**
         * Created lazily by the runnable and passed again on later adds; set back to null on
         * removal. Only one of the two is used, chosen by SDK_INT at each add and remove.
         */
        private OnNmeaMessageListener mOnNmeaMessageListener = null; // Android N and above
        private GpsStatus.NmeaListener mLegacyNmeaListener = null; // Android Below N


        /**
         * Runs on the main thread under s_locationLock and adds or removes this manager's single
         * NMEA listener object.
         */
        private class ConfigureNMEAListener implements Runnable {
            private LocationManager m_lm = null;
            private boolean m_enable = false;
            private GPSLocationManager m_locmgr = null;

            ConfigureNMEAListener(LocationManager lm, boolean enable, GPSLocationManager locmgr) {
                m_enable = enable;
                m_lm = lm;
                m_locmgr = locmgr;
            }

            public void run() {
                synchronized (s_locationLock) {
                    if (m_locmgr != null) {
                        try {
                            if (m_enable) {
                                CLogger.Log(CLogger.LOG_TEDIOUS, MODULE, "GPSLocationManager::ConfigureNMEAListener - starting NMEA listener");
                                addNmeaListener();
                            } else {
                                CLogger.Log(CLogger.LOG_TEDIOUS, MODULE, "GPSLocationManager::ConfigureNMEAListener - stopping NMEA listener");
                                removeNmeaListener();
                            }

                        } catch (SecurityException e) {
                            CLogger.Log(CLogger.LOG_ALERT, MODULE, "SecurityException occured when attempting to " + (m_enable ? "add" : "remove") +
                                    " NMEA listener : " + e.toString()
                            );
                            // The hardware state is reported first, then the manager is reset,
                            // which clears both NMEA flags. Nulling the fields afterwards makes a
                            // second run of this object do nothing.
                            notifyGPSHWState(m_lm);
                            m_locmgr.onSecurityException();
                            m_lm = null;
                            m_enable = false;
                            m_locmgr = null;
                        }
                    }
                }
            }

            /**
             * Build.VERSION_CODES.N and later use OnNmeaMessageListener; earlier releases use
             * GpsStatus.NmeaListener.
             */
            private void addNmeaListener() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    addNmeaListenerAndroidN();
                } else {
                    addLegacyNmeaListener();
                }
            }

            @RequiresApi(api = Build.VERSION_CODES.N)
            private void addNmeaListenerAndroidN() throws SecurityException {
                // An existing object is reused, so adding again without a remove passes the same
                // listener instead of creating a second one.
                if (mOnNmeaMessageListener == null) {
                    mOnNmeaMessageListener = new OnNmeaMessageListener() {
                        @Override
                        public void onNmeaMessage(String message, long timestamp) {
                            addNmeaData(message);
                        }
                    };
                }
                m_lm.addNmeaListener(mOnNmeaMessageListener);
            }

            private void addLegacyNmeaListener() throws SecurityException {
                if (mLegacyNmeaListener == null) {
                    mLegacyNmeaListener = new GpsStatus.NmeaListener() {
                        @Override
                        public void onNmeaReceived(long timestamp, String nmea) {
                            addNmeaData(nmea);
                        }
                    };
                }
                m_lm.addNmeaListener(mLegacyNmeaListener);
            }

            /**
             * Removes whichever object the current SDK path uses and nulls it, so the next add
             * creates a new one. If none exists, nothing is called.
             */
            private void removeNmeaListener() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (m_lm != null && mOnNmeaMessageListener != null) {
                        m_lm.removeNmeaListener(mOnNmeaMessageListener);
                        mOnNmeaMessageListener = null;
                    }
                } else {
                    if (m_lm != null && mLegacyNmeaListener != null) {
                        m_lm.removeNmeaListener(mLegacyNmeaListener);
                        mLegacyNmeaListener = null;
                    }
                }
            }

            /**
             * Each sentence goes to native as the instance name followed by the sentence, with the
             * name read under the lock. Any failure, including one from the native call, is logged
             * and the sentence dropped; later sentences are still forwarded.
             */
            private void addNmeaData(String message) {
                String instanceName;
                synchronized (s_locationLock) {
                    instanceName = m_mgrInstanceName;
                }
                try {
                    JSONArray posArgArray = new JSONArray();
                    posArgArray.put(instanceName);
                    posArgArray.put(message);
                    CogAndroidHelper.runNativeFunc("GPSAddNMEAData", posArgArray);
                } catch (Exception e) {
                    CLogger.Log(CLogger.LOG_ALERT, MODULE, "GPSLocationManager - failed to post NMEA -  exception: " + e.toString());
                }
            }
        }


        /**
         * Adds or removes the manager itself as a GpsStatus.Listener on the main thread. The
         * manager's flag was already set when this was posted.
         */
        private class ConfigureStatusListener implements Runnable {
            private LocationManager m_lm = null;
            private boolean m_enable = false;
            private GPSLocationManager m_locmgr = null;

            ConfigureStatusListener(LocationManager lm, boolean enable, GPSLocationManager locmgr) {
                m_enable = enable;
                m_lm = lm;
                m_locmgr = locmgr;
            }

            public void run() {
                synchronized (s_locationLock) {
                    if (m_locmgr != null) {
                        try {
                            if (m_enable) {
                                CLogger.Log(CLogger.LOG_INFO, MODULE, "GPSLocationManager::ConfigureStatusListener - starting status listener");
                                m_lm.addGpsStatusListener(m_locmgr);
                            } else {
                                CLogger.Log(CLogger.LOG_INFO, MODULE, "GPSLocationManager::ConfigureStatusListener - stopping status listener");
                                m_lm.removeGpsStatusListener(m_locmgr);
                            }

                        } catch (SecurityException e) {
                            CLogger.Log(CLogger.LOG_ALERT, MODULE, "SecurityException occured when attempting to " + (m_enable ? "add" : "remove") +
                                    " status listener : " + e.toString()
                            );
                            // Same recovery as the NMEA runnable: report the hardware state, reset
                            // the manager and null the fields so this object does nothing if run
                            // again.
                            notifyGPSHWState(m_lm);
                            m_locmgr.onSecurityException();
                            m_lm = null;
                            m_enable = false;
                            m_locmgr = null;
                        }
                    }
                }
            }
        }


        /**
         * Reports one boolean to native: true when at least one provider other than passive and
         * network is enabled. getProviders(false) lists every provider, enabled or not. For
         * example, providers passive, network and gps, with gps disabled, give false even if
         * network is on.
         */
        public void notifyGPSHWState(LocationManager lm) {
            boolean gpsAvailable = false;

            String instanceName;
            List<String> providers = lm.getProviders(false /* all providers */);
            synchronized (s_locationLock) {
                instanceName = m_mgrInstanceName;
            }

            // Check if GPS is enabled
            boolean enabled;
            for (String providername : providers) {
                if (providername.equals(LocationManager.PASSIVE_PROVIDER)) {
                    continue;
                }
                if (providername.equals(LocationManager.NETWORK_PROVIDER)) {
                    continue;
                }
                enabled = lm.isProviderEnabled(providername);
                // OR-accumulated, so once any counted provider is enabled the result stays true
                // for the rest of the loop.
                gpsAvailable |= enabled;
                CLogger.Log(CLogger.LOG_DEBUG, MODULE, "GPSLocationManager - notifyGPSHWState - provider " + providername + " is " + (gpsAvailable ? "enabled" : "disabled"));
            }

            // Notify native of GPS state
            try {
                // Sent as the instance name followed by the boolean; a failure is only logged.
                JSONArray posArgArray = new JSONArray();
                posArgArray.put(instanceName);
                posArgArray.put(gpsAvailable);
                CogAndroidHelper.runNativeFunc("GPSNotifyHWState", posArgArray);
            } catch (Exception e) {
                CLogger.Log(CLogger.LOG_ALERT, MODULE, "GPSLocationManager - failed to notify gps hardware state -  exception: " + e.toString());
            }
        }


        /**
         * Main-thread runnable that registers or unregisters one GPSLocListener. On enable it
         * first removes any existing updates for the listener, then requests updates from each
         * provider except passive and network, using the listener's current minTime and mindist.
         * On disable it removes the updates and asks the listener to drop its own map entry.
         * Either way it then reports the hardware state.
         */
        private class ConfigureLocationListener implements Runnable {
            private LocationManager m_lm = null;
            private GPSLocListener m_listener = null;
            private boolean m_enable = false;
            private GPSLocationManager m_locmgr = null;

            ConfigureLocationListener(LocationManager lm, boolean enable, GPSLocListener listener, GPSLocationManager locmgr) {
                m_lm = lm;
                m_listener = listener;
                m_enable = enable;
                m_locmgr = locmgr;
            }


            public void run() {
                LocationManager lm = null;
                CLogger.Log(CLogger.LOG_INFO, MODULE, "GPSLocationManager::ConfigureLocationListener" + m_lm + ":" + m_enable);
                synchronized (s_locationLock) {
                    // lm is captured first, so the hardware report after the lock still runs when
                    // a SecurityException nulls m_lm.
                    lm = m_lm;
                    boolean enable = m_enable;

                    CLogger.Log(CLogger.LOG_INFO, MODULE, "GPSLocationManager::ConfigureLocationListener - stopping current listeners");
                    if (m_lm != null && m_listener != null) {

                        // First stop location updates
                        m_lm.removeUpdates(m_listener);

                        if (m_enable) {
                            // Now add it back in
                            List<String> providers = m_lm.getProviders(false /* all providers */);

                            // One request is made per provider, and fixes from all of them arrive
                            // at the same onLocationChanged.
                            for (String providername : providers) {
                                if (providername.equals(LocationManager.PASSIVE_PROVIDER)) {
                                    continue;
                                }
                                if (providername.equals(LocationManager.NETWORK_PROVIDER)) {
                                    continue;
                                }

                                CLogger.Log(CLogger.LOG_INFO, MODULE, "GPSLocationManager::ConfigureLocationListener - requesting location updates for provider " + providername + " time=" + m_listener.getTime() + " distance=" + m_listener.getDistance());

                                try {
                                    // This overload delivers callbacks on the calling thread's
                                    // looper, which here is the main looper. minTime is in
                                    // milliseconds and the distance, narrowed from double to
                                    // float, is in metres.
                                    m_lm.requestLocationUpdates(providername, m_listener.getTime(), (float) m_listener.getDistance(), m_listener);
                                } catch (SecurityException e) {
                                    CLogger.Log(CLogger.LOG_ALERT, MODULE, "SecurityException occured when attempting to request location updates for provider " + providername + " : " + e.toString());
                                    // After a SecurityException the loop stops, so providers later
                                    // in the list are not requested, and the manager's map and
                                    // flags are reset. The nulled fields make another run of this
                                    // object do nothing.
                                    m_locmgr.onSecurityException();
                                    m_lm = null;
                                    m_listener = null;
                                    m_enable = false;
                                    m_locmgr = null;
                                    break;
                                }

                            }
                        } else {
                            // Only on disable. The manager took the listener out of its map when
                            // it posted this; a new listener with the same name stays there.
                            m_listener.onListenerRemoved();
                        }
                    }
                }
                // Runs outside the lock after every enable or disable of a location listener,
                // including one that hit a SecurityException.
                if (lm != null) {
                    notifyGPSHWState(lm);
                }
            }
        }

        /**
         * Turns a fix into a JSON object and posts the instance name, that object and the listener
         * name to native GPSAddLocation. Used both for live fixes and for the stored fix from
         * getLastKnownFix.
         */
        public void HandleLocationReceived(Location loc, String name) {
            // Send to native as JSON object

            JSONObject jLatLong = new JSONObject();
            Bundle extras = loc.getExtras();
            CLogger.Log(CLogger.LOG_DEBUG, MODULE, "GPSLocationManager : GPS location received from listener '" + name + "' : " + loc.getProvider() + " : " + loc.toString() + " : extras=" + extras);

            String mgrInstance;

            synchronized (s_locationLock) {
                mgrInstance = m_mgrInstanceName;
            }

            try {
                jLatLong.put("altitude", loc.getAltitude());
                jLatLong.put("heading", loc.getBearing());
                jLatLong.put("latitude", loc.getLatitude());
                jLatLong.put("longitude", loc.getLongitude());
                jLatLong.put("speed", loc.getSpeed());
                jLatLong.put("provider", loc.getProvider());
                jLatLong.put("accuracy", loc.getAccuracy());
                // fixTimeUnix is Location.getTime, milliseconds since the epoch. The hdop that
                // follows divides accuracy by 5 and truncates, so 12.5 gives 2 and 4 gives 0.
                jLatLong.put("fixTimeUnix", loc.getTime());
                // Rough HDOP estimate derived from the accuracy
                jLatLong.put("hdop", (int) (loc.getAccuracy() / 5.0f));
                // Each extras key is copied into the same object, so an extras key with the same
                // name as a base field, such as speed, replaces that field's value. A value that
                // JSONObject.put rejects is logged and skipped without dropping the fix.
                boolean hasMeta = (extras != null);
                if (hasMeta) {
                    Set<String> keys = extras.keySet();
                    for (String key : keys) {
                        Object value = extras.get(key);
                        try {
                            jLatLong.put(key, value);
                        } catch (JSONException exp) {
                            // This will fail for unwrapped byte arrays etc
                            CLogger.Log(CLogger.LOG_ALERT, MODULE, "GPSLocationManager: failed to set extras key " + key);
                        }
                    }
                }

                CLogger.Log(CLogger.LOG_DEBUG, MODULE, "GPSLocationManager - location received=" + jLatLong.toString());
                try {
                    JSONArray posArgArray = new JSONArray();
                    posArgArray.put(mgrInstance);
                    posArgArray.put(jLatLong);
                    posArgArray.put(name); // listener name
                    // A failure of the native call is only logged; the fix is not retried.
                    CogAndroidHelper.runNativeFuncWithOpts("GPSAddLocation", posArgArray, CogAndroidHelper.JSON_OPT_DISPATCHER_DEFAULT | CogAndroidHelper.JSON_OPT_NO_ACCURATE_NUM);
                } catch (Exception e) {
                    CLogger.Log(CLogger.LOG_ALERT, MODULE, "GPSLocationManager - failed to post location -  exception: " + e.toString());
                }

            } catch (JSONException e) {
                // Reached when a base field cannot be stored, for example when JSONObject.put
                // rejects a NaN or infinite double; nothing is sent in that case.
                CLogger.Log(CLogger.LOG_ALERT, MODULE, "GPSLocationManager - exception: " + e.toString());
            }
        }

        /**
         * Takes the lock and only posts NMEA changes; STARTED and STOPPED do not wait for the main
         * thread to apply them. FIRST_FIX is only logged.
         */
        @Override
        public void onGpsStatusChanged(int event) {
            synchronized (s_locationLock) {
                switch (event) {
                    case GpsStatus.GPS_EVENT_FIRST_FIX:
                        CLogger.Log(CLogger.LOG_DEBUG, MODULE, "GPSLocationManager - status : FIRST FIX");
                        break;
                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                        // Satellite status updates are ignored
                        break;
                    case GpsStatus.GPS_EVENT_STARTED:
                        CLogger.Log(CLogger.LOG_DEBUG, MODULE, "GPSLocationManager - status: STARTED - starting system NMEA listener");
                        // If the caller already has NMEA on, this posts nothing. It only sets the
                        // system flag, so the registration survives the caller turning NMEA off.
                        enableDisableNMEAListener(true, true);
                        break;
                    case GpsStatus.GPS_EVENT_STOPPED:
                        CLogger.Log(CLogger.LOG_DEBUG, MODULE, "GPSLocationManager - status : STOPPED - stopping system NMEA listener");
                        // Removes the registration only when the caller has not requested NMEA;
                        // otherwise it just clears the system flag.
                        enableDisableNMEAListener(false, true);
                        break;
                    default:
                        CLogger.Log(CLogger.LOG_DEBUG, MODULE, "GPSLocationManager - status : Unknown " + event);
                        break;
                }
            }
        }
    }

    /**
     * One named LocationListener with its own minTime and mindist. Fixes go to the owning manager
     * tagged with the name. Provider and status callbacks reach notifyGPSHWState only when this
     * listener is the status reporter.
     */
    private static class GPSLocListener implements LocationListener {

        private String m_name = "";
        /**
         * Metres; narrowed to float when updates are requested.
         */
        private double m_minDist = 0;
        /**
         * Milliseconds, as passed to requestLocationUpdates. getLastKnownFix also uses it as the
         * largest accepted fix age.
         */
        private int m_minTime = 0;

        private GPSLocationManager m_locmgr = null;

        /**
         * Set by enableDisableLocationListener; after a config is applied, at most one listener in
         * the map has it true.
         */
        private boolean m_statusReport = false;


        /**
         * Stores values only; nothing is registered until a ConfigureLocationListener built with
         * this listener runs.
         */
        GPSLocListener(GPSLocationManager gpslm, String name, double minDist, int minTime) {
            m_name = name;
            m_minTime = minTime;
            m_minDist = minDist;
            m_locmgr = gpslm;
        }

        public String getName() {
            return m_name;
        }

        public double getDistance() {
            return m_minDist;
        }

        public int getTime() {
            return m_minTime;
        }

        public void setDistance(double mindist) {
            m_minDist = mindist;
        }

        public void setTime(int mintime) {
            m_minTime = mintime;
        }

        public void setStatusReporter(boolean val) {
            m_statusReport = val;
        }


        /**
         * Removes the entry only while it is still this listener, so a new listener with the same
         * name added in the meantime stays.
         */
        public void onListenerRemoved() {
            // We've been removed from the location manager - so let's remove ourselves from
            // the listener map - make it possible to GC us, etc
            m_locmgr.removeListenerFromMap(m_name, this);
        }

        /**
         * Fields are copied under the lock and the manager is called outside it.
         * HandleLocationReceived takes the lock again only to read the instance name.
         */
        @Override
        public void onLocationChanged(Location loc) {
            // Called when a new location is reported by a subscribed provider.
            GPSLocationManager locmgr;
            String mgrname;
            synchronized (s_locationLock) {
                locmgr = this.m_locmgr;
                mgrname = m_name;
            }
            // Check if listener and mgr have been destroyed yet :)
            if (locmgr == null) {
                return;
            }
            CLogger.Log(CLogger.LOG_TEDIOUS, MODULE, "GPSLocListener : " + mgrname + " : location received : " + loc.toString());
            locmgr.HandleLocationReceived(loc, m_name);

        }

        /**
         * Ignored unless this listener is the status reporter. In that case the full hardware
         * state is recomputed from every provider, not just the one named here.
         */
        @Override
        public void onProviderDisabled(String provider) {
            GPSLocationManager locmgr;
            boolean statusreport;
            String mgrname;

            synchronized (s_locationLock) {
                locmgr = this.m_locmgr;
                statusreport = this.m_statusReport;
                mgrname = m_name;
            }

            // Check if listener and mgr have been destroyed yet :)
            if (locmgr == null) {
                return;
            }

            if (statusreport) {
                CLogger.Log(CLogger.LOG_TEDIOUS, MODULE, "GPSLocListener : " + mgrname + " : GPS provider disabled " + provider);
                locmgr.notifyGPSHWState((LocationManager) CogAndroidHelper.getApplicationContext().getSystemService(Context.LOCATION_SERVICE));
            }
        }

        /**
         * Same rule as onProviderDisabled: only the status reporter triggers a recomputed hardware
         * report.
         */
        @Override
        public void onProviderEnabled(String provider) {
            GPSLocationManager locmgr;
            boolean statusreport;
            String mgrname;

            synchronized (s_locationLock) {
                locmgr = this.m_locmgr;
                statusreport = this.m_statusReport;
                mgrname = m_name;
            }

            // Check if listener and mgr have been destroyed yet :)
            if (locmgr == null) {
                return;
            }

            if (statusreport) {
                CLogger.Log(CLogger.LOG_DEBUG, MODULE, "GPSLocListener : " + mgrname + " : GPS provider enabled " + provider);
                locmgr.notifyGPSHWState((LocationManager) CogAndroidHelper.getApplicationContext().getSystemService(Context.LOCATION_SERVICE));
            }

        }

        /**
         * status is only logged and extras are not used. The report sent is the recomputed
         * provider state, as for the enabled and disabled callbacks.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            GPSLocationManager locmgr;
            boolean statusreport;
            String mgrname;

            synchronized (s_locationLock) {
                locmgr = this.m_locmgr;
                statusreport = this.m_statusReport;
                mgrname = m_name;
            }

            // Check if listener and mgr have been destroyed yet :)
            if (locmgr == null) {
                return;
            }

            if (statusreport) {
                CLogger.Log(CLogger.LOG_DEBUG, MODULE, "GPSLocListener : " + mgrname + " : GPS status changed " + provider + " status=" + status);
                locmgr.notifyGPSHWState((LocationManager) CogAndroidHelper.getApplicationContext().getSystemService(Context.LOCATION_SERVICE));
            }
        }
    }


    /**
     * Native entry point. args holds, by position, instanceName, enabled, a JSON array of listener
     * requirements, reqNMEA and getLastKnown. Disabling tears down the instance and forgets it;
     * enabling creates or reuses the instance's manager and applies the requirements, which also
     * stops any listener not listed. Returns true on every normal path; bad arguments or any
     * failure while configuring throw Error.
     */
    @CogFunc(affinity = CogFunc.Affinity.SVC, args = "instanceName, enabled, minTime, minDistance, reqNMEA, getLastKnown")
    public static boolean configureGPS(JSONArray args) {

        String instanceName = "";
        boolean enabled = false;
        JSONArray jMinRequirements = null;
        boolean reqNMEA = false;
        boolean getLastKnown = false;

        // Every argument is required; for example, a missing getLastKnown at index 4 fails the
        // whole call.
        try {
            instanceName = args.getString(0);
            enabled = args.getBoolean(1);
            jMinRequirements = args.getJSONArray(2);
            reqNMEA = args.getBoolean(3);
            getLastKnown = args.getBoolean(4);
        } catch (JSONException e) {
            CLogger.Log(CLogger.LOG_INFO, MODULE, "configureGPS - failed to get parameters");
            throw new Error("configureGPS - failed to get parameters:");
        }

        try {

            CLogger.Log(CLogger.LOG_INFO, MODULE, "configureGPS - configure instance " + instanceName + " enabled=" + enabled + " nmea=" + reqNMEA + " lastKnown=" + getLastKnown + " minRequirements=" + jMinRequirements.toString());

            GPSLocationManager locmgr = null;

            if (!enabled) {
                // As we're not enabled - we need to remove all requested locations/NMEA and unhook from service
                synchronized (s_locationLock) {
                    if (s_locmgrs == null) {
                        // Don't lazy init - if we're OFF - we don't need to allocate a hashmap
                        return true;
                    }

                    // If we've been configured, remove all listeners
                    locmgr = null;
                    if (s_locmgrs.containsKey(instanceName)) {
                        locmgr = s_locmgrs.get(instanceName);
                    }

                    // Tear-down order: the status listener, then the caller's and the system NMEA
                    // requests, so whichever call clears the last flag removes the shared
                    // registration, then every location listener with an empty array. The manager
                    // leaves the map at once while its posted removals are still pending.
                    if (locmgr != null) {
                        JSONArray emptyRequirements = new JSONArray();
                        locmgr.enableDisableStatusListener(false);
                        locmgr.enableDisableNMEAListener(false, false);
                        locmgr.enableDisableNMEAListener(false, true);
                        locmgr.enableDisableLocationListener(false, emptyRequirements);
                        s_locmgrs.remove(instanceName);
                    }
                }

                return true;
            }

            synchronized (s_locationLock) {

                if (s_locmgrs == null) {
                    s_locmgrs = new HashMap<String, GPSLocationManager>();
                }

                // Get system GPS service
                Context context = CogAndroidHelper.getApplicationContext();
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                // One manager exists per instance name and is reused by later enables, so its
                // listener map and flags carry over between calls.
                if (s_locmgrs.containsKey(instanceName)) {
                    // Get the existing locaiton manager
                    locmgr = s_locmgrs.get(instanceName);
                }

                if (locmgr == null) {
                    // Create a location mgr
                    locmgr = new GPSLocationManager(lm, instanceName);
                    s_locmgrs.put(instanceName, locmgr);
                }

                // Always enable status notifications
                locmgr.enableDisableStatusListener(true);

                // Set requirements object
                locmgr.enableDisableLocationListener(true, jMinRequirements);

                // Configure required NMEA
                locmgr.enableDisableNMEAListener(reqNMEA, false);
            }

            // Reached only when enabled, after the lock is released; getLastKnownFix takes the
            // lock itself. The age check uses the listener values just applied, which are already
            // in the map although their update requests are still waiting on the main thread.
            if (getLastKnown && enabled && locmgr != null) {
                locmgr.getLastKnownFix();
            }

        } catch (Exception e) {
            // Any exception while configuring, including one from getLastKnownFix, becomes an
            // Error. Changes made before the failure are not rolled back.
            CLogger.Log(CLogger.LOG_ALERT, MODULE, "configureGPS - failed to configure GPS : " + e.toString());
            throw new Error("configureGPS - failed to configure GPS");
        }

        return true;
    }

}
