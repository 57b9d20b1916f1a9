package com.melleno.selene;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.melleno.selene.annotations.CogFunc;
import com.melleno.selene.gen.CogFuncRegister;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Hub between the Java host and the native core: it holds the application context, the Cordova
 * activity and its web view, the registry of platform methods that the core calls by name, and
 * the calls into the core (runNativeFunc, bootStrap).
 */
public class CogAndroidHelper {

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
        if (!s_initialised) {
            System.loadLibrary("bootstrap");
            s_initialised = true;
        }
    }

    public static void setApplicationContext(Context context) {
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
        return utc ? now : now + java.util.TimeZone.getDefault().getOffset(now);
    }

    /**
     * Clears the platform-method registry and fills it from CogFuncRegister.
     */
    public static void initPlatformMethodRegistry() {
        s_platformMethods.clear();
        CogFuncRegister.registerCogFuncs();
    }

    /**
     * Registers a public static method of cls that takes a JSONArray, under its name. The flags
     * give the context the method runs in (1 any, 3 the app, 5 the background service).
     */
    public static void registerPlatformMethod(Class<?> cls, String name, String params, int flags) {
        try {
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
            return method.invoke(null, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /**
     * Loads the core, registers the platform methods and runs the core's bootstrap.
     */
    public static void bootStrap(boolean fromService) {
        init();
        initPlatformMethodRegistry();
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
            return new JSONTokener(result).nextValue();
        } catch (Exception e) {
            return result;
        }
    }

    public static String errorString(String message) {
        return "{\"err\":" + JSONObject.quote(message) + "}";
    }

    public static boolean isErrorString(String value) {
        return value != null && value.startsWith("{\"err\":");
    }

    /**
     * Asks the core to translate token; the fallback is used when it has no translation.
     */
    public static String translateString(String token, String fallback) {
        Object text = runNativeFunc("TranslateString", new JSONArray().put(token));
        return (text instanceof String && !((String) text).isEmpty() && !isErrorString((String) text)) ? (String) text : fallback;
    }

    /**
     * Runs script in the web view, on the UI thread.
     */
    public static void performEval(final String js) {
        if (s_cordovaInstance == null || s_webView == null)
            return;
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
            s_busyOverlay.setVisibility(View.GONE);
            ((ViewGroup) s_webView.getView().getParent()).addView(s_busyOverlay);
        }
    }

    /**
     * Unpacks the named asset package into the app's files and loads its start page. Returns ""
     * when the page is loading, else the error.
     */
    public static String installAndRunDefaultPackage(String packageName) {
        File dir = new File(s_context.getFilesDir(), "packages/" + packageName.replace(".zip", ""));
        try (ZipInputStream zip = new ZipInputStream(s_context.getAssets().open(packageName))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    for (int n; (n = zip.read(buffer)) > 0; )
                        out.write(buffer, 0, n);
                }
            }
        } catch (Exception e) {
            return "Failed to install " + packageName + ": " + e.getMessage();
        }
        File page = new File(dir, "index.html");
        if (!page.exists())
            return "No index.html in " + packageName;
        s_cordovaInstance.loadUrl("file://" + page.getAbsolutePath());
        return "";
    }

    public static void registerBroadcastReceivers() {
        if (s_timingChecksReceiver == null && s_context != null) {
            s_timingChecksReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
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
            powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Selene:TimingChecks").acquire(wakeMs);
        }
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
            ComponentName started = context.startService(new Intent(context, BackgroundService.class));
            if (started == null)
                return false;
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
            case android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE: return "TRIM_MEMORY_COMPLETE";
            case android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE: return "TRIM_MEMORY_MODERATE";
            case android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND: return "TRIM_MEMORY_BACKGROUND";
            case android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN: return "TRIM_MEMORY_UI_HIDDEN";
            case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL: return "TRIM_MEMORY_RUNNING_CRITICAL";
            case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW: return "TRIM_MEMORY_RUNNING_LOW";
            case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE: return "TRIM_MEMORY_RUNNING_MODERATE";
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
            s_context.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on == 1));
        } catch (Exception e) {
            CLogger.Log(CLogger.LOG_WARNING, MODULE, "setAirPlaneMode - " + e.getMessage());
        }
    }

    @CogFunc
    public static boolean AppInstalled(JSONArray args) {
        try {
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
            if (info.requestedPermissions != null)
                for (String requested : info.requestedPermissions)
                    if (requested.equals(permission))
                        return true;
        } catch (Exception e) {
            CLogger.Log(CLogger.LOG_WARNING, MODULE, "permissionPresentInManifest - " + e.getMessage());
        }
        return false;
    }

    private static native void nativeBootStrap(boolean fromService, String filesDir);

    private static native String nativeRunFunc(String funcName, String args, int opts);
}
