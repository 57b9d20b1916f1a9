package com.melleno.selene;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.multidex.MultiDex;

import com.melleno.selene.controls.BaseView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity hosting the Cordova web view; it also forwards its lifecycle events to a
 * LifecycleRegistry so that it can act as a LifecycleOwner. Startup only runs once both the
 * disabled and rooted checks pass and the permission activity returns RESULT_OK.
 */
public class DefaultActivity extends CordovaActivity implements LifecycleOwner {

    // lock used to serialise adding and removing the native control view.
    private static final Boolean s_viewLock = false;

    private FirebaseAnalytics m_firebaseAnalytics;

    private CogWifiLock wifiLock;

    private MessageOverlay m_MultiWindowOverlay = null;

    //The current ProgressDialog
    private ProgressDialog startupSpinner;

    // connection and messenger used to notify the app paused service.
    private ServiceConnection m_connectionAppPaused = null;
    private Messenger m_appPausedMessenger = null;
    private int m_pendingAppPausedMsg = -1;

    // indicates whether the client device is being enforced to be disabled
    private boolean disabled = false;

    /**
     * Initialize Cordova.
     */
    @Override
    public void init() {

        // This only logs which request path is in use; init behaves the same on both branches.
        if (CogAndroidHelper.canUseShouldInterceptUrl())
            CLogger.Log(CLogger.LOG_INFO, 0, "DefaultActivity::init using shouldInterceptRequest");
        else
            CLogger.Log(CLogger.LOG_INFO, 0, "DefaultActivity::init using web server");

        // The proxy is set after super.init() because getAppView() returns appView, and appView is
        // only assigned by the base init.
        super.init();
        // Load the ciqmobile's standard webview proxy.
        CogAndroidHelper.setWebViewProxy(getAppView());

    }

    /**
     * called when the Activity is started.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        CLogger.Log(CLogger.LOG_INFO, 0, "DefaultActivity::onCreate - pid=" + CogAndroidHelper.getPID());

        // call the superclass implementation.
        super.onCreate(savedInstanceState);

        // If the handler cannot be installed the activity still starts, and uncaught exceptions
        // keep the default behaviour.
        try {
            // setup the unhandled exception handler.
            Thread.setDefaultUncaughtExceptionHandler(new ApplicationUncaughtExceptionHandler());
        } catch (SecurityException e) {
            CLogger.Log(CLogger.LOG_WARNING, 0, "DefaultActivity::onCreate - Failed to set handler for uncaught exception, error: " + e.getMessage());
        }

        // Setup Firebase initializeApp and the FirebaseAnalytics tracking
        FirebaseApp.initializeApp(this);
        m_firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Create the Notification Service Channel.
        Notifications.initForContext(this);

        // check if this device is disabled
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored "disabled" flag defaults to false, so a device with no stored value is
        // allowed to run. onResume reads the same field and skips the service start when it is
        // set.
        disabled = pref.getBoolean("disabled", false);
        // if disabled is true, prevent CiQMobile to run
        // and alert user about it for a while then finish application
        if (disabled) {
            Toast.makeText(this, getString(R.string.disabled_device), Toast.LENGTH_LONG).show();
            // Finishing after 2000 ms gives the long toast time to appear before the activity
            // closes. Returning early leaves wifiLock and the application
            // uncreated, which is why the later callbacks check them for null.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000L);
            return;
        }

        // do not check on device rooted state if it's a emu
        if (!"armeabi-v7a".equals("x86")) {
            // if device is rooted, prevent CiQMobile to run
            // and alert user about it for a while then finish application
            int rootedState = RootDetector.run(this);
            // Any non-zero result from RootDetector counts as rooted, and that code is shown to
            // the user.
            boolean isRooted = rootedState != 0;

            if (isRooted) {
                Toast.makeText(this, getString(R.string.rooted_device) + " Error code : " + rootedState, Toast.LENGTH_LONG).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 2000L);
                return;
            }
        }

        // when we get to here the device is enabled and not rooted, allow it to run
        Log.i("FBM", "MainActivity Started");

        CogAndroidHelper.setApplicationContext(getApplicationContext());

        // If the savedInstanceState is not null we are being restored from a saved instance
        if (savedInstanceState != null) {
            // The pid is only compared in the log. Nothing else is restored from the saved state.
            double currentPid = CogAndroidHelper.getPID();
            double oldPid = savedInstanceState.getDouble("mypid", 0.0);
            CLogger.Log(CLogger.LOG_INFO, 0, "DefaultActivity::onCreate - restored instance - oldpid = " + oldPid + " currentPid=" + currentPid);
        }

        // check if we have the require permissions to run.
        Intent permissionIntent = new Intent(this, PermissionActivity.class);
        // make sure we only use one of these.
        permissionIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // show the permissions activity that will deal with everything.
        startActivityForResult(permissionIntent, PermissionActivity.GET_PERMISSIONS);

        // create the wifi lock.
        wifiLock = new CogWifiLock(getApplicationContext());

        // run lifecycle OnCreate event.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);

        // createApplication runs from onActivityResult once the permission screen returns
        // RESULT_OK; it returns that at once when every permission is already held.
    }

    /**
     * tell gps service to retreive configuration.
     */
    private void refreshGpsConfig() {
        try {
            // call into the core to refresh GPS configuration.
            CLogger.Log(CLogger.LOG_INFO, 0, "About to refresh GPS configuration....");
            // Failures here are logged and never rethrown, so a GPS refresh error cannot break
            // startup.
            CogAndroidHelper.runNativeFunc("GPSRefreshConfig", new JSONArray());
        } catch (Exception ex) {
            CLogger.Log(CLogger.LOG_ALERT, 0, "Failed to refresh GPS configuration : " + ex.toString());
        }
    }

    /**
     * called when an activity started by this one returns a result.
     *
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Check to see if it is our permissions request
        if (requestCode == PermissionActivity.GET_PERMISSIONS) {
            // if all required permissions granted continue with application startup.
            if (resultCode == RESULT_OK) {
                //All permissions granted, now we can create the application
                createApplication();
                // refresh gps configuration.
                refreshGpsConfig();
            } else {
                // permissions denied close the app and clean up.
                this.finish();
            }
        } else if (requestCode == 100 && this.m_nativeControl != null) {
            // Request code 100 is routed to the native control only while one exists. When there
            // is no control, the code falls through to the base class.
            this.m_nativeControl.onFinish(resultCode);
        } else {
            // it wasn't one of our requests so let the base class handle it.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * whether the application has already been created.
     */
    boolean m_created = false;

    /**
     * Called when the user has allowed gps and access to the storage
     */
    public void createApplication() {

        // do not re-entrant.
        if (m_created)
            return;

        // mark as created.
        m_created = true;

        // The Cordova instance is registered before init() and the web view proxy. That way the
        // helper already holds this activity when the web view is created.
        CogAndroidHelper.setCordovaInstance(this);

        //The webview should be null unless a resume has ensued.
        if (appView == null) {
            //Intialise it
            init();
        }

        // load the Selene web-view proxy.
        CogAndroidHelper.setWebView(appView);

        // Create this early so it's available in start up code
        showStartupOverlay();

        // setup background activity to complete setup tasks.
        new StartUpAsyncTask(this).execute();
    }

    /**
     * class used to perform ciqm startup work in an AsyncTask.
     */
    private class StartUpAsyncTask extends AsyncTask<Void, Void, Void> {

        // reference to the calling activty.
        private DefaultActivity activityInstance;

        // public constructor to set reference.
        public StartUpAsyncTask(DefaultActivity activityInstance) {
            // The task keeps a strong reference to the activity until onPostExecute has run.
            this.activityInstance = activityInstance;
        }

        /**
         * executed on async thread the main body of the work.
         *
         * @param params
         * @return null
         */
        @Override
        protected Void doInBackground(Void... params) {
            // These calls run on the AsyncTask background thread. STARTED_AT_LOC 1 marks this
            // startup call; onResume uses 2 for its own call.
            Intent gpsService = new Intent(this.activityInstance, BackgroundService.class);
            gpsService.putExtra(BackgroundService.STARTED_BY_APP, true);
            gpsService.putExtra(BackgroundService.STARTED_AT_LOC, 1);
            this.activityInstance.startService(gpsService);

            // The bind uses mConnection, whose callbacks do nothing. It only ties the service to
            // this activity; unbindCiQMService releases it.
            this.activityInstance.bindService(gpsService, mConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);

            CLogger.Log(CLogger.LOG_DEBUG, 0, "StartUpAsyncTask - Calling Config::BootStrap");
            // The bootstrap runs off the UI thread. setupApplication must wait for it, so it is
            // called from onPostExecute.
            CogAndroidHelper.bootStrap(false);
            return null;
        }

        /**
         * called when the work performed in doInBackground is completed.
         *
         * @param aVoid
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the UI thread, which is where setupApplication does its view
            // work.
            activityInstance.setupApplication();
        }
    }

    /**
     * called once startup work is done.
     * this manages the main body of the actions that typically the app will do on startup.
     */
    public void setupApplication() {

        // start up the busy overlay.
        CogAndroidHelper.initialiseBusyOverlay();

        // Reports the app as being in the foreground once startup has finished.
        visible(true);

        // Multi-window mode only exists from API 24 (N) onwards. The method is called through
        // reflection, and any failure there is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            initMultiWindowOverlay();
            try {
                // If the app is already split-screen at startup, the overlay is shown straight
                // away. onMultiWindowModeChanged only fires on later changes.
                boolean isInMultiWindowMode = (boolean) this.getClass().getMethod("isInMultiWindowMode").invoke(this);
                if (isInMultiWindowMode && m_MultiWindowOverlay != null) m_MultiWindowOverlay.show();
            } catch (Exception e) {
                CLogger.Log(CLogger.LOG_INFO, 0, "CogDefaultActivity:: Error checking multi-window mode: [" + e.getMessage() + "]");
            }
        }

        // Run the package called defaultpackage.zip - loads up the default page as appropiate
        CLogger.Log(CLogger.LOG_INFO, 0, "CogDefaultActivity:: Now installing loading proper page");

        // run the package
        String message = CogAndroidHelper.installAndRunDefaultPackage("defaultpackage.zip");
        // A null or empty message means the package loaded. Any other text is an error, and it is
        // only logged.
        if (message != null && message.length() > 0)
            CLogger.Log(CLogger.LOG_INFO, 0, "CogDefaultActivity:: Error loading default package: [" + message + "]");
    }

    /**
     * The dialog is built once and reused; showStartupOverlay calls this before every show. It
     * cannot be cancelled, so the user can neither dismiss it nor get past it while startup runs.
     */
    private void createStartupOverlay() {
        //Initialise the progress dialog once
        if (startupSpinner == null) {
            CLogger.Log(CLogger.LOG_DEBUG, 0, "createApplication - setting up the progress dialog");
            startupSpinner = new ProgressDialog(DefaultActivity.this);
            startupSpinner.setMessage(getString(R.string.startup_text));
            startupSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            startupSpinner.setIndeterminate(true);
            startupSpinner.setCanceledOnTouchOutside(false);
            startupSpinner.setCancelable(false);
        }
    }

    /**
     * m_connectionAppPaused is set as soon as bindService is called, but m_appPausedMessenger is
     * only set once the service connects. Between those two points, messages wait in
     * m_pendingAppPausedMsg.
     */
    private void bindAppPausedSvc() {
        try {
            // Is the service started, if not bind to it
            if (m_connectionAppPaused == null) {
                CLogger.Log(CLogger.LOG_INFO, 0, "DefaultActivity::bindAppPausedSvc - Binding to app paused service");

                // Create the connection & wire up the client callback functions
                ServiceConnection connection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                        // The callback flushes the single message that was pending, then resets it
                        // to -1, which means "none pending".
                        CLogger.Log(CLogger.LOG_INFO, 0, "DefaultActivity::onServiceConnected - Binding connection to app paused service is CONNECTED");

                        // only register the messenger side when the connection is up.
                        m_appPausedMessenger = new Messenger(iBinder);

                        // has there already been a message waiting to be sent?
                        if (m_pendingAppPausedMsg != -1) {
                            // notify the app paused service.
                            notifyAppPausedSvc(m_pendingAppPausedMsg);
                            // reset the pending message.
                            m_pendingAppPausedMsg = -1;
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName componentName) {
                        // Unbinding sets m_connectionAppPaused to null, so the next notify will
                        // bind again.
                        CLogger.Log(CLogger.LOG_INFO, 0, "DefaultActivity::onServiceDisconnected - Binding connection to app paused service has been DISCONNECTED");

                        // unbind from the service so it's state matches the connection.
                        unbindAppPausedService();
                        // clear both the messenger and the connection.
                        m_appPausedMessenger = null;
                    }
                };

                CLogger.Log(CLogger.LOG_INFO, 0, "DefaultActivity::bindAppPausedSvc - Binding connection to app paused service");
                // bind to the service to track app pause state.
                bindService(new Intent(this, AppPausedService.class), connection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
                // The connection is stored whether or not bindService succeeded, and this is what
                // stops repeated binds.
                m_connectionAppPaused = connection;
            }

        } catch (Exception ex) {
            CLogger.Log(CLogger.LOG_ALERT, 0, "DefaultActivity::bindAppPausedSvc - Failed to bind to app paused service, err=" + ex.getMessage());
        }
    }

    /**
     * Safe to call more than once: the connection field is cleared after the first unbind.
     */
    private void unbindAppPausedService() {
        try {
            // unbind from the service.
            if (m_connectionAppPaused != null) {
                unbindService(m_connectionAppPaused);
                CLogger.Log(CLogger.LOG_INFO, 0, "DefaultActivity::unbindAppPausedService - Unbound from app paused service");
                m_connectionAppPaused = null;
            }
        } catch (Exception ex) {
            CLogger.Log(CLogger.LOG_ALERT, 0, "DefaultActivity::unbindAppPausedService - Failed to unbind from app paused service, err=" + ex.getMessage());
        }
    }

    /**
     * Hides the startup overlay if it is currently showing
     */
    public void hideStartupOverlay() {
        // The dialog is only touched on the UI thread, because callers may be on other threads.
        runOnUiThread(new Runnable() {
            public void run() {
                if (startupSpinner != null) {
                    CLogger.Log(CLogger.LOG_DEBUG, 0, "hideStartupOverlay - Hiding the progress dialog");
                    // dismiss the progress bar.
                    startupSpinner.dismiss();
                }
            }
        });
    }

    /**
     * Cordova posts "onPageFinished" once a page has loaded: the startup overlay is then hidden.
     */
    @Override
    public Object onMessage(String id, Object data) {
        if ("onPageFinished".equals(id))
            hideStartupOverlay();
        return super.onMessage(id, data);
    }

    /**
     * Shows the Startup Overlay if it is not in existance it will grab a new instance.
     */
    public void showStartupOverlay() {
        // Also called from createApplication before the startup task begins, so the dialog is
        // visible during bootstrap.
        runOnUiThread(new Runnable() {
            public void run() {
                // create if required.
                createStartupOverlay();

                if (startupSpinner != null) {
                    CLogger.Log(CLogger.LOG_DEBUG, 0, "showStartupOverlay - Showing the progress dialog");
                    // show the progress bar.
                    startupSpinner.show();
                }
            }
        });
    }

    /**
     * notify selene whether the app is visible.
     */
    private void visible(boolean visible) {
        // Sends the SYS/DEVICE_APP_FOREGROUND parameter with the given flag to the native side.
        // Errors are logged and swallowed.
        try {
            JSONArray argsArray = new JSONArray();
            argsArray.put("SYS");
            argsArray.put("DEVICE_APP_FOREGROUND");
            argsArray.put(visible);
            CogAndroidHelper.runNativeFunc("CogParamNotify", argsArray);
        } catch (Exception ex) {
            CLogger.Log(CLogger.LOG_ALERT, 0, "Failed to set device_app_foreground CogParam " + ex.toString());
        }
    }

    /**
     * Only one message can be held back: a newer notify overwrites an older unsent one. For
     * example, a pause (1) followed by a resume (2) before the connection is up means only 2 is
     * delivered.
     */
    private void notifyAppPausedSvc(int pauseMsg) {
        // ensure that we are bound to the service.
        bindAppPausedSvc();

        // if there is no messenger or connection then we must wait for it.
        if (m_appPausedMessenger == null || m_connectionAppPaused == null) {
            // don't have messenger so can't notify so save it until we get it.
            CLogger.Log(CLogger.LOG_INFO, 0, "DefaultActivity::notifyAppPausedSvc - Cannot notify AppPausedService as Messenger is not available yet, will notify when it is available.");
            // The first call to bindAppPausedSvc usually lands here, because the connection
            // arrives asynchronously.
            m_pendingAppPausedMsg = pauseMsg;
        } else {
            // Create a message object to send to the service
            Message msg = Message.obtain(null, pauseMsg);
            try {
                // Send the message;
                m_appPausedMessenger.send(msg);
                CLogger.Log(CLogger.LOG_INFO, 0, "DefaultActivity::notifyAppPausedSvc - Message sent to notify AppPausedService");
            } catch (RemoteException ex) {
                CLogger.Log(CLogger.LOG_ALERT, 0, "DefaultActivity::notifyAppPausedSvc - Failed to notify AppPausedService, err - " + ex.getMessage());
            }
        }
    }

    /**
     * called when the application is about to destroy this activity (low mem).
     * persists the state so we can resume later from scratch. the callback resumes from here.
     *
     * @param outState
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The pid stored here is read back in onCreate when the activity is restored.
        CLogger.Log(CLogger.LOG_INFO, 0, "DefaultActivity::onSaveInstanceState");

        super.onSaveInstanceState(outState);

        //persist the pid
        outState.putDouble("mypid", CogAndroidHelper.getPID());
    }

    /**
     * called when the application is taken off the foreground on the time.
     */
    @Override
    protected void onPause() {

        // Message 1 means paused and message 2 means resumed, matching the value sent in onResume.
        CLogger.Log(CLogger.LOG_INFO, 0, "DefaultActivity::onPause");

        // the app is in the background.
        notifyAppPausedSvc(AppPausedService.MSG_NOTIFY_APP_PAUSED);

        //Free the CogWifiLock
        if (wifiLock != null) {
            // wifiLock is null when onCreate returned early, so the check is needed.
            wifiLock.release();
        }

        // These receivers are registered again in onResume.
        CogAndroidHelper.deRegisterBroadcastReceivers();

        if (m_nativeControl != null) {
            m_nativeControl.onPause();
        }

        // invoke the base class implementation.
        super.onPause();

        // run lifecycle OnPause event.
        if (lifecycleRegistry != null) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        }
    }

    /**
     * called when the user comes to the foreground again
     */
    @Override
    protected void onResume() {

        // The lock and receivers are acquired in reverse order to their release in onPause.
        CLogger.Log(CLogger.LOG_INFO, 0, "DefaultActivity::onResume");

        super.onResume();

        // run lifecycle OnResume event.
        if (lifecycleRegistry != null) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        }

        // aquire a new lock.
        if (wifiLock != null) {
            wifiLock.acquire();
        }

        CogAndroidHelper.registerBroadcastReceivers();

        // A disabled device never starts the background service, even when resumed.
        if (!disabled) {
            // Start up the background service
            Intent gpsService = new Intent(getApplicationContext(), BackgroundService.class);
            gpsService.putExtra(BackgroundService.STARTED_BY_APP, true);
            gpsService.putExtra(BackgroundService.STARTED_AT_LOC, 2);
            getApplicationContext().startService(gpsService);

            // asks for device plugins updates in case they were installed while the app was not in foreground
            PluginManager.instance().updateInstalledPlugins();

            // The native control is resumed only after the service start and the plugin refresh.
            if (m_nativeControl != null)
                m_nativeControl.onResume();
        }

        // This is sent even on disabled devices, so the paused service always sees the resume.
        notifyAppPausedSvc(AppPausedService.MSG_NOTIFY_APP_RESUMED);
    }

    /**
     * called when the application is low on memory.
     */
    @Override
    public void onLowMemory() {
        // Only logs the event; the real memory work is done in onTrimMemory.
        CLogger.Log(CLogger.LOG_INFO, 0, "DefaultActivity::onLowMemory");

        // call the base class implementation.
        super.onLowMemory();
    }

    /**
     * called when the activity is restarted after being stopped.
     */
    @Override
    protected void onRestart() {
        // Only logs; onStart handles the visibility change.
        CLogger.Log(CLogger.LOG_INFO, 0, "DefaultActivity::onRestart");

        // call the base class implementation.
        super.onRestart();
    }

    @Override
    protected void onStart() {
        // The app is reported as visible before the base onStart runs.
        CLogger.Log(CLogger.LOG_INFO, 0, "DefaultActivity::onStart");

        // the app is visible.
        visible(true);
        super.onStart();

        // run lifecycle OnStart event.
        if (lifecycleRegistry != null) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
        }
    }

    @Override
    protected void onStop() {
        // The app is reported as hidden before the base onStop runs.
        CLogger.Log(CLogger.LOG_INFO, 0, "DefaultActivity::onStop");

        // the app is not visible.
        visible(false);
        super.onStop();

        // run lifecycle OnStop event.
        if (lifecycleRegistry != null) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        String lowMem = CogAndroidHelper.levelToString(level);
        // Locale.ENGLISH keeps the log format stable whatever the device language.
        CLogger.Log(CLogger.LOG_INFO, 0, String.format(Locale.ENGLISH, "DefaultActivity::onTrimMemory level:%d - OS Note:%s", level, lowMem));
        CogAndroidHelper.triggerTrimMemory();
        super.onTrimMemory(level);
    }

    //Called when the activity is destroyed
    @Override
    public void onDestroy() {
        // The lock is released and the service unbound before the process is killed below.
        CLogger.Log(CLogger.LOG_INFO, 0, "DefaultActivity::onDestroy");

        // release the lock.
        if (wifiLock != null) {
            wifiLock.release();
        }

        // Unbind from the App Paused service
        unbindAppPausedService();

        // call the base class implementation.
        super.onDestroy();

        // run lifecycle OnDestroy event.
        if (lifecycleRegistry != null) {
            // killProcess follows, so statements after it are not expected to run.
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        }

        // explicity kill the process.
        android.os.Process.killProcess(android.os.Process.myPid());

        // destroy the native control if it exists.
        if (m_nativeControl != null) {
            // Clearing the field stops later key or result events from reaching a destroyed
            // control.
            m_nativeControl.onDestroy();
            m_nativeControl = null;
        }
    }

    @Override
    public void onBackPressed() {
        CLogger.Log(CLogger.LOG_INFO, 0, "DefaultActivity::onBackPressed");
        // Back sends the task to the background instead of finishing the activity. The base
        // behaviour is never called.
        moveTaskToBack(true);
        // cancel the back press.
    }

    /**
     * Back events are intercepted here before onBackPressed: first by the overlay, then by the
     * native control.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // check multi window state if required.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && m_MultiWindowOverlay != null) {
            // While the split-screen overlay is showing, back is consumed and does nothing.
            if (m_MultiWindowOverlay.isVisible()) return true;
        }

        // Only the key-up is acted on, so one press closes the control once. The matching key-down
        // still goes to the base class.
        if (m_nativeControl != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // notify the native control that the back button has been pressed.
            CLogger.Log(CLogger.LOG_DEBUG, 0, "About to call native control's cancel handler");
            m_nativeControl.userClose();
            // handled.
            return true;
        } else if (m_nativeControl != null && event.getKeyCode() == KeyEvent.KEYCODE_CAMERA) {
            // pass the camera key to the native control.
            CLogger.Log(CLogger.LOG_INFO, 0, "KEYCODE_CAMERA has been caught.");
            // Camera key events, both down and up, go to the control while one exists.
            m_nativeControl.handleKeyEvent(event);
            // handled.
            return true;
        }

        // default handling of these key events.
        return super.dispatchKeyEvent(event);

    }

    /**
     * return the base view object.
     */
    public CordovaWebView getAppView() {
        // Exposes the protected Cordova field to the helper classes.
        return appView;
    }

    /**
     * return a SeleneSystemView engine to use in it's place.
     */
    @Override
    protected CordovaWebViewEngine makeWebViewEngine() {
        // Replaces Cordova's default engine with the Selene system web view engine.
        return new SeleneSystemWebView.SeleneSystemWebViewEngine(this, preferences);
    }

    /**
     * called when the multi-window status of the app is changed.
     *
     * @param isInMultiWindowMode
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {

        // Only called by the platform on API 24 and later.
        CLogger.Log(CLogger.LOG_INFO, 0, "DefaultActivity::onMultiWindowModeChanged - " + (isInMultiWindowMode ? "" : "NOT ") + "In Multi Window Mode");

        // check the status of multi-window mode.
        if (isInMultiWindowMode) {
            CLogger.Log(CLogger.LOG_DEBUG, 0, "DefaultActivity::onMultiWindowModeChanged - Show Multi Window Overlay");
            // we are in multi-window mode bring the overlay to the front and cover up the selene window.
            if (m_MultiWindowOverlay != null) m_MultiWindowOverlay.show();
        } else {
            CLogger.Log(CLogger.LOG_DEBUG, 0, "DefaultActivity::onMultiWindowModeChanged - Hide Multi Window Overlay");
            // we have returned to fullscreen mode make the overlay invisible and return to normal selene operation.
            if (m_MultiWindowOverlay != null) m_MultiWindowOverlay.hide();
        }
    } // end onMultiWindowModeChanged()

    /**
     * initialise the multi-window overlay.
     */
    private void initMultiWindowOverlay() {
        // check that the overlay has not already been created.
        if (m_MultiWindowOverlay == null) {
            // This assumes the engine view is a WebView inside a FrameLayout. A failed cast is
            // caught and logged, and the overlay is then left null.
            try {
                // check that the base view object exists.
                if (appView != null) {
                    // attempt to get the parent view to pas the overlay we require.
                    FrameLayout layout = (FrameLayout) ((WebView) appView.getEngine().getView()).getParent();
                    // check for null encase we get an opps!
                    if (layout == null) {
                        // the CordovaWebView object does not have a parent container?
                        CLogger.Log(CLogger.LOG_DEBUG, 0, "DefaultActivity::initMultiWindowOverlay: layout is null");
                    } else {
                        // create the new overlay view.
                        m_MultiWindowOverlay = new MessageOverlay(getApplicationContext(), "%%C.MSGOVERLAY.DISABLESPLITSCREEN%%", "CiQ Mobile does not support split screen mode.\r\nPlease return to full screen mode to continue using this application.");
                        // add the overlay view to the parent container.
                        layout.addView(m_MultiWindowOverlay);
                    }
                }
            } catch (Exception ex) {
                CLogger.Log(CLogger.LOG_ALERT, 0, "DefaultActivity::initMultiWindowOverlay: Exception: " + ex.getMessage());
            }
        }
    }

    /**
     * Lifecycle API implementation.
     */
    private LifecycleRegistry lifecycleRegistry;

    /**
     * Created on first use: the base class constructor already asks for it.
     */
    @NonNull
    public Lifecycle getLifecycle() {
        if (lifecycleRegistry == null)
            lifecycleRegistry = new LifecycleRegistry(this);
        return lifecycleRegistry;
    }

    //The service connection
    private ServiceConnection mConnection = new ServiceConnection() {
        // The callbacks do nothing; the binding only keeps the background service alive.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * Disconnects from the service
     */
    public void unbindCiQMService() {
        // Ensure there is a mConnection
        if (mConnection != null) {
            unbindService(mConnection);
        }
    }

    /**
     * Nativecontrol logic
     */
    private BaseView m_nativeControl;

    /**
     * Returns true if a control is shown or already present. Returns false when instantiation
     * fails, so the caller can fall back to the platform.
     */
    public Boolean instantiateNativeControl(Class<? extends BaseView> controlClass, JSONObject props, String id) {
        CLogger.Log(CLogger.LOG_DEBUG, 0, "instantiateNativeControl - About to instantiate native control");

        // An existing control that still looks valid is kept as it is, and the new request is
        // ignored.
        if (m_nativeControl != null && !checkNativeControl()) {
            CLogger.Log(CLogger.LOG_INFO, 0, "m_nativeControl is not null when instantiating the new control. A control is already present.");
            // This also returns true even though the requested control was not created.
            return true;
        } else {
            // If checkNativeControl only scheduled a removal, that queued removal runs on the UI
            // thread after this assignment; it removes and cleans up the old control only.
            m_nativeControl = BaseView.getInstance(controlClass, this, props, id);

            if (m_nativeControl != null) {
                showNativeControl();
                return true;
            } else {
                CLogger.Log(CLogger.LOG_ALERT, 0, "instantiateNativeControl - Failed to instantiate native control, letting the platform to handle it");
                return false;
            }
        }
    }

    /**
     * Returns true when there is no usable current control. A control whose view fails or is
     * detached from the content layout is discarded or scheduled for removal. Returns false when
     * the control is still attached, or when checking threw an exception.
     */
    private Boolean checkNativeControl() {
        CLogger.Log(CLogger.LOG_DEBUG, 0, "checkNativeControl - checking visibility");
        View currentView;
        if (m_nativeControl == null) {
            return true;
        }

        try {
            currentView = m_nativeControl.getView();
        } catch (Exception ex) {
            CLogger.Log(CLogger.LOG_DEBUG, 0, "checkNativeControl - exception occured, discarding existing control (which is probably bad)");
            m_nativeControl = null;
            return true;
        }

        try {
            ViewGroup layout = findViewById(android.R.id.content);
            // indexOfChild returns -1 when the control's view is not a direct child of the content
            // layout.
            if (currentView == null || (layout != null && layout.indexOfChild(m_nativeControl.getView()) == -1)) {
                removeNativeControl();
                return true;
            }
        } catch (Exception ex) {
            CLogger.Log(CLogger.LOG_DEBUG, 0, "checkNativeControl - Exception occured closing old control.");
        }
        CLogger.Log(CLogger.LOG_DEBUG, 0, "checkNativeControl - Old control is still active or something went wrong.");
        return false;
    }

    public void showNativeControl() {
        CLogger.Log(CLogger.LOG_DEBUG, 0, "showNativeControl - About to show native control");
        // run on the main thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // gain exclusive access the view during update.
                synchronized (s_viewLock) {
                    // show our native control by adding it to the layout
                    if (m_nativeControl != null) {
                        // Add the native control to the layout
                        ViewGroup layout = findViewById(android.R.id.content);
                        if (layout != null) {
                            // If the view already has a parent, adding it again would throw, so
                            // that case is only logged.
                            if (m_nativeControl.getView().getParent() == null) {
                                m_nativeControl.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                m_nativeControl.setFocusable(true);
                                m_nativeControl.setFocusableInTouchMode(true);

                                // Added on top of the existing content and filling it completely.
                                layout.addView(m_nativeControl.getView());
                            } else {
                                CLogger.Log(CLogger.LOG_ALERT, 0, "showNativeControl - m_nativeControl has a parent before adding the view. Possibly already showing a control?");
                            }
                        } else {
                            CLogger.Log(CLogger.LOG_ALERT, 0, "showNativeControl - Failed to show native control as layout is null");
                        }
                    }
                }
            }
        });
    }

    public void removeNativeControl() {
        CLogger.Log(CLogger.LOG_DEBUG, 0, "removeNativeControl - About to remove native control");
        // the control to remove is the one present now, not one instantiated before the removal runs.
        final BaseView control = m_nativeControl;
        // run on the main thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // gain exclusive access the view during update.
                synchronized (s_viewLock) {
                    if (control != null) {
                        // Remove the native control from the layout
                        ViewGroup layout = findViewById(android.R.id.content);
                        if (layout != null) {
                            layout.removeView(control.getView());
                            // Orientation is handed back to the user once the control has gone.
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                        } else {
                            CLogger.Log(CLogger.LOG_ALERT, 0, "removeNativeControl - Failed to remove native control as layout is null");
                        }

                        // Cleanup all its resources
                        control.cleanup();
                        // The field is cleared under the lock, so a show queued later sees no
                        // control; a newer control in it stays.
                        if (m_nativeControl == control)
                            m_nativeControl = null;
                    } else {
                        CLogger.Log(CLogger.LOG_ALERT, 0, "Native control is null when trying to remove it.");
                    }
                }
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex must be installed before any classes from secondary dex files are loaded.
        super.attachBaseContext(base);

        // multi dex
        MultiDex.install(this);
    }

    /**
     * Uncaught exception handler class
     */
    public class ApplicationUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        // the handler in place before this one, which ends the app.
        private final Thread.UncaughtExceptionHandler m_previousHandler = Thread.getDefaultUncaughtExceptionHandler();

        /**
         * called when the application has an uncaught exception.
         *
         * @param thread
         * @param throwable
         */
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            // log the exception.
            CLogger.LogStackTrace(0, "ApplicationUncaughtExceptionHandler - Uncaught exception caught:", throwable);
            // hand it on, so the app ends as it would without this handler.
            if (m_previousHandler != null)
                m_previousHandler.uncaughtException(thread, throwable);
        }
    }
}
