package com.melleno.selene;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.webkit.WebViewCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.melleno.selene.annotations.CogFunc;
import com.melleno.selene.controls.BaseView;
import com.melleno.selene.controls.CameraPreview;
import com.melleno.selene.controls.MessageBox;
import com.melleno.selene.controls.RestartRadioDialog;
import com.melleno.selene.controls.SignatureCapture;
import com.melleno.selene.controls.googleMapSDK.MapSDKView;
import com.melleno.selene.controls.scanner.CameraXScanner;
import com.melleno.selene.gen.CogFuncRegister;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Hub between the Java host and the native core: it holds the application context, the Cordova
 * activity and its web view, the registry of platform methods that the core calls by name, and
 * the calls into the core (runNativeFunc, bootStrap).
 */
public class CogAndroidHelper {

    /**
     * This is the module id given to CLogger with every log line of this class.
     */
    private static final int MODULE = 100034;

    // options passed with a native call: the default dispatcher and no accurate number handling.
    public static final int JSON_OPT_DISPATCHER_DEFAULT = 1;
    public static final int JSON_OPT_NO_ACCURATE_NUM = 2;

    // broadcast sent to the application to run its timing checks.
    private static final String ACTION_TIMING_CHECKS = "com.melleno.selene.TIMING_CHECKS";

    /**
     * The kind of context that set a wake alarm or asks for work.
     */
    public enum ContextType {
        UNKNOWN,
        APPLICATION,
        BACKGROUNDSVC
    }

    /**
     * Why the background service is being started.
     */
    public enum ServiceStartType {
        WAKEALARM
    }

    private static boolean s_initialised = false;
    private static Context s_context = null;
    private static DefaultActivity s_cordovaInstance = null;
    private static CordovaWebView s_webView = null;
    private static BusyOverlay s_busyOverlay = null;
    private static boolean s_startedOnBoot = false;
    private static BroadcastReceiver s_timingChecksReceiver = null;

    // the platform methods by name, as registered by CogFuncRegister.
    private static final Map<String, Method> s_platformMethods = new ConcurrentHashMap<>();

    /**
     * Loads the native core once; called before every log line so that logging works early.
     */
    public static synchronized void init() {
        // Synchronized so that the check and the set happen together across threads.
        if (!s_initialised) {
            System.loadLibrary("bootstrap");
            s_initialised = true;
        }
    }

    public static void setApplicationContext(Context context) {
        // Storing the application context keeps no activity or receiver context alive through this
        // static.
        s_context = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return s_context;
    }

    /**
     * Also keeps the activity's application context, for calls that come before any other.
     */
    public static void setCordovaInstance(DefaultActivity activity) {
        s_cordovaInstance = activity;
        setApplicationContext(activity);
    }

    public static DefaultActivity getCordovaInstance() {
        return s_cordovaInstance;
    }

    public static void setWebView(CordovaWebView webView) {
        s_webView = webView;
    }

    /**
     * The core sets the web view's proxy from its own network settings.
     */
    public static void setWebViewProxy(CordovaWebView webView) {
        runNativeFunc("SetWebViewProxy", new JSONArray());
    }

    /**
     * shouldInterceptRequest with a WebResourceRequest exists from API 21 on.
     */
    public static boolean canUseShouldInterceptUrl() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    }

    public static int getPID() {
        return android.os.Process.myPid();
    }

    /**
     * The time in milliseconds, in UTC or in the device's local time.
     */
    public static double getCogTimeMilliseconds(boolean utc) {
        long now = System.currentTimeMillis();
        // The local value is shifted by the zone offset at now, including daylight saving. In
        // UTC+2, now 1,000,000 gives 1,000,000 + 7,200,000 = 8,200,000.
        return utc ? now : now + TimeZone.getDefault().getOffset(now);
    }

    /**
     * Clears the platform-method registry and fills it from CogFuncRegister.
     */
    public static void initPlatformMethodRegistry() {
        // Cleared first so that names left out of a new registration do not stay callable.
        s_platformMethods.clear();
        CogFuncRegister.registerCogFuncs();
    }

    /**
     * Registers a public static method of cls that takes a JSONArray, under its name. The flags
     * give the context the method runs in (1 any, 3 the app, 5 the background service).
     */
    public static void registerPlatformMethod(Class<?> cls, String name, String params, int flags) {
        try {
            // The lookup matches only a public method taking exactly one JSONArray. A missing one
            // is logged, not thrown. A later registration under the same name replaces the earlier
            // one.
            s_platformMethods.put(name, cls.getMethod(name, JSONArray.class));
        } catch (NoSuchMethodException e) {
            CLogger.Log(CLogger.LOG_CRIT, MODULE, "registerPlatformMethod - no method " + cls.getName() + "." + name + "(JSONArray)");
        }
    }

    /**
     * Runs the platform method registered under name with the given arguments and returns its
     * result; throws when there is no such method or the method fails.
     */
    public static Object callPlatformMethod(String name, JSONArray args) throws Exception {
        Method method = s_platformMethods.get(name);
        if (method == null)
            throw new NoSuchMethodException("No platform method registered as " + name);
        try {
            // The receiver is null, so a registered method must be static. An instance method
            // fails here at call time, not when it is registered.
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            // Unwrapped so that the caller sees the method's own exception. A cause that is an
            // Error is wrapped in a plain Exception.
            if (e.getCause() instanceof Exception)
                throw (Exception) e.getCause();
            throw new Exception(e.getCause());
        }
    }

    /**
     * Loads the core, registers the platform methods and runs the core's bootstrap.
     */
    public static void bootStrap(boolean fromService) {
        init();
        initPlatformMethodRegistry();
        // Order matters: the library must be loaded before any native call, and the registry
        // filled before the core starts calling platform methods. s_context must be set before
        // this.
        nativeBootStrap(fromService, s_context.getFilesDir().getAbsolutePath());
    }

    public static Object runNativeFunc(String funcName, JSONArray args) {
        return runNativeFuncWithOpts(funcName, args, JSON_OPT_DISPATCHER_DEFAULT);
    }

    /**
     * Runs a function of the core; its JSON result comes back as a JSONObject, JSONArray,
     * String, Number or Boolean, or null when it returns nothing.
     */
    public static Object runNativeFuncWithOpts(String funcName, JSONArray args, int opts) {
        String result = nativeRunFunc(funcName, args.toString(), opts);
        if (result == null || result.isEmpty())
            return null;
        try {
            // Only the first JSON value is read. The text null gives JSONObject.NULL, not null.
            return new JSONTokener(result).nextValue();
        } catch (Exception e) {
            // Text that does not parse comes back unchanged, as a String.
            return result;
        }
    }

    public static String errorString(String message) {
        // quote escapes the message. errorString("bad") gives {"err":"bad"}.
        return "{\"err\":" + JSONObject.quote(message) + "}";
    }

    public static boolean isErrorString(String value) {
        // This matches only the exact prefix errorString writes, with no whitespace.
        return value != null && value.startsWith("{\"err\":");
    }

    /**
     * Asks the core to translate token; the fallback is used when it has no translation.
     */
    public static String translateString(String token, String fallback) {
        Object text = runNativeFunc("TranslateString", new JSONArray().put(token));
        // Numbers, objects and error strings also fall back.
        return (text instanceof String && !((String) text).isEmpty() && !isErrorString((String) text)) ? (String) text : fallback;
    }

    /**
     * Runs script in the web view, on the UI thread.
     */
    public static void performEval(final String js) {
        if (s_cordovaInstance == null || s_webView == null)
            return;
        // Web view calls are made on the UI thread. Before the activity and web view are set, the
        // script is dropped silently.
        s_cordovaInstance.runOnUiThread(new Runnable() {
            public void run() {
                s_webView.getEngine().evaluateJavascript(js, null);
            }
        });
    }

    /**
     * Calls the named script function with one string argument; an empty name calls nothing.
     */
    public static void runJSCallback(String callback, String value) {
        if (callback != null && !callback.isEmpty())
            performEval(callback + "(" + JSONObject.quote(value) + ");");
    }

    /**
     * Adds the busy overlay, hidden, over the web view.
     */
    public static void initialiseBusyOverlay() {
        if (s_busyOverlay == null && s_webView != null) {
            s_busyOverlay = new BusyOverlay(s_cordovaInstance);
            // It starts hidden so that it covers nothing, and it is added to the web view's parent
            // so that it lies over the web view.
            s_busyOverlay.setVisibility(View.GONE);
            ((ViewGroup) s_webView.getView().getParent()).addView(s_busyOverlay);
        }
    }

    /**
     * Unpacks the named asset package into the app's files and loads its start page. Returns ""
     * when the page is loading, else the error.
     */
    public static String installAndRunDefaultPackage(String packageName) {
        // "app.zip" installs to packages/app.
        File dir = new File(s_context.getFilesDir(), "packages/" + packageName.replace(".zip", ""));
        // Existing files are overwritten. Files left from an earlier install that are not in the
        // zip stay in place.
        try (ZipInputStream zip = new ZipInputStream(s_context.getAssets().open(packageName))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // The zip may hold no directory entries, so each file's parent is created here.
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    copy(zip, out);
                }
            }
        } catch (Exception e) {
            return "Failed to install " + packageName + ": " + e.getMessage();
        }
        File page = new File(dir, "index.html");
        if (!page.exists())
            return "No index.html in " + packageName;
        s_cordovaInstance.loadUrl("file://" + page.getAbsolutePath());
        // An empty string means success, and callers tell the outcome by that alone.
        return "";
    }

    public static void registerBroadcastReceivers() {
        // Registered once, and only after a context has been set.
        if (s_timingChecksReceiver == null && s_context != null) {
            s_timingChecksReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Delivered on the main thread of the registering process, so the core call
                    // runs there.
                    runNativeFunc("TimingChecks", new JSONArray().put(intent.getStringExtra("reason")));
                }
            };
            s_context.registerReceiver(s_timingChecksReceiver, new IntentFilter(ACTION_TIMING_CHECKS));
        }
    }

    public static void deRegisterBroadcastReceivers() {
        if (s_timingChecksReceiver != null) {
            s_context.unregisterReceiver(s_timingChecksReceiver);
            s_timingChecksReceiver = null;
        }
    }

    /**
     * Asks the running application to do its timing checks, optionally keeping the device awake
     * for wakeMs while it does.
     */
    public static void signalTimingChecksFromAnyContext(boolean wake, String reason, int wakeMs) {
        Context context = s_context;
        if (context == null)
            return;
        if (wake) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // This lock is never released here. It ends only when wakeMs runs out, so the device
            // stays awake for the whole wakeMs even when the checks finish sooner.
            powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Selene:TimingChecks").acquire(wakeMs);
        }
        // setPackage keeps the broadcast inside this app. It reaches whichever of the app's
        // processes registered the receiver.
        context.sendBroadcast(new Intent(ACTION_TIMING_CHECKS).setPackage(context.getPackageName()).putExtra("reason", reason));
    }

    /**
     * Starts the background service if it is not running, and asks it for its checks. Returns
     * false when the service could not be started.
     */
    public static boolean svcStartReqChecksFromAnyContext(ServiceStartType startType, String contextName) {
        Context context = s_context;
        if (context == null)
            return false;
        try {
            // an alarm wakes the app in the background, where from Android O on only a foreground
            // service may be started, as BootReceiver starts it. It is the app's own start, not a
            // restart by the system.
            Intent service = new Intent(context, BackgroundService.class).putExtra(BackgroundService.STARTED_BY_APP, true);
            // A null result means no such service was found. From Android O, a service started
            // this way must call startForeground shortly, or the system stops the app.
            ComponentName started = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? context.startForegroundService(service) : context.startService(service);
            if (started == null)
                return false;
            // Sent right after the start request, so the service may not be running yet when the
            // core handles it.
            runNativeFunc("ServiceChecks", new JSONArray().put(startType.name()).put(contextName));
            return true;
        } catch (Exception e) {
            CLogger.Log(CLogger.LOG_CRIT, MODULE, "svcStartReqChecksFromAnyContext - " + e.getMessage());
            return false;
        }
    }

    public static void setStartedOnBoot(boolean startedOnBoot) {
        s_startedOnBoot = startedOnBoot;
    }

    /**
     * Tells the core that the service was restarted by the system.
     */
    public static void sendRestartMessage() {
        runNativeFunc("CogParamNotify", new JSONArray().put("SYS").put("SERVICE_RESTARTED").put(true));
    }

    public static void setDevicePushId(String pushId, boolean isKandy) {
        runNativeFunc("SetDevicePushId", new JSONArray().put(pushId).put(isKandy));
    }

    public static void fcmPushReceived(String data) {
        runNativeFunc("PushMessageReceived", new JSONArray().put(data));
    }

    public static boolean isGooglePlayServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(s_context) == ConnectionResult.SUCCESS;
    }

    public static void triggerTrimMemory() {
        runNativeFunc("TrimMemory", new JSONArray());
    }

    public static String levelToString(int level) {
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE: return "TRIM_MEMORY_COMPLETE";
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE: return "TRIM_MEMORY_MODERATE";
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND: return "TRIM_MEMORY_BACKGROUND";
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN: return "TRIM_MEMORY_UI_HIDDEN";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL: return "TRIM_MEMORY_RUNNING_CRITICAL";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW: return "TRIM_MEMORY_RUNNING_LOW";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE: return "TRIM_MEMORY_RUNNING_MODERATE";
            default: return "UNKNOWN(" + level + ")";
        }
    }

    public static void setAirPlaneModeOn() {
        setAirPlaneMode(1);
    }

    public static void setAirPlaneModeOff() {
        setAirPlaneMode(0);
    }

    /**
     * Needs the system's WRITE_SECURE_SETTINGS; without it the change is refused and logged.
     */
    private static void setAirPlaneMode(int on) {
        try {
            ContentResolver resolver = s_context.getContentResolver();
            Settings.Global.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, on);
            // The broadcast goes out after the setting is written, so receivers read the new
            // state.
            s_context.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on == 1));
        } catch (Exception e) {
            CLogger.Log(CLogger.LOG_WARNING, MODULE, "setAirPlaneMode - " + e.getMessage());
        }
    }

    @CogFunc(args = "appName")
    public static boolean AppInstalled(JSONArray args) {
        try {
            // Flags 0 only checks that the package exists. A package this app is not allowed to
            // see also reads as absent.
            s_context.getPackageManager().getPackageInfo(args.getString(0), 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @CogFunc(affinity = CogFunc.Affinity.SVC)
    public static boolean permissionPresentInManifest(JSONArray args) {
        try {
            PackageInfo info = s_context.getPackageManager().getPackageInfo(s_context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String permission = args.getString(0);
            // requestedPermissions is null when the manifest asks for none.
            if (info.requestedPermissions != null)
                for (String requested : info.requestedPermissions)
                    if (requested.equals(permission))
                        return true;
        } catch (Exception e) {
            CLogger.Log(CLogger.LOG_WARNING, MODULE, "permissionPresentInManifest - " + e.getMessage());
        }
        return false;
    }

    // the Good MDM agent's package, looked for by IsGoodMDMInstalled.
    private static final String GOOD_MDM_PACKAGE = "com.good.android.gfe";

    private static final String GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps";

    // blocks of memory held on purpose by MemoryCreatePlatformLeakById, by id.
    private static final Map<Integer, byte[][]> s_memoryLeaks = new ConcurrentHashMap<>();

    /**
     * Starts the background service as onResume does; the core's start is location 3. Returns
     * false when it could not be started.
     */
    @CogFunc(affinity = CogFunc.Affinity.APP)
    public static boolean startService(JSONArray args) {
        Intent intent = new Intent(s_context, BackgroundService.class);
        intent.putExtra(BackgroundService.STARTED_BY_APP, true);
        intent.putExtra(BackgroundService.STARTED_AT_LOC, 3);
        // Unlike svcStartReqChecksFromAnyContext, this uses startService and catches nothing, so a
        // start the system refuses throws to the caller.
        return s_context.startService(intent) != null;
    }

    /**
     * Whether the system lists the background service as running (it runs in its own process).
     */
    @CogFunc(affinity = CogFunc.Affinity.APP)
    public static boolean isServiceRunning(JSONArray args) {
        ActivityManager manager = (ActivityManager) s_context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matched by class name only. From Android O this list holds only the caller's own
        // services, which is enough here.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE))
            if (BackgroundService.class.getName().equals(info.service.getClassName()))
                return true;
        return false;
    }

    /**
     * Brings DefaultActivity to the front, from any context; param is only logged.
     */
    @CogFunc(args = "param")
    public static boolean bringAppToForeground(JSONArray args) {
        CLogger.Log(CLogger.LOG_INFO, MODULE, "bringAppToForeground - " + args.optString(0));
        // NEW_TASK is needed because s_context is an application context, not an activity.
        // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
        s_context.startActivity(new Intent(s_context, DefaultActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        return true;
    }

    /**
     * The system web view's version name, "" when there is none.
     */
    @CogFunc(affinity = CogFunc.Affinity.APP)
    public static String getWebViewVersion(JSONArray args) {
        PackageInfo info = WebViewCompat.getCurrentWebViewPackage(s_context);
        return info == null ? "" : info.versionName;
    }

    @CogFunc
    public static boolean WasStartedOnBoot(JSONArray args) {
        return s_startedOnBoot;
    }

    /**
     * Switches debugging of the web contents on or off; returns the new setting.
     */
    @CogFunc(affinity = CogFunc.Affinity.APP, args = "enabled")
    public static boolean enableRemoteDebugging(JSONArray args) {
        final boolean enabled = args.optBoolean(0);
        // The setting applies to every web view in the process and takes effect later on the UI
        // thread. The return value is what was asked for, not a value read back.
        s_cordovaInstance.runOnUiThread(() -> WebView.setWebContentsDebuggingEnabled(enabled));
        return enabled;
    }

    /**
     * Loads url in the Cordova view. Returns false without a url.
     */
    @CogFunc(affinity = CogFunc.Affinity.APP, args = "url")
    public static boolean setWebViewUrl(JSONArray args) {
        final String url = args.optString(0);
        if (url.isEmpty())
            return false;
        // optString gives "" for a missing argument, so one check covers missing and empty.
        s_cordovaInstance.runOnUiThread(() -> s_cordovaInstance.loadUrl(url));
        return true;
    }

    @CogFunc
    public static int getBuildSDKVersion(JSONArray args) {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The Wi-Fi MAC address; from API 23 on Android answers 02:00:00:00:00:00.
     */
    @CogFunc
    public static String getMacAddress(JSONArray args) {
        WifiManager wifi = (WifiManager) s_context.getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo().getMacAddress();
    }

    @CogFunc
    public static boolean IsGoodMDMInstalled(JSONArray args) {
        return AppInstalled(new JSONArray().put(GOOD_MDM_PACKAGE));
    }

    /**
     * Launches the CoPilot app installed under the package appName. Returns false when it is not
     * installed.
     */
    @CogFunc(args = "appName")
    public static boolean LaunchCoPilotIntent(JSONArray args) {
        Intent intent = s_context.getPackageManager().getLaunchIntentForPackage(args.optString(0));
        if (intent == null)
            return false;
        // NEW_TASK is needed because the start comes from the application context.
        s_context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    /**
     * Opens Google Maps on config, a maps URI ("google.navigation:q=...", "geo:..."). Returns
     * false when Maps cannot open it.
     */
    @CogFunc(args = "config")
    public static boolean LaunchGoogleMapsIntent(JSONArray args) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(args.optString(0))).setPackage(GOOGLE_MAPS_PACKAGE);
        // resolveActivity is null when Maps is not installed or cannot handle the URI.
        if (intent.resolveActivity(s_context.getPackageManager()) == null)
            return false;
        s_context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    /**
     * Holds num blocks of size bytes under the id index (type is only logged), replacing what
     * the id held.
     */
    @CogFunc(args = "index, type, size, num")
    public static boolean MemoryCreatePlatformLeakById(JSONArray args) throws JSONException {
        int index = args.getInt(0);
        int size = args.getInt(2);
        int num = args.getInt(3);
        CLogger.Log(CLogger.LOG_INFO, MODULE, "MemoryCreatePlatformLeakById - holding " + num + " x " + size + " bytes of " + args.optString(1) + " as " + index);
        // This allocates num times size bytes, for example 10 x 1048576 is 10 MiB. A negative
        // count throws, and a size too large raises OutOfMemoryError, which is not caught. The
        // earlier block under the same id is dropped.
        s_memoryLeaks.put(index, new byte[num][size]);
        return true;
    }

    /**
     * Frees what the id holds; false when it held nothing.
     */
    @CogFunc(args = "id")
    public static boolean MemoryRemovePlatformLeakById(JSONArray args) throws JSONException {
        // Missing or non-integer ids throw JSONException before anything is removed.
        return s_memoryLeaks.remove(args.getInt(0)) != null;
    }

    /**
     * The device time zone's offset from UTC now, in milliseconds, as getCogTimeMilliseconds
     * adds it.
     */
    @CogFunc
    public static int getPlatformTimeZoneOffset(JSONArray args) {
        // An offset in milliseconds for now, daylight saving included. UTC-5 gives -18,000,000.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    @CogFunc(affinity = CogFunc.Affinity.APP)
    public static boolean CloseApplication(JSONArray args) {
        // This finishes only the activity. The process and the service keep running.
        s_cordovaInstance.runOnUiThread(s_cordovaInstance::finish);
        return true;
    }

    /**
     * Runs the platform method funcName with the array args (none when missing).
     */
    @CogFunc(args = "funcName, args")
    public static Object PlatformTestFunc(JSONArray args) throws Exception {
        JSONArray funcArgs = args.optJSONArray(1);
        // optJSONArray gives null when the second argument is missing or is not an array.
        // Exceptions from the called method pass through.
        return callPlatformMethod(args.getString(0), funcArgs == null ? new JSONArray() : funcArgs);
    }

    /**
     * Copies the image file at source into the device's gallery; returns its gallery URI.
     */
    @CogFunc(args = "source")
    public static String PlatformCopyPictureToDeviceGallery(JSONArray args) throws IOException {
        File source = new File(args.optString(0));
        ContentResolver resolver = s_context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, source.getName());
        // This is null when the extension is not recognised.
        values.put(MediaStore.Images.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(source.getName()));
        try (InputStream in = new FileInputStream(source)) {
            // The gallery row is inserted only after the source opened, so a missing file throws
            // before anything is added to the gallery.
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = resolver.openOutputStream(uri)) {
                copy(in, out);
            }
            return uri.toString();
        }
    }

    /**
     * Lets the web view navigate to url (a Cordova allow-list pattern) for the app appName.
     * Returns false without a url.
     */
    @CogFunc(affinity = CogFunc.Affinity.APP, args = "appName,url")
    public static boolean SetWhiteList(JSONArray args) {
        String url = args.optString(1);
        if (url.isEmpty())
            return false;
        CLogger.Log(CLogger.LOG_INFO, MODULE, "SetWhiteList - " + args.optString(0) + " may navigate to " + url);
        // Entries are only added here, never removed. appName is only logged.
        AllowSelene.s_navigations.addAllowListEntry(url, false);
        return true;
    }

    /**
     * Lets the web view's page make requests to url (a Cordova allow-list pattern). Returns false
     * without a url.
     */
    @CogFunc(affinity = CogFunc.Affinity.APP, args = "url")
    public static boolean AddWhiteListAccess(JSONArray args) {
        String url = args.optString(0);
        if (url.isEmpty())
            return false;
        AllowSelene.s_requests.addAllowListEntry(url, false);
        return true;
    }

    /**
     * Opens url in the browser for the user to sign in. Returns false without a url.
     */
    @CogFunc(affinity = CogFunc.Affinity.APP, args = "url")
    public static boolean PlatformLaunchMFA(JSONArray args) {
        String url = args.optString(0);
        if (url.isEmpty())
            return false;
        // No NEW_TASK is needed, because this starts from the activity.
        s_cordovaInstance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }

    /**
     * The app's log as logcat gives it.
     */
    @CogFunc
    public static String retrieveADBLogs(JSONArray args) throws IOException {
        // The -d option dumps the buffer and exits, so reading stops at its end. Only standard
        // output is read.
        Process logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-d"});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(logcat.getInputStream(), out);
        return out.toString();
    }

    /**
     * Sets the activity's requested orientation, an ActivityInfo.SCREEN_ORIENTATION_ value.
     */
    @CogFunc(affinity = CogFunc.Affinity.APP, args = "orientation")
    public static boolean SetScreenRotationMode(JSONArray args) throws JSONException {
        final int orientation = args.getInt(0);
        s_cordovaInstance.runOnUiThread(() -> s_cordovaInstance.setRequestedOrientation(orientation));
        return true;
    }

    /**
     * Shrinks the web view from the bottom so that percent of the screen is left to native
     * content; 0 gives it the whole screen again.
     */
    @CogFunc(affinity = CogFunc.Affinity.APP, args = "percent")
    public static boolean ReserveScreenSpace(JSONArray args) throws JSONException {
        final int percent = args.getInt(0);
        s_cordovaInstance.runOnUiThread(() -> {
            View view = s_webView.getView();
            int height = ((View) view.getParent()).getHeight();
            // Parent height 2000 with percent 25 gives 2000 * 75 / 100 = 1500. Multiplying first
            // keeps integer precision. A parent not yet laid out has height 0, which gives 0.
            view.getLayoutParams().height = percent == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : height * (100 - percent) / 100;
            view.requestLayout();
        });
        return true;
    }

    /**
     * Hands the downloaded app package to the system's installer. Returns false without a
     * location.
     */
    @CogFunc(affinity = CogFunc.Affinity.APP, args = "downloadLocation")
    public static boolean installPlatformVersion(JSONArray args) {
        String location = args.optString(0);
        if (location.isEmpty())
            return false;
        // The authority must match the FileProvider the manifest declares, and the file must lie
        // in a path it shares. Otherwise getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(s_context, s_context.getPackageName() + ".fileprovider", new File(location));
        // The read grant lets the installer open the content URI.
        s_cordovaInstance.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        return true;
    }

    @CogFunc(affinity = CogFunc.Affinity.APP)
    public static boolean showDisableToast(JSONArray args) {
        // A Toast has to be made on a thread with a Looper, so it runs on the UI thread.
        s_cordovaInstance.runOnUiThread(() -> Toast.makeText(s_cordovaInstance, R.string.disabled_device, Toast.LENGTH_LONG).show());
        return true;
    }

    /**
     * Whether the app's own process has its UI in front (the service runs in another process).
     */
    @CogFunc(affinity = CogFunc.Affinity.SVC)
    public static boolean isForegroundAppRunning(JSONArray args) {
        ActivityManager manager = (ActivityManager) s_context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null)
            for (ActivityManager.RunningAppProcessInfo process : processes)
                if (process.processName.equals(s_context.getPackageName()) && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    return true;
        return false;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // The loop stops at the end of the stream. The streams are left open, and the caller
        // closes them.
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
    }

    /**
     * Lays the control named by its simple class name over the web view, with its config and the
     * id its result is reported under. Args: name, config, id. Runs on the UI thread and returns
     * whether the control is showing (false lets the caller fall back to the platform).
     */
    @CogFunc(affinity = CogFunc.Affinity.APP)
    public static boolean createNativeControl(JSONArray args) throws Exception {
        // Only these controls can be created. The core names them by simple class name, so
        // renaming a class changes the name the core must send.
        Class<?>[] controls = {MessageBox.class, RestartRadioDialog.class, SignatureCapture.class, CameraPreview.class,
                CameraXScanner.class, MapSDKView.class};
        String name = args.getString(0);
        final JSONObject config = args.getJSONObject(1);
        final String id = args.getString(2);
        for (final Class<?> control : controls)
            if (control.getSimpleName().equals(name)) {
                // get blocks the calling thread until the UI thread has built the control. On the
                // UI thread itself, runOnUiThread runs the task at once, so get does not wait. A
                // failure inside the task comes out as an ExecutionException.
                FutureTask<Boolean> task = new FutureTask<>(() ->
                        s_cordovaInstance.instantiateNativeControl(control.asSubclass(BaseView.class), config, id));
                s_cordovaInstance.runOnUiThread(task);
                return task.get();
            }
        // An unknown name throws instead of returning false.
        throw new ClassNotFoundException("No native control " + name);
    }

    /**
     * Finds the installed plugins again and hands them to the core; false when none was found.
     */
    @CogFunc
    public static boolean PluginUpdatePlatform(JSONArray args) {
        return PluginManager.instance().updateInstalledPlugins();
    }

    @CogFunc(args = "plugin, func")
    public static boolean PluginCanExecPlatform(JSONArray args) throws JSONException {
        return PluginManager.instance().canExecutePlugin(args.getString(0), args.getString(1));
    }

    /**
     * Runs func of the plugin with args (JSON text), connecting to it if needed; returns its
     * result or an error string.
     */
    @CogFunc(args = "plugin, func, args")
    public static String PluginExecPlatform(JSONArray args) throws JSONException {
        return PluginManager.instance().executePlugin(args.getString(0), args.getString(1), args.getString(2));
    }

    /**
     * As PluginExecPlatform, on a plugin attached before; an error string when it is not.
     */
    @CogFunc(args = "plugin, func, args")
    public static String PluginCallAttachedPlatform(JSONArray args) throws JSONException {
        return PluginManager.instance().callPlugin(args.getString(0), args.getString(1), args.getString(2));
    }

    /**
     * Keeps a connection to the plugin open; returns the plugin's name, or an error string.
     */
    @CogFunc(args = "plugin")
    public static String PluginAttachPlatform(JSONArray args) throws JSONException {
        return PluginManager.instance().attachPlugin(args.getString(0));
    }

    @CogFunc(args = "plugin")
    public static void PluginDetachPlatform(JSONArray args) throws JSONException {
        PluginManager.instance().detachPlugin(args.getString(0));
    }

    /**
     * The JNI symbol is built from the package, class and method name, so renaming any of them
     * breaks the link to the library.
     */
    private static native void nativeBootStrap(boolean fromService, String filesDir);

    /**
     * args and the result are JSON text. A null or empty result means no value.
     */
    private static native String nativeRunFunc(String funcName, String args, int opts);
}
