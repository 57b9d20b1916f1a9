/*
 * Starts DefaultActivity under Robolectric after clearing NativeCore and hosting the default
 * activity through AppRun. One test follows start-up: the root gate's toast, then
 * createApplication, which sets up the web view engine, its script interface, the background
 * service, the core bootstrap and the default package page, along with a startup dialog that stays
 * until the page finishes loading. The other test checks that the activity's uncaught-exception
 * handler logs a crash and passes it to the handler that was installed before it.
 */
package com.melleno.selene;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import corestub.NativeCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.melleno.selene.AppRun.clearNativeCore;
import static com.melleno.selene.AppRun.hostDefaultActivity;
import static com.melleno.selene.AppRun.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DefaultActivityTest {

    @Before
    public void setUp() {
        clearNativeCore();
        hostDefaultActivity();
    }

    @Test
    public void startsBehindTheRootGate() {
        // setup alone stops at the gate, which shows a toast with an error code.
        DefaultActivity activity = Robolectric.buildActivity(DefaultActivity.class).setup().get();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Error code"));

        // clearing the logs leaves only what createApplication and the page load log for the check
        // at the end.
        NativeCore.logs.clear();
        activity.createApplication();
        idle();

        WebView webView = (WebView) activity.getAppView().getEngine().getView();
        assertTrue(activity.getAppView().getEngine() instanceof SeleneSystemWebView.SeleneSystemWebViewEngine);
        assertNotNull(shadowOf(webView).getJavascriptInterface("DispatchInterface"));
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
        assertTrue(NativeCore.called("BootStrap", "false"));
        String url = webView.getUrl();
        assertTrue(url, url.endsWith("packages/defaultpackage/index.html"));

        // the latest dialog is the startup one, shown while the page loads.
        Dialog startup = ShadowDialog.getLatestDialog();
        assertTrue(startup.isShowing());
        // the host's part: the page loads.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        idle();
        assertFalse(startup.isShowing());
        // every registered platform method exists, and the start logs no failure.
        for (String line : NativeCore.logs)
            assertFalse(line, line.contains("no method") || line.contains("Exception"));
    }

    @Test
    public void uncaughtExceptionIsLoggedAndHandedOnToThePreviousHandler() throws Exception {
        // the original handler is restored in finally, so later tests keep it.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> ended = new ArrayList<>();
        // the platform's handler, which ends the app.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> ended.add(e));
        try {
            // the activity is built after the recording handler is set, so the recorder is the
            // previous handler that the activity's handler finds.
            Robolectric.buildActivity(DefaultActivity.class).setup();
            IllegalStateException crash = new IllegalStateException("crash");
            Thread worker = new Thread(() -> {
                throw crash;
            });
            worker.start();
            // join returns only after the dying thread has run the uncaught handler, so the checks
            // below see its effects.
            worker.join();
            assertTrue(NativeCore.logs.stream().anyMatch(line -> line.contains("Uncaught exception caught")));
            assertEquals(Collections.singletonList(crash), ended);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
