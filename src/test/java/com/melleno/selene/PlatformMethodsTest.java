/*
 * Tests the platform methods through AppRun.exec, which takes a method name and its arguments as a
 * JSON array text and returns the answer as text. Booleans come back as true or false, strings
 * come back quoted, and failures come back as an object starting with "err". Before each call, the
 * host's side is set up with Robolectric shadows: installed activities and intent filters, running
 * services, the WebView package and content-resolver streams. Each check then looks at both the
 * returned text and the effect on the activity, the application or the WebView. The last test
 * fixes, row by row, how each method answers missing or empty arguments.
 */
package com.melleno.selene;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.TimeZone;

import static com.melleno.selene.AppRun.exec;
import static com.melleno.selene.AppRun.idle;
import static com.melleno.selene.AppRun.startBehindGate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The platform methods as the page's script reaches them: DispatchInterface.exec on the created
 * activity, behind the root gate.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformMethodsTest {

    private Application app;
    private DefaultActivity activity;
    /**
     * The WebView is taken from the app view's engine, so the checks on URL, layout and input
     * connections see the same view the methods change.
     */
    private WebView webView;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = startBehindGate();
        webView = (WebView) activity.getAppView().getEngine().getView();
        // Clearing the started services means that startService's intent is the next one the
        // shadow returns, not one started while the activity came up.
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void answersAboutTheDevice() {
        assertEquals("35", exec("getBuildSDKVersion", "[]"));
        // PlatformTestFunc takes another method's name as its first argument and gives that
        // method's answer, so both lines must agree.
        assertEquals("35", exec("PlatformTestFunc", "[\"getBuildSDKVersion\"]"));
        assertEquals("true", exec("AppInstalled", "[\"com.melleno.selene\"]"));
        assertEquals("false", exec("AppInstalled", "[\"com.example.absent\"]"));
        assertEquals("false", exec("IsGoodMDMInstalled", "[]"));
        assertEquals("true", exec("permissionPresentInManifest", "[\"android.permission.CAMERA\"]"));
        assertEquals("false", exec("permissionPresentInManifest", "[\"android.permission.SEND_SMS\"]"));
        // TimeZone.getOffset gives milliseconds for the default zone at the current instant, so
        // the expected text is a plain number such as 3600000 for one hour ahead.
        assertEquals(String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis())), exec("getPlatformTimeZoneOffset", "[]"));
        assertEquals("\"02:00:00:00:00:00\"", exec("getMacAddress", "[]"));
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionName = "120.0.6099.43";
        // The version is read from the current WebView package, so it is set on the shadow before
        // asking; the answer is quoted because it is a string.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        assertEquals("\"120.0.6099.43\"", exec("getWebViewVersion", "[]"));
        // An unknown name still gets an answer, an error object, rather than an exception out of
        // exec.
        assertTrue(exec("noSuchMethod", "[]").startsWith("{\"err\":"));
    }

    @Test
    public void changesTheScreenAndTheWebView() {
        // The orientation goes in as the ActivityInfo constant's number and must end up as the
        // activity's requested orientation.
        assertEquals("true", exec("SetScreenRotationMode", "[" + ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE + "]"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        assertEquals("true", exec("setWebViewUrl", "[\"https://localhost/other.html\"]"));
        // The URL change is posted, so the looper runs before the WebView's URL is read.
        idle();
        assertEquals("https://localhost/other.html", webView.getUrl());

        int height = ((android.view.View) webView.getParent()).getHeight();
        assertTrue(height > 0);
        exec("ReserveScreenSpace", "[25]");
        // Reserving 25 percent leaves the WebView 75 percent of its parent's height, in integer
        // arithmetic: a parent 1000 high gives 1000 * 75 / 100 = 750.
        assertEquals(height * 75 / 100, webView.getLayoutParams().height);

        // predictive text stays in the named field only.
        assertEquals("true", exec("AddPredictiveField", "[\"notes\"]"));
        assertEquals("true", exec("SetCurrentField", "[\"notes\"]"));
        EditorInfo notes = new EditorInfo();
        notes.inputType = InputType.TYPE_CLASS_TEXT;
        // onCreateInputConnection fills in the EditorInfo, so the check below reads the flags the
        // WebView set for the current field.
        webView.onCreateInputConnection(notes);
        assertEquals(0, notes.inputType & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        exec("SetCurrentField", "[\"pin\"]");
        EditorInfo pin = new EditorInfo();
        pin.inputType = InputType.TYPE_CLASS_TEXT;
        webView.onCreateInputConnection(pin);
        // pin was never added as a predictive field, so suggestions are switched off for it.
        assertNotEquals(0, pin.inputType & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        exec("showDisableToast", "[]");
        // The toast is shown from posted work, so the looper runs before the latest toast is read.
        idle();
        assertEquals(app.getString(R.string.disabled_device), ShadowToast.getTextOfLatestToast());
        exec("CloseApplication", "[]");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startsTheServiceAndHoldsMemory() {
        assertEquals("true", exec("startService", "[]"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
        // startService names BackgroundService and passes 3 under STARTED_AT_LOC; 0 is the
        // default, so a missing extra would fail here.
        assertEquals(3, started.getIntExtra(BackgroundService.STARTED_AT_LOC, 0));

        // the host's part: the system lists the service while it runs.
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // isServiceRunning reads the ActivityManager's list of running services, so the answer
        // follows whatever the shadow lists, first empty, then one entry, then empty again.
        assertEquals("false", exec("isServiceRunning", "[]"));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BackgroundService.class);
        shadowOf(manager).setServices(Collections.singletonList(running));
        assertEquals("true", exec("isServiceRunning", "[]"));
        shadowOf(manager).setServices(Collections.emptyList());
        assertEquals("false", exec("isServiceRunning", "[]"));

        assertEquals("true", exec("MemoryCreatePlatformLeakById", "[7,\"heap\",1048576,4]"));
        assertEquals("true", exec("MemoryRemovePlatformLeakById", "[7]"));
        // The second removal of id 7 answers false because the first one already took it away.
        assertEquals("false", exec("MemoryRemovePlatformLeakById", "[7]"));
    }

    @Test
    public void handsWorkToOtherApps() throws Exception {
        assertEquals("true", exec("bringAppToForeground", "[\"push\"]"));
        // bringAppToForeground starts DefaultActivity again through the application.
        assertEquals(DefaultActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Maps opens the place once the host has it installed.
        assertEquals("false", exec("LaunchGoogleMapsIntent", "[\"geo:0,0?q=Leeds\"]"));
        // A Maps activity with a VIEW, DEFAULT and geo filter lets the intent resolve; before it
        // is registered, the same call above answered false.
        ComponentName mapsActivity = new ComponentName("com.google.android.apps.maps", "Maps");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mapsActivity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mapsActivity, geo);
        assertEquals("true", exec("LaunchGoogleMapsIntent", "[\"geo:0,0?q=Leeds\"]"));
        Intent maps = shadowOf(app).getNextStartedActivity();
        // The intent is pinned to the Maps package, and the geo URI goes through as the data
        // unchanged.
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        assertEquals("geo:0,0?q=Leeds", maps.getDataString());

        assertEquals("true", exec("PlatformLaunchMFA", "[\"https://login.example/mfa\"]"));
        // The MFA link is opened by an activity started from the activity itself, carrying the URL
        // as its data.
        assertEquals("https://login.example/mfa", shadowOf(activity).getNextStartedActivity().getDataString());

        File apk = new File(app.getFilesDir(), "update.apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        // JSONObject.quote turns the path into a JSON string literal, so the argument array stays
        // valid whatever the path holds.
        assertEquals("true", exec("installPlatformVersion", "[" + JSONObject.quote(apk.getPath()) + "]"));
        Intent install = shadowOf(activity).getNextStartedActivity();
        // The APK is offered as a content URI under the app's file provider, not as a file path,
        // with the package-archive MIME type.
        assertEquals("content://com.melleno.selene.fileprovider/files/update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());

        File picture = new File(app.getFilesDir(), "photo.jpg");
        Files.write(picture.toPath(), new byte[]{4, 5, 6});
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // the host's part: the gallery's first new image and where its bytes go.
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), gallery);
        // The answer is the quoted URI of the new gallery entry, and the stream registered for it
        // receives the file's 3 bytes.
        assertEquals(JSONObject.quote(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), exec("PlatformCopyPictureToDeviceGallery", "[" + JSONObject.quote(picture.getPath()) + "]"));
        assertEquals(3, gallery.size());
    }

    @Test
    public void answersHarmlessMistakesAsTheirCodeDoes() {
        // Each row gives a method, its arguments and the expected answer. err means the answer
        // only has to start with an error object; any other value must match exactly. Some methods
        // answer false for bad input and others fail outright, and bringAppToForeground still
        // answers true with no arguments.
        String[][] cases = {
                {"setWebViewUrl", "[]", "false"},
                {"SetWhiteList", "[\"app\"]", "false"},
                {"AddWhiteListAccess", "[\"\"]", "false"},
                {"PlatformLaunchMFA", "[]", "false"},
                {"installPlatformVersion", "[]", "false"},
                {"LaunchCoPilotIntent", "[\"\"]", "false"},
                {"LaunchGoogleMapsIntent", "[]", "false"},
                {"AppInstalled", "[]", "false"},
                {"permissionPresentInManifest", "[]", "false"},
                {"enableRemoteDebugging", "[]", "false"},
                {"bringAppToForeground", "[]", "true"},
                {"AddPredictiveField", "[]", "false"},
                {"SetCurrentField", "[\"\"]", "false"},
                {"SetScreenRotationMode", "[]", "err"},
                {"ReserveScreenSpace", "[\"\"]", "err"},
                {"MemoryCreatePlatformLeakById", "[1]", "err"},
                {"MemoryRemovePlatformLeakById", "[]", "err"},
                {"PlatformTestFunc", "[]", "err"},
                {"PlatformCopyPictureToDeviceGallery", "[]", "err"},
        };
        for (String[] c : cases) {
            String answer = exec(c[0], c[1]);
            // The failure message carries the method name and its answer, so a broken row in the
            // table can be told from the rest.
            if (c[2].equals("err"))
                assertTrue(c[0] + " " + answer, answer.startsWith("{\"err\":"));
            else
                assertEquals(c[0], c[2], answer);
        }
    }
}
