/*
 * Tracks network connectivity for the native layer and, after a loss, polls a server URL to detect
 * when the connection is back. onAvailable and onLost report connected or disconnected to native
 * code through notifyNative, and connectionAlreadyNotified stops repeated availability callbacks
 * from reporting connected twice. onLost starts a thread that runs createConnectionCheck, which
 * looks up the current environment's URL and schedules a NetworkConnectionCheckTimer every five
 * minutes. When that task sees the expected response, it calls onAvailable(null), which cancels
 * the timer. The two callbacks and createConnectionCheck are synchronized on the same instance, so
 * they never interleave.
 */
package com.melleno.selene;

import android.annotation.TargetApi;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ConnectivityManager.NetworkCallback exists from API level 21, and this annotation marks that
 * level as the one the class targets.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NetworkRequestConnectivityChecker extends ConnectivityManager.NetworkCallback {

    /**
     * Module identifier passed with every CLogger call made here, including those from the timer
     * task.
     */
    private static final int MODULE = 100035;
    /**
     * Holds the one periodic check that may be running; it is canceled on availability and before
     * a new one is scheduled.
     */
    private Timer connectivityTimer;
    private static final int delay=5; // minutes between each connection check attempt.
    /**
     * Remembers the thread that sets up the check, so onLost starts another only when none is
     * still alive.
     */
    private Thread connectionThread;
    //at setup we have no connection, when the app starts we might have a connection.
    private Boolean connectionAlreadyNotified = false;


    @Override
    public synchronized void onAvailable(Network network) {
        CLogger.Log(CLogger.LOG_INFO, MODULE, "NetworkRequest: onAvailable, setting our state to connected");
        // A null network comes from the timer task's own call, and in that case the superclass is
        // not told.
        if(network!=null){
            super.onAvailable(network);
        }
        if (null!= connectivityTimer){
            connectivityTimer.cancel();
        }
        // Only the first availability after a loss notifies native code, re-registers for FCM when
        // no push id is held, and refreshes the web view proxy; later calls just set the flag
        // again.
        if (!connectionAlreadyNotified){
            notifyNative( true);
            if (!PushService.hasPushId()) {
                if (CogAndroidHelper.isGooglePlayServicesAvailable()){
                    CLogger.Log(CLogger.LOG_INFO, MODULE, "NetworkRequestConnectivityChecker: Re-register with FCM...");
                    PushService.initaliseFCM(false);
                }else{
                    CLogger.Log(CLogger.LOG_INFO, MODULE, "NetworkRequestConnectivityChecker: No google play services available, can't re-register with FCM");
                }
            }
            try {
                CLogger.Log(CLogger.LOG_INFO, MODULE, "NetworkRequestConnectivityChecker: Updating web view proxy");
                CogAndroidHelper.runNativeFunc("SetWebViewProxy", new JSONArray());
            } catch (Exception e) {
                CLogger.Log(CLogger.LOG_ALERT, MODULE, "ConnectivityChecker: Exception calling SetWebViewProxy");
            }
        }
        connectionAlreadyNotified = true;
    }

    @Override
    public synchronized void onLost(Network network) {
        CLogger.Log(CLogger.LOG_INFO, MODULE, "NetworkRequest: onLost, setting our state to disconnected");
        if(network != null) {
            super.onLost(network);
        }
        // Clearing the flag lets the next onAvailable report connected again.
        connectionAlreadyNotified = false;
        notifyNative( false);
        Runnable checkTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // This call waits until the synchronized onLost returns, because both lock
                    // this instance. Exceptions from the lookup, such as a missing URL key, are
                    // caught and logged here.
                    createConnectionCheck();
                } catch (Exception e) {
                    CLogger.Log(CLogger.LOG_WARNING, MODULE, "NetworkRequest: thread exception. "+e.getMessage());
                }
            }
        };
        if (connectionThread==null || !connectionThread.isAlive()){
            connectionThread= new Thread(checkTask);
            connectionThread.start();
        }
    }

    /**
     * Starts a periodic check of the current environment's keystone URL.
     */
    public synchronized void createConnectionCheck() throws Exception{
        //get the environment that it thinks is needed that has been set up
        JSONArray args = new JSONArray();
        args.put("SYS");
        args.put("ENVIRONMENTS");
        Object deviceEnvironments = CogAndroidHelper.runNativeFunc("CogParamValue", args);
        args = new JSONArray();
        args.put("SYS");
        args.put("ENVIRONMENT");
        Object deviceEnvironment = CogAndroidHelper.runNativeFunc("CogParamValue", args);
        // Both native values must have the expected types. If the environment name has no entry in
        // the map, nothing is scheduled and nothing is logged.
        if (deviceEnvironment instanceof String && deviceEnvironments instanceof JSONObject)
        {
            JSONObject environmentDetails = ((JSONObject)deviceEnvironments).optJSONObject((String) deviceEnvironment);
            if (environmentDetails!=null)
            {
                String keyStoneURL = (String) environmentDetails.get("URL");

                if (null!= connectivityTimer){
                    connectivityTimer.cancel();
                }

                connectivityTimer = new Timer();
                // With delay 5, both the first run and the period are 5 * 60 * 1000 = 300000 ms,
                // so the first check happens five minutes after the loss.
                connectivityTimer.scheduleAtFixedRate(
                        new NetworkConnectionCheckTimer(keyStoneURL, NetworkRequestConnectivityChecker.this),
                        delay*60*1000,
                        delay*60*1000);
            }
        }
        else
        {
            CLogger.Log(CLogger.LOG_WARNING, MODULE, "No valid environment details found. Check device is provisioned.");
        }
    }

    public void notifyNative(boolean state)
    {
        try
        {
            CLogger.Log(CLogger.LOG_INFO, MODULE, "NetworkRequestConnectivityChecker: notifyNative, Notifying native layer we are "
                                            + (state?"connected" : "disconnected"));
            JSONArray args = new JSONArray();
            args.put(state);
            CogAndroidHelper.runNativeFunc("NetworkConnectivityStateChange", args);

        }
        catch (Exception e)
        {
            CLogger.Log(CLogger.LOG_ALERT, MODULE, "NetworkRequestConnectivityChecker: notifyNative, Exception calling NetworkConnectivityStateChange");
        }

    }

    /**
     * Fetches the URL and, on the expected reply, reports the network as available through the
     * checker.
     */
    public static class NetworkConnectionCheckTimer extends TimerTask {

        private final String keyStoneURL;
        private NetworkRequestConnectivityChecker checker;

        public NetworkConnectionCheckTimer(String URL, NetworkRequestConnectivityChecker master){
            keyStoneURL = URL;
            checker = master;
        }

        public String URLCall() {

            // Returned unchanged when connecting or reading throws, and the caller treats it as a
            // failed check.
            String result = "API Check Failure";
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(keyStoneURL);
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                // Only the connect timeout is set, to one second.
                urlConnection.setConnectTimeout(1000);

                urlConnection.connect();

                // An error status has its body in the error stream, any other in the input stream.
                BufferedReader in =
                        new BufferedReader(
                                new InputStreamReader(urlConnection.getResponseCode() >= 400
                                        ? urlConnection.getErrorStream() : urlConnection.getInputStream()));

                // Only the first line of the body is read; for an empty body this is null.
                result = in.readLine();

            } catch (Exception ex) {
                CLogger.Log(CLogger.LOG_WARNING, MODULE, "NetworkRequest: error connecting to keyStone. "+ex.getMessage());
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return result;
        }

        @Override
        public void run() {
            CLogger.Log(CLogger.LOG_INFO, MODULE, "NetworkRequest: onLost, checking "+keyStoneURL);
            String response = URLCall();
            // A response counts as success only if it contains the marker text. Null, the failure
            // string or any other reply keeps the timer running for the next attempt.
            if(response != null && response.contains("docs.openstack.org/identity/api")){
                CLogger.Log(CLogger.LOG_INFO, MODULE, "NetworkRequest: onLost, "+keyStoneURL+" check successful - raise onAvailableEvent");
                checker.onAvailable(null);
            } else {
                CLogger.Log(CLogger.LOG_WARNING, MODULE, "NetworkRequest: onLost, "+keyStoneURL+" check failed - need to check again");
            }
        }
    }

}
