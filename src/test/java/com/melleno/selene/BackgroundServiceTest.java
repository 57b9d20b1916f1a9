/*
 * Drives BackgroundService through AppRun, which starts it behind the root gate, then calls
 * platform methods as the core does through exec and reads the effects from NativeCore's recorded
 * calls and logs. It checks how starts are reported (restart, boot, the app's own), the foreground
 * notification until CloseService, and AppPausedService's notification across an activity pause
 * and resume. It also covers network callbacks and the connectivity poll against a local HTTP
 * server, wake alarms for each context type, and the security and debugger answers. setUp clears
 * NativeCore so that every test sees only its own calls.
 */
package com.melleno.selene;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.Network;

import com.sun.net.httpserver.HttpServer;

import corestub.Host;
import corestub.NativeCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static com.melleno.selene.AppRun.await;
import static com.melleno.selene.AppRun.clearNativeCore;
import static com.melleno.selene.AppRun.exec;
import static com.melleno.selene.AppRun.idle;
import static com.melleno.selene.AppRun.startServiceBehindGate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        clearNativeCore();
    }

    @Test
    public void bootStartsTheServiceAndBootThreadReportsHowItStarted() throws Exception {
        // started by the system, neither at boot nor by the app: a restart, so the core is told.
        startServiceBehindGate(new Intent(app, BackgroundService.class)).startCommand(0, 1);
        // The report comes from the service's own thread, so the test waits for it; exec answers
        // JSON, which is why the next check compares with the string false.
        await(() -> NativeCore.called("CogParamNotify", "[\"SYS\",\"SERVICE_RESTARTED\",true]"));
        assertEquals("false", exec("WasStartedOnBoot", "[]"));

        // Clearing here lets the check at the end prove that the boot start added no restart
        // report.
        NativeCore.calls.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // The boot receiver only asks for the service to start; Robolectric records that intent,
        // and the test then starts the service with it.
        Intent onBoot = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), onBoot.getComponent().getClassName());
        assertTrue(onBoot.getBooleanExtra("onBoot", false));
        startServiceBehindGate(onBoot).startCommand(0, 1);
        await(() -> exec("WasStartedOnBoot", "[]").equals("true"));
        assertFalse(NativeCore.called("CogParamNotify", "SERVICE_RESTARTED"));
    }

    @Test
    public void behindTheGateTheServiceIsInTheForegroundUntilCloseService() {
        // The extra marks this as the app's own start.
        Intent byApp = new Intent(app, BackgroundService.class).putExtra(BackgroundService.STARTED_BY_APP, true);
        ServiceController<BackgroundService> controller = startServiceBehindGate(byApp);
        BackgroundService service = controller.get();
        assertTrue(service.started());
        assertTrue(NativeCore.called("backgroundServiceInit", "[]"));
        // Only the prefix is matched, since the rooted value depends on the environment.
        assertTrue(NativeCore.called("CogParamNotify", "[\"SYS\",\"ROOTED_STATUS\","));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertNotNull(shown);
        // The foreground notification must be the very one posted under the service's notification
        // id.
        assertEquals(shown, shadowOf(nm).getNotification(shadowOf(service).getLastForegroundNotificationId()));

        // forget the gate's stop, to see CloseService's.
        ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
        // A successful CloseService answers the JSON true.
        assertEquals("true", exec("CloseService", "[false]"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Android destroys a stopped service: the notification goes.
        controller.destroy();
        assertTrue(shadowOf(service).isForegroundStopped());
        // After the destroy, no notification is left posted.
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void pauseAndResumeShowThenRemoveTheAppPausedNotification() {
        // a fresh app process: no timing-checks receiver kept from an earlier test's activity.
        ReflectionHelpers.setStaticField(CogAndroidHelper.class, "s_timingChecksReceiver", null);
        // The instance returned is the AppPausedService that the activity's binding reaches, so
        // its shadow shows what the activity asked of it.
        AppPausedService paused = Host.bindable(AppPausedService.class);
        ActivityController<DefaultActivity> activity = Robolectric.buildActivity(DefaultActivity.class).setup();
        idle();
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        // Pausing the activity puts AppPausedService in the foreground with a notification.
        activity.pause();
        idle();
        Notification shown = shadowOf(paused).getLastForegroundNotification();
        assertNotNull(shown);
        assertEquals(shown, shadowOf(nm).getNotification(shadowOf(paused).getLastForegroundNotificationId()));

        // Resuming takes AppPausedService out of the foreground and removes its notification.
        activity.resume();
        idle();
        assertTrue(shadowOf(paused).isForegroundStopped());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void networkLossAndReturnReachTheCoreOnlyWhileListening() {
        startServiceBehindGate(new Intent(app, BackgroundService.class));
        assertEquals("true", exec("startListeningForNetEvents", "[]"));
        NativeCore.calls.clear();
        networkGoesAndComesBack();
        List<String> seen = new ArrayList<>(NativeCore.calls);
        // Other calls can arrive while the network changes, so only connectivity changes are kept;
        // the loss must come as false, then the return as true, each exactly once.
        seen.removeIf(call -> !call.startsWith("NetworkConnectivityStateChange"));
        assertEquals(List.of("NetworkConnectivityStateChange [false]", "NetworkConnectivityStateChange [true]"), seen);

        assertEquals("true", exec("stopListeningForNetEvents", "[]"));
        NativeCore.calls.clear();
        networkGoesAndComesBack();
        // Once listening stops, neither the loss nor the return reaches the core.
        assertFalse(NativeCore.called("NetworkConnectivityStateChange", ""));
    }

    @Test
    public void keystoneAnsweringNormallyWhileLostTellsTheCoreTheNetworkIsBack() {
        // The host's part: the environment's keystone endpoint, which answers with status 200.
        HttpServer keystone = startKeystone();
        startServiceBehindGate(new Intent(app, BackgroundService.class));
        assertEquals("true", exec("startListeningForNetEvents", "[]"));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Of all the registered callbacks, only the connectivity checker runs the poll.
        NetworkRequestConnectivityChecker checker = (NetworkRequestConnectivityChecker) shadowOf(cm).getNetworkCallbacks()
                .stream().filter(callback -> callback instanceof NetworkRequestConnectivityChecker).findFirst().get();
        // Marking the network as lost is what gives the poll something to report.
        checker.onLost(ShadowNetwork.newInstance(1));
        NativeCore.calls.clear();
        // the poll that the checker's timer runs while the network is lost.
        new NetworkRequestConnectivityChecker.NetworkConnectionCheckTimer("http://127.0.0.1:" + keystone.getAddress().getPort() + "/", checker).run();
        // run works on this thread, so the server can stop as soon as it returns.
        keystone.stop(0);
        // If the check fails, its message lists every call the core received.
        assertTrue(NativeCore.calls.toString(), NativeCore.called("NetworkConnectivityStateChange", "[true]"));
        assertEquals("true", exec("stopListeningForNetEvents", "[]"));
    }

    private static HttpServer startKeystone() {
        try {
            // Port 0 lets the system choose a free loopback port, which the poll's URL then reads
            // back.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                byte[] body = "{\"version\": {\"links\": [{\"href\": \"https://docs.openstack.org/identity/api/v3\"}]}}\n".getBytes();
                // The response is sent with status 200 and the body's exact length.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            return server;
        } catch (java.io.IOException e) {
            // A server that cannot start fails the test.
            throw new AssertionError(e);
        }
    }

    /** The host's part: the network is lost, then comes back, for every registered callback. */
    private void networkGoesAndComesBack() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(1);
        // Each pass works on a copy of the callbacks, so a callback that changes the registrations
        // while it handles the event cannot break the loop.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks()))
            callback.onLost(network);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks()))
            callback.onAvailable(network);
    }

    @Test
    public void wakeAlarmRunsTheChecksForItsContext() throws Exception {
        ServiceController<BackgroundService> service = startServiceBehindGate(new Intent(app, BackgroundService.class));
        // the service's own alarm: its context is the background service, so only its checks.
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The next scheduled alarm is the one the service set for itself.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        idle();
        // The wake id is the ordinal of the context type, as WakeAlarm sets it: 2 for
        // BACKGROUNDSVC.
        await(() -> NativeCore.logs.stream().anyMatch(line -> line.contains("Finished for wakeId=2, wakeContextType=BACKGROUNDSVC")));
        assertTrue(NativeCore.called("ServiceChecks", "[\"WAKEALARM\",\"BACKGROUNDSVC\"]"));
        // The background service's alarm sends no timing-checks broadcast to the app.
        assertFalse(timingChecksSent("WakeAlarm[BACKGROUNDSVC]"));

        // the alarm's start reaches the running service as the app's own start; only a sticky
        // restart (no intent) tells the core that the service was restarted.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // This log line shows that the start was handled as an ordinary start, not as a restart.
        await(() -> NativeCore.logs.stream().anyMatch(line -> line.contains("Continuing to inform platform")));
        service.withIntent(null).startCommand(0, 3);
        await(() -> NativeCore.called("CogParamNotify", "SERVICE_RESTARTED"));
        // Across all three starts, SERVICE_RESTARTED is reported exactly once, for the start with
        // no intent.
        assertEquals(1, NativeCore.calls.stream().filter(call -> call.contains("SERVICE_RESTARTED")).count());

        // an unknown context name counts as UNKNOWN: both checks.
        app.sendBroadcast(new Intent(app, WakeAlarmReceiver.class).putExtra(WakeAlarmReceiver.INTENT_EXTRA_WAKE_ALARM_ID, 7).putExtra(WakeAlarmReceiver.INTENT_EXTRA_WAKE_CONTEXT_TYPE_NAME, "NOSUCH"));
        idle();
        await(() -> NativeCore.logs.stream().anyMatch(line -> line.contains("Finished for wakeId=7, wakeContextType=UNKNOWN")));
        assertTrue(NativeCore.called("ServiceChecks", "[\"WAKEALARM\",\"UNKNOWN\"]"));
        // An UNKNOWN context also gets the app's timing checks, with the context named in the
        // reason.
        assertTrue(timingChecksSent("WakeAlarm[UNKNOWN]"));
    }

    /**
     * Looks for any broadcast whose reason extra equals the given text.
     */
    private boolean timingChecksSent(String reason) {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> reason.equals(sent.getStringExtra("reason")));
    }

    @Test
    public void securityAndDebuggerChecksAnswerFromTheAppAndTheDebugger() throws Exception {
        startServiceBehindGate(new Intent(app, BackgroundService.class));
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // The debuggable flag is set directly on the package's own info, and SecurityCheck follows
        // it: false without the flag, true with it.
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals("false", exec("SecurityCheck", "[]"));
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals("true", exec("SecurityCheck", "[]"));
        // DebuggerCheck answers whatever the platform reports about a connected debugger.
        assertEquals(String.valueOf(android.os.Debug.isDebuggerConnected()), exec("DebuggerCheck", "[]"));
        assertEquals("true", exec("notifyCapabilities", "[[\"gps\"]]"));
        assertEquals("true", exec("reregisterPush", "[]"));
        // ForceClose ends the process with status 0, which Host.exitStatusOf captures.
        assertEquals(Integer.valueOf(0), Host.exitStatusOf(() -> exec("ForceClose", "[]")));
    }
}
