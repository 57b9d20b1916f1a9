package com.melleno.selene;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import corestub.Host;
import corestub.NativeCore;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the app started as the host starts it, and the core's calls into it.
 */
final class AppRun {

    private AppRun() {
    }

    /** Forgets what earlier tests handed to the core. */
    static void clearNativeCore() {
        NativeCore.calls.clear();
        NativeCore.logs.clear();
    }

    /** The host's part for DefaultActivity: its async tasks run at once, AppPausedService binds. */
    static void hostDefaultActivity() {
        // Async tasks run synchronously on the calling thread, so their results exist as soon as
        // the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Host.bindable(AppPausedService.class);
    }

    /** A clean start: the core's calls forgotten, DefaultActivity hosted and created behind the root gate. */
    static DefaultActivity startBehindGate() {
        clearNativeCore();
        hostDefaultActivity();
        return createBehindGate();
    }

    /** Creates DefaultActivity, once hosted, and goes on behind the root gate: the application is created. */
    static DefaultActivity createBehindGate() {
        DefaultActivity activity = Robolectric.buildActivity(DefaultActivity.class).setup().get();
        // The root gate holds this step back, so the test calls it directly.
        activity.createApplication();
        // Runs what setup and createApplication posted to the main looper.
        idle();
        return activity;
    }

    /**
     * Creates the service as Android does; the root gate stops it in onCreate, so the test goes
     * on behind the gate as the service's worker thread does: bootstrap, then the service start.
     */
    static ServiceController<BackgroundService> startServiceBehindGate(Intent intent) {
        ServiceController<BackgroundService> controller = Robolectric.buildService(BackgroundService.class, intent).create();
        // If the gate stops stopping the service in onCreate, the test fails here rather than
        // later.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Bootstrap must come before the service start, matching the worker thread's order.
        CogAndroidHelper.bootStrap(true);
        controller.get().startBackgroundService();
        return controller;
    }

    /** Gives the helper the application and registers the platform methods; answers the application. */
    static Application initPlatformMethods() {
        Application app = RuntimeEnvironment.getApplication();
        CogAndroidHelper.setApplicationContext(app);
        CogAndroidHelper.initPlatformMethodRegistry();
        return app;
    }

    /** A platform method called by name with its arguments, as the helper calls it. */
    static Object call(String name, Object... args) throws Exception {
        // The arguments become the JSON array in the order given.
        return CogAndroidHelper.callPlatformMethod(name, new JSONArray(Arrays.asList(args)));
    }

    /** A platform method called by name, as the core calls it; answers its JSON result. */
    static String exec(String target, String params) {
        // Answers the result as JSON text, so true comes back as "true".
        return new DispatchInterface().exec(0, target, params, "");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 10 s for work done on the app's own threads. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 200 checks 50 ms apart make 10 s. The final assert fails the test if the work never
        // finished.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }
}
