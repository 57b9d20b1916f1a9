// Stand-in for the old GCM client library's GCMRegistrar (com.google.android.gcm), which no
// registry serves: it keeps the registration id in the app's SharedPreferences.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /**
     * This stand-in counts the device as registered on the server while it holds a registration
     * id, since onRegistered is what passes the id on.
     */
    public static boolean isRegisteredOnServer(Context context) {
        return !getPreferences(context).getString(PROPERTY_REG_ID, "").isEmpty();
    }

    // stores the id GCMBaseIntentService received; an empty id clears it.
    static void setRegistrationId(Context context, String regId) {
        // Unlike the library, no app version is kept with the id.
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
