/*
 * Sends commands to an external companion app as broadcasts aimed at its package, and launches
 * that app through a custom action. Each command intent carries the command name and the action
 * the app should reply on, which is the action SafeHubController's receiver listens for. Every
 * call here is fire-and-forget, and its outcome arrives later as a separate broadcast.
 */
package com.melleno.selene;

import android.content.Intent;

public class SafeHubAPI {
	
	static final int MODULE = 100069;
	
	private static final String SAFE_HUB_PACKAGE_NAME = "com.loneworkermanager.loneworkerdown.LWloneWorkerMultiClient";
	private static final String SAFE_HUB_START_INTENT = SAFE_HUB_PACKAGE_NAME + ".startapp";
	private static final String SAFE_HUB_COMMAND_INTENT = SAFE_HUB_PACKAGE_NAME + ".externalAppCommand";

	/**
	 * Action the external app is asked to broadcast its reply on. SafeHubController builds its
	 * IntentFilter from this same string, so changing it here changes both ends.
	 */
	public  static final String  CIQ_BROADCAST_RECEIVER = "com.melleno.selene.safeHubCommandResult";

	public  static final String  CMD_safeHubCommandName = "lwSafeHubCommand";
	public  static final String  RIT_returnIntentFilter = "returnIntentFilter";
	public  static final String  RIT_returnIntentValue = "returnIntentValue";
	/**
	 * Reply values are compared as whole strings, ignoring case, so the trailing colon is part of
	 * each value.
	 */
	public  static final String  RST_returnIntentSuccessValue = "SUCCESS:";
	public  static final String  RST_returnIntentFailureValue = "FAIL:";
	public  static final String  RST_returnIntentNotAuthorisedValue = "AUTH:";
	public  static final String  RST_returnIntentUnknownCommandValue = "NOOP:";

	public  static final String  CMD_pingTest = "pingTest";
	public  static final String  CMD_startWorkerDown = "startWorkerDown";
	public  static final String  CMD_stopWorkerDown = "stopWorkerDown";
	public  static final String  CMD_startBeacons = "startBeacons";
	public  static final String  CMD_stopBeacons = "stopBeacons";
	public  static final String  CMD_startSafeCheck = "startSafeCheck";
	public  static final String  CMD_stopSafeCheck = "stopSafeCheck";
	public  static final String  CMD_yellowAlertCall = "yellowAlertCall";
	public  static final String  CMD_redAlertCall = "redAlertCall";
	public  static final String  CMD_speakText = "speakText";
	
	public  static final String  EXT_safeCheckLocation = "safeCheckLocation";
	public  static final String  EXT_safeCheckMinutes = "safeCheckMinutes";
	public  static final String  EXT_speech = "speech";
	
	/**
	 * setPackage limits delivery to receivers in the external app's package, and
	 * returnIntentFilter tells that app which action to reply on.
	 */
	private static Intent createIntent(String cmd) {
		Intent lwIntent = new Intent();
		lwIntent.setAction(SAFE_HUB_COMMAND_INTENT);
		lwIntent.setPackage(SAFE_HUB_PACKAGE_NAME);
		lwIntent.putExtra(SafeHubAPI.CMD_safeHubCommandName, cmd);
		lwIntent.putExtra(SafeHubAPI.RIT_returnIntentFilter, CIQ_BROADCAST_RECEIVER);
		return lwIntent;
	}
	
	private static void sendIntent(Intent lwIntent) {
		CogAndroidHelper.getApplicationContext().sendBroadcast(lwIntent);
	}
	
	/**
	 * getLaunchIntentForPackage returns null when the package is absent or has no launchable
	 * activity, so both cases give false.
	 */
	public static boolean isSafeHubInstalled() {
		Intent intent = CogAndroidHelper.getApplicationContext().getPackageManager().getLaunchIntentForPackage(SAFE_HUB_PACKAGE_NAME);
		return (intent != null) ;
	}

    /**
     * Returns nothing because the answer comes back later as a reply broadcast, which
     * SafeHubController handles.
     */
    public static void isSafeHubRunning() {
        sendIntent(createIntent(CMD_pingTest));
    }
    
    public static boolean StartSafeHubApp() {
    	boolean bResult = false;
		try {
			Intent launchIntent = new Intent(SAFE_HUB_START_INTENT);
			// Starting an activity from the application context, rather than from an Activity,
			// requires FLAG_ACTIVITY_NEW_TASK.
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			CogAndroidHelper.getApplicationContext().startActivity(launchIntent);
		    CLogger.Log(CLogger.LOG_INFO, MODULE, "Safe Hub API: Successfully started Safe Hub App");
			bResult = true;
		} catch (Exception e) {
		    CLogger.LogStackTrace(MODULE, "Safe Hub API: Failed to start Safe Hub App", e);
		}
    	return bResult;
	}
	
	public static void StartSafeCheck(int minutes, String location) {
	    CLogger.Log(CLogger.LOG_INFO, MODULE, "Safe Hub API: StartSafeCheck["+minutes+"]");
        Intent  lwIntent = createIntent(CMD_startSafeCheck);
        lwIntent.putExtra(EXT_safeCheckLocation, location);
        // Minutes are sent as an int extra with no range check here; SafeHubController rejects
        // values below 1 before this is reached.
        lwIntent.putExtra(EXT_safeCheckMinutes, minutes);
        sendIntent(lwIntent);
	}

	public static void StopSafeCheck() {
	    CLogger.Log(CLogger.LOG_INFO, MODULE, "Safe Hub API: StopSafeCheck[]");
        sendIntent(createIntent(CMD_stopSafeCheck));
	}

}
