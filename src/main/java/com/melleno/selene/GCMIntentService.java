/*
 * Receives Google Cloud Messaging callbacks from the GCMBaseIntentService framework and passes
 * them on to the app as broadcasts that only its own package can receive. A registration id is
 * broadcast under gotIdIntentAction in the extra "id". Message extras are copied into a JSON
 * object and broadcast as a string under receivedIntentAction in the extra "data". Errors and
 * deleted-message notices are only logged. Unregistration reuses the registration path only when
 * GCMRegistrar reports the device as registered on the server. Every log call uses code 100035.
 */
package com.melleno.selene;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Both actions are public, non-final statics, so receivers must register for exactly these
     * values to get the broadcasts.
     */
    public static String receivedIntentAction = "com.melleno.selene.GCMReceivedIntent";
    public static String gotIdIntentAction = "com.melleno.selene.GCMGotIdIntent";

    public static String getSenderId() { return "YOUR_GCM_SENDER_ID"; }

    public static String getSecondarySenderId() { return "YOUR_SECOND_GCM_SENDER_ID"; }

    /**
     * The base class gets both sender ids as its sender list, so registration covers both senders.
     */
    public GCMIntentService() {
        super(getSenderId(), getSecondarySenderId());
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        CLogger.log(CLogger.LOG_INFO, 100035, "GCM: regId = " + registrationId);
        Intent intent = new Intent(gotIdIntentAction);
        // Limiting the broadcast to this app's package keeps the registration id from reaching
        // other apps' receivers.
        intent.setPackage(context.getPackageName());
        intent.putExtra("id", registrationId);
        context.sendBroadcast(intent);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        CLogger.log(CLogger.LOG_INFO, 100035, "GCM: Received deleted messages notification");
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        CLogger.log(CLogger.LOG_INFO, 100035, "GCM: onMessage - Received message: " + intent.toString());

        boolean error = false;
        Bundle myBundle = intent.getExtras();
        if (myBundle != null) {
            JSONObject eventDataObject = new JSONObject();
            if (eventDataObject != null) {
                // Each extra is copied under its own key, so extras "msg"="hi" and "n"="3" become
                // {"msg":"hi","n":"3"}. JSONObject.put throws for values such as NaN doubles, and
                // the first failure ends the loop.
                for (String key : myBundle.keySet()) {
                    Object value = myBundle.get(key);

                    try {
                        eventDataObject.put(key, value);
                    } catch (JSONException ex) {
                        CLogger.log(CLogger.LOG_ALERT, 100035, "GCM: onMessage - Received message but failed to set key " + key);
                        error = true;
                        break;
                    }
                }
                // Only a fully copied, non-empty object is broadcast, so listeners never see
                // partial data. An empty bundle sends nothing but still logs a normal exit.
                if (!error && eventDataObject.length() > 0) {
                    String eventDataString = eventDataObject.toString();
                    CLogger.log(CLogger.LOG_INFO, 100035, "GCM: onMessage - Received data: " + eventDataString);
                    Intent receivedIntent = new Intent(receivedIntentAction);
                    receivedIntent.setPackage(context.getPackageName());
                    receivedIntent.putExtra("data", eventDataString);
                    context.sendBroadcast(receivedIntent);
                    CLogger.log(CLogger.LOG_INFO, 100035, "GCM: onMessage - intent was fired");
                }
            } else {
                CLogger.log(CLogger.LOG_ALERT, 100035, "GCM: onMessage - Received message but failed to create JSON object");
                error = true;
            }
        } else {
            CLogger.log(CLogger.LOG_ALERT, 100035, "GCM: onMessage - Received message but getExtras returned empty string");
            error = true;
        }
        if (!error)
            CLogger.log(CLogger.LOG_INFO, 100035, "GCM: onMessage - normal exit");
    }

    @Override
    public void onError(Context context, String errorId) {
        CLogger.log(CLogger.LOG_INFO, 100035, "GCM: Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        CLogger.log(CLogger.LOG_INFO, 100035, "GCM:  Received recoverable error: " + errorId);
        // Calling the base method leaves the retry decision to the base class.
        return super.onRecoverableError(context, errorId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        CLogger.log(CLogger.LOG_INFO, 100035, "GCM: Device unregistered");
        // Unregistration is only passed on for a device that GCMRegistrar reports as registered on
        // the server.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            // Report an empty registration id so listeners drop the old one
            onRegistered(context, "");
        } else {
            CLogger.log(CLogger.LOG_INFO, 100035, "GCM: Ignoring unregister callback");
        }
    }
}
