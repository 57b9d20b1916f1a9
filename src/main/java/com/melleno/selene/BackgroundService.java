/*
 * Runs the app's long-lived Android service and exposes static entry points, marked CogFunc, that
 * each take a JSONArray. Unless the "disabled" preference is set or the root detector reports
 * non-zero, onCreate starts a worker thread that bootstraps the native layer and calls
 * startBackgroundService, which runs native init, sends the root status, registers push receivers,
 * starts FCM and, on success, goes foreground. Unless disabled, each onStartCommand starts a
 * BootThread that waits for that worker before reporting how the service was started. Connectivity
 * reaches native code through ConnectivityReceiver and AsyncConnectivityChecker below API 23 and
 * through NetworkRequestConnectivityChecker from API 23. The static s_deinitCalled flag lets
 * CloseService and onDestroy share one native shutdown, after which onDestroy kills the process.
 */
package com.melleno.selene;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melleno.selene.annotations.CogFunc;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

import org.json.JSONArray;

public class BackgroundService extends Service
{
	/**
	 * Set in onCreate once the disabled check passes, and set even if root detection then stops
	 * the service; CloseService returns false while it is null.
	 */
	private  static BackgroundService s_instance;
	/**
	 * Result of RootDetector.run: non-zero stops onCreate before the worker thread starts, and the
	 * value is later sent to native code as the ROOTED_STATUS parameter.
	 */
	private  int m_rootedValue = 0;
	/**
	 * Joined by BootThread so that boot status is reported only after native setup; it stays null
	 * when onCreate returns early.
	 */
	private Thread m_backgroundStartupThread;
	/**
	 * True only once native init returns a non-negative value; read through started().
	 */
	private boolean m_started;
	private FirebaseAnalytics m_firebaseAnalytics;
	
	public BackgroundService()
	{
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The night mask is non-zero whenever night mode is defined (yes or no), so notifications
		// refresh on any configuration change that carries a defined night mode, not only when it
		// flips.
		if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) != 0)
		{
			CLogger.Log(CLogger.LOG_INFO, MODULE,"onConfigurationChanged - Detected configuration for night mode has changed, notify notification to update.");
			Notifications.refresh();
		}
	}


	private static String TAG = "BackgroundService";
	private final static int MODULE = 100035;
	static
	{
		// Loads the library behind the native methods before any of them can be called; if it
		// fails, class initialisation throws UnsatisfiedLinkError.
		System.loadLibrary("bootstrap");
	}
	/**
	 * Intent extra keys read in onStartCommand and passed to BootThread.
	 */
	public static String STARTED_BY_APP = "startedByApp";
	public static String STARTED_AT_LOC = "startedAtLoc";
	private static String s_pushid = "";

	
	/**
	 * Non-null while the pre-API-23 broadcast receiver is registered; null means not listening,
	 * which makes a repeated start a no-op.
	 */
	private static ConnectivityReceiver s_connRecv = null;
	/**
	 * Non-null while the API 23+ network callback is registered; cleared by
	 * stopListeningForNetEvents so that a later start registers again.
	 */
	private static NetworkRequestConnectivityChecker s_netReqConnRequest = null;
	/**
	 * Static guard that makes FCM and native deinit run once, whichever of CloseService or
	 * onDestroy gets there first.
	 */
	private static boolean s_deinitCalled = false;
	private static PushService s_FCMIntentSvc = null;

	
	/**
	 * The argument is ignored; returns false only when no application context is set yet. From API
	 * 23 the current connectivity is pushed to native code before the callback is registered, so
	 * native code starts with a known state.
	 */
	@SuppressLint("MissingPermission")
	@CogFunc(affinity = CogFunc.Affinity.SVC)
	public static boolean startListeningForNetEvents(JSONArray json)
	{
		Context context = CogAndroidHelper.getApplicationContext();
		if (context == null)
			return false;
				
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) 
		{
			if (s_connRecv == null)
			{
				IntentFilter filter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
				s_connRecv = new ConnectivityReceiver();
				context.registerReceiver(s_connRecv, filter);
			}
		}
		else
		{
			if (s_netReqConnRequest == null)
			{
				ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				CLogger.Log(CLogger.LOG_INFO, MODULE, "startListeningForNetEvents::request internet network");
			
			    s_netReqConnRequest = new NetworkRequestConnectivityChecker();

			    NetworkInfo info = connectivityManager.getActiveNetworkInfo();	
			    // A null NetworkInfo means no active network and is reported as disconnected.
			    s_netReqConnRequest.notifyNative(info != null && info.isConnected());
			    connectivityManager.requestNetwork(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), s_netReqConnRequest);
			}
		}
		return true;
	}
	/**
	 * Undoes startListeningForNetEvents for the same API level and nulls the field so that
	 * listening can be started again; returns false only without an application context.
	 */
	@CogFunc(affinity = CogFunc.Affinity.SVC)
	public static boolean stopListeningForNetEvents(JSONArray json)
	{
		Context context = CogAndroidHelper.getApplicationContext();
		if (context == null)
			return false;
		
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) 
		{
			if (s_connRecv != null)
			{
				context.unregisterReceiver(s_connRecv);		
				s_connRecv = null;
			}
		}
		else
		{
			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (s_netReqConnRequest != null)
			{
				connectivityManager.unregisterNetworkCallback(s_netReqConnRequest);
				s_netReqConnRequest = null;
			}
		}
		return true;
	}
	

	/**
	 * Re-registration is skipped, though true is still returned, when Google Play Services is
	 * unavailable.
	 */
	@CogFunc(affinity = CogFunc.Affinity.SVC)
	public static boolean reregisterPush(JSONArray json)
	{
		CLogger.Log(CLogger.LOG_INFO, MODULE, "reregisterPush - re-register with FCM...");
		if (CogAndroidHelper.isGooglePlayServicesAvailable())
			PushService.initaliseFCM(false);
		return true;
	}
	
	/**
	 * The first element is an optional closeApp flag; a missing first element gives false. The
	 * native CloseApplication call comes first, then the one-time FCM and native deinit, then
	 * stopSelf, whose onDestroy sees s_deinitCalled set and skips a second deinit.
	 */
	@CogFunc(affinity = CogFunc.Affinity.SVC,  args = "closeApp")
	public static boolean CloseService(JSONArray json)
	{
		if (s_instance == null)
		{
			CLogger.Log(CLogger.LOG_INFO, MODULE,"BackgroundService::CloseService, cannot close because instance is null, returning false...");
			return false;
		}
		
		boolean closeApp = json.optBoolean(0, false);
		CLogger.Log(CLogger.LOG_INFO, MODULE,"BackgroundService::CloseService, closing instance, also close application=" + closeApp);
				
		// close application
		if(closeApp)
		{
			try
			{
				JSONArray params = new JSONArray();
				CogAndroidHelper.runNativeFunc("CloseApplication", params);
			}
			catch(Exception e)
			{
				CLogger.Log(CLogger.LOG_ALERT, MODULE,"BackgroundService::CloseService - exception calling native func while trying to close application");
			}
		}
		
		if (!s_deinitCalled)
		{
			if (CogAndroidHelper.isGooglePlayServicesAvailable())
				PushService.deinitaliseFCM();
		
			backgroundServiceDeinit();
			s_deinitCalled = true;
		}
		// Stopping leads to onDestroy, which ends the whole process.
		s_instance.stopSelf();
		return true;
	}
	
	/**
	 * Returns true only when the installed package has FLAG_DEBUGGABLE set; returns false with no
	 * context or if the package lookup fails.
	 */
	@CogFunc(affinity = CogFunc.Affinity.SVC)
	public static boolean SecurityCheck(JSONArray json)
	{
	    Context context = CogAndroidHelper.getApplicationContext();
	    if(context != null) 
	    {
	        try 
	        {
	            PackageManager pm = context.getPackageManager();
	            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
	            if((ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) 
	            {
	              return true;
	            }
	        } 
	        catch (PackageManager.NameNotFoundException e) 
	        {
 	        }
	    }
	    return false;
	}
	
	/**
	 * Ends the VM at once with status 0, without onDestroy, FCM deinit or native deinit.
	 */
	@CogFunc(affinity = CogFunc.Affinity.SVC)
	public static void ForceClose(JSONArray json)
	{
		System.exit(0);
	}
	/**
	 * Reports whether a Java debugger is attached at the moment of the call.
	 */
	@CogFunc(affinity = CogFunc.Affinity.SVC)
	public static boolean DebuggerCheck(JSONArray json)
	{
		return android.os.Debug.isDebuggerConnected();
	}
	
	
	public boolean started()
	{
		return m_started;
	}
	/**
	 * The application context is registered before the worker thread starts, because the static
	 * CogFunc methods and the connectivity code return early without it.
	 */
	@Override
    public void onCreate()
    {
		// Check if app is disabled. If so, stop service and return.
        if(isAppDisabled()) 
        {
            stopSelf();
            return;
        }

		Log.i(TAG,"BackgroundService::onCreate");
		FirebaseApp.initializeApp(this);
        m_firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		// init notification management helper
		Notifications.initForContext(this);
		WakeAlarm.setContext(this);

		// get a reference to application context
		CogAndroidHelper.setApplicationContext(this);

		s_instance = this;
		m_started = false;
		
		super.onCreate();
		
		if (!"armeabi-v7a".equals("x86"))
		{
			// A non-zero result stops the service before the worker thread exists, so native init
			// never runs and BootThread finds no thread to join.
			m_rootedValue = RootDetector.run(this);
			if (m_rootedValue != 0)
			{
				// do not continue with init if the device looks rooted
				this.stopSelf();
				return;
			}
		}
		// Bootstrap and native init run off the main thread, in this order; bootStrap must finish
		// before startBackgroundService calls native code.
		m_backgroundStartupThread = new Thread(new Runnable(){
			public void run()
			{
				Log.i(TAG,  "BackgroundService::onCreate-WorkerThread:Starting");
				CogAndroidHelper.bootStrap(true);
				startBackgroundService();
				Log.i(TAG,  "BackgroundService::onCreate-WorkerThread: completed");
			}});
		
		m_backgroundStartupThread.start();
		Log.i(TAG,  "BackgroundService::onCreate: scheduled");		
	 }
	
	/// Checks the "disabled" flag in the default shared preferences<br/>
	// returns: true if the app has been disabled. False otherwise
	private boolean isAppDisabled()
	{
		// The preference is read on every call, so a change made while the service runs is seen at
		// the next check.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		return pref.getBoolean("disabled", false);
	}
	
	/// <summary>
	/// Starts the background service.
	/// </summary>
	public void startBackgroundService()
	{
		// Checked again because this runs later on the worker thread, and the flag may have been
		// set since onCreate.
		if(isAppDisabled())
		{
			// if application is disabled, it should stop instead of starting.
			stopSelf();
			return;
		}		

        // start the native background service
        int reason = backgroundServiceInit();
    	CLogger.Log(CLogger.LOG_INFO, MODULE, "BackgroundService::onCreate - set up notification");
        
		try
		{
			// Builds, for example with m_rootedValue 0, the array ["SYS","ROOTED_STATUS",0]; a
			// failure is logged and startup continues.
			JSONArray params = new JSONArray("[\"SYS\",\"ROOTED_STATUS\"," + this.m_rootedValue + "]");
			CogAndroidHelper.runNativeFunc("CogParamNotify", params);
		}
		catch(Exception e)
		{
			CLogger.Log(CLogger.LOG_ALERT, 0,"RootDetector: - Failed to set cog param: " + e.getMessage());				
		}
		
        // The push and FCM-id receivers are registered before initaliseFCM, so they are in place
        // for the broadcasts that follow.
        IntentFilter filter = new IntentFilter(PushService.s_broadcastIntentName);
		PushService.FCMPushNotificationReceiver r = new PushService.FCMPushNotificationReceiver();
		registerReceiver(r, filter);
        

		IntentFilter filter2 = new IntentFilter(PushService.s_gotFCMIdbroadcastName);
		PushService.FCMGotIdReceiver r2 = new PushService.FCMGotIdReceiver();
		registerReceiver(r2, filter2);
		
		PushService.initaliseFCM(false);
    	if (reason < 0) // FAILED setup
    	{
    		m_started = false;
    		return;
    	}

    	m_started = true;

		// Foreground mode and its notification start only after native init succeeded.
		Notifications.backgroundSvcStartForeground(this);

	}
	
	// called when a service is started via startService
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Check if app is disabled. If so, stop service and return "not sticky".
        if(isAppDisabled())
        {
            stopSelf();
            // START_NOT_STICKY keeps the system from recreating a disabled service after it stops.
            return START_NOT_STICKY;
        }

		Log.i(TAG,"BackgroundService::onStartCommand");
		FirebaseApp.initializeApp(this);
        m_firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		boolean onBoot = false;
		boolean startedByApp = false;
		int startedAtLoc = 0;
		// With START_STICKY the system may restart the service with a null intent, so every extra
		// falls back to its default: not on boot, not by app, location 0.
		if (intent != null)
		{
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				onBoot = extras.getBoolean("onBoot", false);
				startedByApp = extras.getBoolean(STARTED_BY_APP, false);
				startedAtLoc = extras.getInt(STARTED_AT_LOC, 0);
			}
		}
		
		// The BootThread waits on the startup thread without blocking this callback, which runs on
		// the main thread.
		new Thread(new BootThread(onBoot, startedByApp, m_backgroundStartupThread)).start();		
        CLogger.Log(CLogger.LOG_INFO, MODULE,"onStartCommand - started at boot=" + onBoot + " started by app=" + startedByApp + " started by location=" + startedAtLoc);
		return START_STICKY;
	}
	
    public void onDestroy()
    {
    	CLogger.Log(CLogger.LOG_INFO, MODULE,"BackgroundService::onDestroy");
		// FCM deinit is wrapped because it can throw when FCM was never set up; native deinit
		// still runs afterwards.
		if (!s_deinitCalled)
		{
			try
			{
				if (CogAndroidHelper.isGooglePlayServicesAvailable())
					PushService.deinitaliseFCM();
			}
			catch(Exception e)
			{
				CLogger.Log(CLogger.LOG_ALERT, MODULE,"failed to disable FCM. May not have been enabled in the first place.");
			}
			
			backgroundServiceDeinit();
			s_deinitCalled = true;
		}
		CLogger.Log(CLogger.LOG_INFO, MODULE,"BackgroundService::onDestroy - Stopping service foreground mode (removing notification)");
		Notifications.backgroundSvcStopForeground(this);
		super.onDestroy();
		
		// Killing the process after super.onDestroy ends every thread and clears all static state,
		// including s_deinitCalled.
		android.os.Process.killProcess(android.os.Process.myPid());
		
    }
    
	public IBinder onBind(Intent intent)
	{
		CLogger.Log(CLogger.LOG_INFO, MODULE,"BackgroundService::onBind");
		// Returning null means clients cannot bind; the service is used only through start
		// requests.
		return null;
	}

    public void onLowMemory()
	{
		CLogger.Log(CLogger.LOG_INFO, MODULE,"BackgroundService::onLowMemory");
		super.onLowMemory();
	}
    
    public void onTrimMemory(int level)
	{
    	String note = CogAndroidHelper.levelToString(level);
    	CLogger.Log(CLogger.LOG_INFO,0, String.format(Locale.ENGLISH,"BackgroundService::onTrimMemory level:%d - OS Note:%s",level, note));
		// Forwards the trim request after logging the level and its text form.
		CogAndroidHelper.triggerTrimMemory();
		super.onTrimMemory(level);
	}
    
    public void onTaskRemoved(Intent rootIntent)
    {
    	super.onTaskRemoved(rootIntent);
        CLogger.Log(CLogger.LOG_INFO, MODULE,"BackgroundService::onTaskRemove: Foreground app was closed by the user.");
    }

	/**
	 * The state fields are static, so all tasks share one previous state and only real changes are
	 * forwarded. The initial last state is not connected, TYPE_DUMMY and no failover: a first
	 * check that finds a connected Wi-Fi network reports a change, while a first check that finds
	 * no network reports none.
	 */
	private static class AsyncConnectivityChecker extends AsyncTask<Void, Void, Void>
	{
		private static boolean curr_connected = false;
		private static int curr_type = ConnectivityManager.TYPE_DUMMY;
		private static boolean curr_failover = false;

		private static boolean last_connected = false;
		private static int last_type = ConnectivityManager.TYPE_DUMMY;
		private static boolean last_failover = false;

		@Override
		protected Void doInBackground(Void... params)
		{
			// Grab state on current event
			getCurrentState();

			if (hasStateChanged())
			{
				// Connectivity changes are always propagated to native
				try
				{
					JSONArray pass = new JSONArray();
					pass.put(curr_connected);
					CogAndroidHelper.runNativeFunc("NetworkConnectivityStateChange", pass);
				}
				catch (Exception e)
				{
					CLogger.Log(CLogger.LOG_ALERT, MODULE, "ConnectivityReceiver - exception calling NetworkConnectivityStateChange");
				}

				// When a connection appears and no push id has been obtained yet, FCM registration
				// is retried, provided Play Services is available.
				if (curr_connected && !PushService.hasPushId())
				{
					// if we have network access and we still haven't managed to register with FCM, reattempt it
					CLogger.Log(CLogger.LOG_INFO, MODULE, "ConnectivityReceiver - re-register with FCM...");
					if (CogAndroidHelper.isGooglePlayServicesAvailable())
						PushService.initaliseFCM(false);
				}
			}
			else
			{
				CLogger.Log(CLogger.LOG_INFO, MODULE, "ConnectivityReceiver - Ignoring event as no change in state (connected, failover, or network type)");
			}

			// The following code runs on every network event while connected, even if there is no change in state
			if (curr_connected)
			{
				try
				{
					// check if web view proxy needs to be setup
					JSONArray pass = new JSONArray();
					CogAndroidHelper.runNativeFunc("SetWebViewProxy", pass);
				}
				catch (Exception e)
				{
					CLogger.Log(CLogger.LOG_ALERT, MODULE, "ConnectivityReceiver - exception calling SetWebViewProxy");
				}
			}

			// Store curr state into last
			updateLastState();

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			/*
			** When this async task has been completed
			** (finished intializing connexion variable or
			** sending a new value)
			** -> Display a message.
			*/
			CLogger.Log(CLogger.LOG_INFO, MODULE, "onPostExecute - Connectivity Checker Async Task has been completed.");
		}

		private void getCurrentState()
		{
			Context context = CogAndroidHelper.getApplicationContext();

			// Leaving curr unchanged makes it equal to last, which updateLastState copied earlier,
			// so hasStateChanged reports no change.
			if (context == null)
			{
				CLogger.Log(CLogger.LOG_INFO, MODULE, "ConnectivityReceiver::getCurrentState - no application context");
				return;
			}

			ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo net = conn.getActiveNetworkInfo();
			if (net == null)
			{
				// Not connected to anything
				CLogger.Log(CLogger.LOG_INFO, MODULE, "ConnectivityReceiver::getActiveNetworkInfo - no active network");
				curr_connected = false;
				curr_type = ConnectivityManager.TYPE_DUMMY;
				curr_failover = false;
				return;
			}

			CLogger.Log(CLogger.LOG_INFO, MODULE, "ConnectivityReceiver::getActiveNetworkInfo : type=" + net.getTypeName() + " subtype=" + net.getSubtypeName() + " isconnected=" + net.isConnected() + " : " + net.toString());
			// A Bluetooth network counts as not connected, but its type is still recorded, so a
			// switch to Bluetooth is reported as a change with connected false.
			curr_connected = (net.getType() != ConnectivityManager.TYPE_BLUETOOTH) && net.isConnected();
			curr_type = net.getType();
			curr_failover = net.isFailover();
		}

		private void updateLastState()
		{
			last_connected = curr_connected;
			last_type = curr_type;
			last_failover = curr_failover;
		}

		private boolean hasStateChanged()
		{
			// Any difference in connected, type or failover counts as a change; for example Wi-Fi
			// to mobile while connected is forwarded even though connected stays true.
			return last_connected != curr_connected || last_type != curr_type || last_failover != curr_failover;
		}
	}

    public static class ConnectivityReceiver extends BroadcastReceiver
    {
        public ConnectivityReceiver()
        {
			CLogger.Log(CLogger.LOG_INFO, MODULE, "ConnectivityReceiver::constructor - Initialising network state");
			// Checks once at construction, so the shared state is filled in when the receiver is
			// registered.
			new AsyncConnectivityChecker().execute();
        }
        
        @Override
		public void onReceive(Context context, Intent intent)
		{
        	CLogger.Log(CLogger.LOG_INFO, MODULE, "ConnectivityReceiver::onReceive - Enter");
			// Each broadcast queues a new task, so the ConnectivityManager query and the native
			// calls run off the main thread that delivers broadcasts.
			new AsyncConnectivityChecker().execute();
        	CLogger.Log(CLogger.LOG_INFO, MODULE, "ConnectivityReceiver::onReceive - Exit");
		 }
	 } 
    
    /**
     * Reports startup status only after the startup thread finishes, so native code is ready to
     * receive it.
     */
    private class BootThread implements Runnable
    {
    	private boolean m_startedAtBoot;
    	private boolean m_startedByApp;
    	private Thread m_backgroundStartupThread;

    	public BootThread(boolean startedAtBoot, boolean startedByApp, Thread backgroundStartupThread)
    	{
    		m_startedAtBoot = startedAtBoot;
    		m_startedByApp = startedByApp;
    		m_backgroundStartupThread = backgroundStartupThread;
    	}

    	public void run()
    	{
			CLogger.Log(CLogger.LOG_INFO, MODULE, "Waiting for background setup thread to complete.");
			try
			{
				// A thread that is null or already finished needs no wait; if the join is
				// interrupted, reporting goes ahead anyway.
				if (m_backgroundStartupThread != null && m_backgroundStartupThread.isAlive())
					m_backgroundStartupThread.join();

				CLogger.Log(CLogger.LOG_INFO, MODULE, "Background Service setup completed. Continuing to inform platform of startedOnBoot");
			}
			catch (InterruptedException e)
			{
				CLogger.Log(CLogger.LOG_INFO, MODULE, "Background setup thread interrupted");
			}

			// Set startedOnBoot so that it can be picked up by the platform
			CogAndroidHelper.setStartedOnBoot(m_startedAtBoot);

    		// Sends the restart message only when neither flag is set, for example when the system
    		// recreates the sticky service with a null intent.
    		if(!m_startedByApp && ! m_startedAtBoot)
    		{
    			CogAndroidHelper.sendRestartMessage();
    		}
    	}
    }

	
	/**
	 * Implemented in the bootstrap library; the init result is negative on failure.
	 */
	static native int backgroundServiceInit();
	static native void backgroundServiceDeinit();

	@CogFunc(affinity = CogFunc.Affinity.SVC, args = "array")
	public static boolean notifyCapabilities(JSONArray json)
	{
		return true;
	}
	
}
