/*
 * Follows push messages from their arrival to the core and to the app's own broadcasts. FCM tokens
 * and messages enter through PushService, Google Play services availability and the retry timer
 * are reached through exec, and older registration intents go through GCMIntentService. The FCM
 * tests first start BackgroundService behind the gate, and Firebase must be set up from the app's
 * resources by then. Each step is checked in two places: the calls the NativeCore stub recorded,
 * and the broadcasts the application sent to its own package.
 */
package com.melleno.selene;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import corestub.NativeCore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.melleno.selene.AppRun.await;
import static com.melleno.selene.AppRun.clearNativeCore;
import static com.melleno.selene.AppRun.exec;
import static com.melleno.selene.AppRun.idle;
import static com.melleno.selene.AppRun.startServiceBehindGate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        clearNativeCore();
    }

    @Test
    public void fcmTokenAndMessageReachTheCoreThroughTheServiceReceivers() throws Exception {
        startServiceBehindGate(new Intent(app, BackgroundService.class));
        // Firebase started from the app's settings resources.
        assertEquals(app.getString(R.string.google_app_id), FirebaseApp.getInstance().getOptions().getApplicationId());
        // PushService is built directly, and its callbacks are called by hand below in place of
        // the Firebase runtime.
        PushService push = Robolectric.buildService(PushService.class).create().get();

        push.onNewToken("t1");
        idle();
        // The token reaches the core as ["t1",false], and hasPushId then reports that an id is
        // held.
        assertTrue(NativeCore.called("SetDevicePushId", "[\"t1\",false]"));
        assertTrue(PushService.hasPushId());
        // the token and the message go to the app's own receivers only.
        assertTrue(sent(PushService.s_gotFCMIdbroadcastName, "id", "t1"));

        push.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("job", "42").addData("kind", "new").build());
        idle();
        // The core receives the message as a JSON array whose first element is the message text,
        // so that element is taken out and compared with the broadcast.
        String data = NativeCore.calls.stream().filter(call -> call.startsWith("PushMessageReceived ")).findFirst().get();
        String received = new org.json.JSONArray(data.substring("PushMessageReceived ".length())).getString(0);
        assertTrue(sent(PushService.s_broadcastIntentName, "data", received));
        JSONObject fields = new JSONObject(received);
        assertEquals("42", fields.getString("job"));
        // The two data entries arrive as the string fields of one JSON object.
        assertEquals("new", fields.getString("kind"));

        // a push broadcast without data, or with data that is no JSON object, is refused.
        NativeCore.calls.clear();
        app.sendBroadcast(new Intent(PushService.s_broadcastIntentName));
        app.sendBroadcast(new Intent(PushService.s_broadcastIntentName).putExtra("data", "[1]"));
        idle();
        // Neither broadcast, one without data and one whose data is an array, may lead to a
        // PushMessageReceived call.
        assertFalse(NativeCore.called("PushMessageReceived", ""));
    }

    @Test
    public void playServicesAndTheRetryTimerAnswerAsWritten() {
        startServiceBehindGate(new Intent(app, BackgroundService.class));
        // the host has no Google Play services: the timer is not started.
        assertEquals("false", exec("IsGooglePlayServicesAvailable", "[]"));
        // Without Play services, starting the timer still answers true, but only logs that it is
        // doing nothing.
        assertEquals("true", exec("StartFcmRegistrationRetryTimer", "[]"));
        assertTrue(NativeCore.logs.stream().anyMatch(line -> line.endsWith("FCM: No Google Play Services, doing nothing.")));
        assertEquals("true", exec("ResetFcmRegistrationRetryTimer", "[]"));
    }

    @Test
    public void gcmRegistrationMessageAndUnregistrationAreBroadcast() throws Exception {
        // Each build gets its own start id, 1, 2 and 3, and await repeats the check until the
        // broadcast shows up.
        Robolectric.buildService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "r1")).create().startCommand(0, 1);
        await(() -> sent(GCMIntentService.gotIdIntentAction, "id", "r1"));

        Robolectric.buildService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("job", "42")).create().startCommand(0, 2);
        await(() -> sent(GCMIntentService.receivedIntentAction, "data", "{\"job\":\"42\"}"));

        // An unregistered extra sends the registration broadcast with an empty id.
        Robolectric.buildService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "com.melleno.selene")).create().startCommand(0, 3);
        await(() -> sent(GCMIntentService.gotIdIntentAction, "id", ""));
    }

    /** Whether the app sent a broadcast with that action and extra, to itself. */
    private boolean sent(String action, String extra, String value) {
        // Only broadcasts aimed at the app's own package count, so an action sent to everyone
        // would not match.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> action.equals(intent.getAction())
                && app.getPackageName().equals(intent.getPackage()) && value.equals(intent.getStringExtra(extra)));
    }
}
