// Stand-in for the old GCM client library's GCMBaseIntentService (com.google.android.gcm), which
// no registry serves: an IntentService that hands the GCM intents to the subclass's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + TextUtils.join(",", senderIds));
    }

    /**
     * A registration result goes to onRegistered, onUnregistered, onRecoverableError (the service
     * was not available) or onError; a message goes to onMessage, or to onDeletedMessages when
     * the server reports messages it dropped.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        Context context = getApplicationContext();
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            String regId = intent.getStringExtra("registration_id");
            String unregistered = intent.getStringExtra("unregistered");
            String error = intent.getStringExtra("error");
            if (regId != null) {
                GCMRegistrar.setRegistrationId(context, regId);
                onRegistered(context, regId);
            } else if (unregistered != null) {
                // called before the id is cleared, so the callback can still see the registration.
                onUnregistered(context, unregistered);
                GCMRegistrar.setRegistrationId(context, "");
            } else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                // Unlike the library, no retry is scheduled, whatever onRecoverableError answers.
                onRecoverableError(context, error);
            } else if (error != null) {
                onError(context, error);
            }
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                try {
                    onDeletedMessages(context, Integer.parseInt(intent.getStringExtra("total_deleted")));
                } catch (NumberFormatException e) {
                    onDeletedMessages(context, 0);
                }
            } else {
                onMessage(context, intent);
            }
        }
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    /**
     * Whether to retry; this stand-in never retries, so it answers false.
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        return false;
    }
}
