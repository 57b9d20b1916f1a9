/*
 * Runs a start or stop safe-check request against the external app and reports the outcome to the
 * JavaScript workflow. A request is stored as the waiting command, and then the app is pinged. A
 * success reply sends the waiting command at once. A failure reply, or 5 s with no reply, first
 * launches the app. The reply to the sent command is then turned into a result code. State lives
 * in the single instance and is changed by the CogFunction entry points, posted Handler callbacks
 * and the broadcast receiver, which must be registered for any reply to arrive.
 */
package com.melleno.selene;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

public class SafeHubController
{
    static final int MODULE = 100069;

    /**
     * Only each constant's ordinal reaches the workflow, so the order is part of the contract:
     * SUCCESS is 0, NOT_AUTHED is 3 and INVALID_LOCATION is 6. Inserting or reordering constants
     * shifts these numbers.
     */
    private enum CogFuncResultCodes {
        SUCCESS,
        FAILED,
        NOT_INSTALLED,
        NOT_AUTHED,
        NOT_STARTING,
        INVALID_INTERVAL,
        INVALID_LOCATION
    }

    /**
     * IS_RUNNING marks a pending ping, and the *_CONFIRM values mark a command that was sent and
     * is awaiting its reply. SAFE_CHECK_START and SAFE_CHECK_STOP are used as waiting commands.
     */
    private enum SafeHubCommand {
        NONE,
        IS_RUNNING,
        SAFE_CHECK_START,
        SAFE_CHECK_START_CONFIRM,
        SAFE_CHECK_STOP,
        SAFE_CHECK_STOP_CONFIRM,
    }
    
    static private SafeHubController s_inst = new SafeHubController(); // only have 1 instance!
    public static SafeHubController getInstance() { return s_inst; }

	public static String SAFE_HUB_EVENT_NAME = "SAFEHUB_EVENTS";
	public static String SAFE_HUB_EVENT_TYPE = "SAFEHUB_EVENTS_STATUS";

    // JSon command object fields
    public static String EVENT_ITEMNAME = "itemName";
    public static String EVENT_TYPE = "eventType";
    public static String EVENT_PARAMETER = "parameter";
    
	// Our broadcast receiver
	private static final IntentFilter safeHubAppCommandIntentFilter = new IntentFilter(SafeHubAPI.CIQ_BROADCAST_RECEIVER);
	/**
	 * A single shared receiver serves every registration, and every reply is routed to the
	 * singleton instance.
	 */
	static final BroadcastReceiver safeHubAppCommandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SafeHubController.getInstance().safeHubResponseHandler(intent);
		}
	};
    
    // The command we are currently waiting for a response for - ignore all other responses
    private SafeHubCommand commandInProgress = SafeHubCommand.NONE;
    
    // The command we are going to execute as soon as current command completes.
    private SafeHubCommand commandWaiting = SafeHubCommand.NONE;

    // Waiting command saved parameters
    private String waitingDescription;
    private Integer waitingInterval;

    /**
     * Runs 5 s after a ping. If no reply has moved the state off IS_RUNNING, the app is taken to
     * be not running and is launched.
     */
    private synchronized void doRunningTimeout() {
    	if(commandInProgress == SafeHubCommand.IS_RUNNING) {
    		doStartSafeHubApp();
    	}
    }
    
    private Boolean tryStartSafeHubApp() {
    	if(SafeHubAPI.isSafeHubInstalled() == true) {
    		commandInProgress = SafeHubCommand.IS_RUNNING;
    		SafeHubAPI.isSafeHubRunning();
    		// new Handler() binds to the calling thread's Looper, so this must run on a thread
    		// that has one; the posted callbacks then run on that thread too.
    		final Handler handler = new Handler();
    		handler.postDelayed(() -> doRunningTimeout(),
          		    5000L);
    		return true;
    	}
    	// When the app is not installed, nothing is sent and no result goes to the workflow; the
    	// method only returns false.
    	return false;
    }
    
    private void doStartSafeHubApp() {
    	if(SafeHubAPI.StartSafeHubApp() == true) {
    		final Handler handler = new Handler();
    		// The waiting command is sent 200 ms after the launch, without waiting for any reply
    		// from the app.
    		handler.postDelayed(() -> doWaitingCommand(),
          		    200L);
    	} else {
    	    CLogger.Log(CLogger.LOG_ALERT, MODULE, "Safe Hub Controller: Failed to launch Safe Hub App.");
    	    sendResult(CogFuncResultCodes.NOT_STARTING, null);
    	}
    }
    
    // Called by a CogFunction
    public Boolean startSafeCheck(Integer interval, String location) {
    	// Validation failures are reported to the workflow straight away and leave the current
    	// waiting command untouched.
    	if(interval < 1) {
    	    CLogger.Log(CLogger.LOG_CRIT, MODULE, "Safe Hub Controller: Invalid interval value (1 >= value): " + interval);
    	    sendResult(CogFuncResultCodes.INVALID_INTERVAL, "(1 >= value): " + interval);
    		return false;
    	}
    	if(location == null || location.isEmpty()) {
    	    CLogger.Log(CLogger.LOG_CRIT, MODULE, "Safe Hub Controller: Invalid location value (null or empty)");
    	    sendResult(CogFuncResultCodes.INVALID_LOCATION, "null or empty");
    		return false;
    	}
    	// These fields are overwritten, so a second request made before the first is sent replaces
    	// it.
    	commandWaiting = SafeHubCommand.SAFE_CHECK_START;
    	waitingInterval = interval;
    	waitingDescription = location;
		return tryStartSafeHubApp();
    }
    
    // Called by a CogFunction
    public Boolean stopSafeCheck() {
    	commandWaiting = SafeHubCommand.SAFE_CHECK_STOP;
		return tryStartSafeHubApp();
    }
    
    /**
     * Called after a successful ping or after a launch. Example: after startSafeCheck(15, "Yard")
     * this sets the state to SAFE_CHECK_START_CONFIRM, clears commandWaiting and sends
     * StartSafeCheck(15, "Yard"). A second call then finds NONE and clears commandInProgress as
     * well.
     */
    private synchronized void doWaitingCommand() {
    	// decide which type we need next. Either us stage 1 for starting or stopping, or stage 2 to confirm the action started/stopped.
		switch (commandWaiting) {
			case NONE:
		    case IS_RUNNING:
		    	commandInProgress = SafeHubCommand.NONE;
		    	commandWaiting = SafeHubCommand.NONE;
		    	break;
			case SAFE_CHECK_START:
				commandInProgress = SafeHubCommand.SAFE_CHECK_START_CONFIRM;
		    	commandWaiting = SafeHubCommand.NONE;
				SafeHubAPI.StartSafeCheck(waitingInterval, waitingDescription);
				break;
			case SAFE_CHECK_STOP:
				commandInProgress = SafeHubCommand.SAFE_CHECK_STOP_CONFIRM;
		    	commandWaiting = SafeHubCommand.NONE;
				SafeHubAPI.StopSafeCheck();
				break;
		}
    }

    private void handleIsRunningResponse(String result) {
    	// A FAIL reply to the ping means the app is not running, so it is launched. Any other
    	// value leaves the state at IS_RUNNING, and the 5 s timeout then handles it.
    	if(result.equalsIgnoreCase(SafeHubAPI.RST_returnIntentSuccessValue)) {
			doWaitingCommand();
    	} else if (result.equalsIgnoreCase(SafeHubAPI.RST_returnIntentFailureValue)) {
    		doStartSafeHubApp();
    	}
    }

    /**
     * Unlike the stop handler, this keeps commandInProgress as it is. Example: a "SUCCESS:" reply
     * sends {"result":0}.
     */
    private void handleStartSafeCheckResponse(String result) {
    	if(result.equalsIgnoreCase(SafeHubAPI.RST_returnIntentFailureValue)) {
    		sendResult(CogFuncResultCodes.FAILED, null);
    	} else if (result.equalsIgnoreCase(SafeHubAPI.RST_returnIntentSuccessValue)) {
    		sendResult(CogFuncResultCodes.SUCCESS, null);
    	}
    }

    private void handleStopSafeCheckResponse(String result) {
    	// Cleared before the result is sent, so later SUCCESS or FAIL replies are dropped until a
    	// new request is made.
    	commandInProgress = SafeHubCommand.NONE;
    	if(result.equalsIgnoreCase(SafeHubAPI.RST_returnIntentFailureValue)) {
    		sendResult(CogFuncResultCodes.FAILED, null);
    	} else if (result.equalsIgnoreCase(SafeHubAPI.RST_returnIntentSuccessValue)) {
    		sendResult(CogFuncResultCodes.SUCCESS, null);
    	}
    }

    public void safeHubResponseHandler(Intent intent) {
    	
    	String retIntentValue = null;
        CLogger.Log(CLogger.LOG_INFO, MODULE, "Safe Hub Controller: Received action: " + intent.getAction());
		
 		final Bundle extras = intent.getExtras(); 
		if (extras != null) {
			final Set<String> keys = extras.keySet();
			// Keys are matched ignoring case; if several keys match, the last one iterated wins.
			for (String key : keys) {
				if (key.equalsIgnoreCase(SafeHubAPI.RIT_returnIntentValue)) {
					retIntentValue = extras.getString(key);
				}
			}
		}
        CLogger.Log(CLogger.LOG_INFO, MODULE, "Safe Hub Controller: Received return intent value: " + retIntentValue);

        // Nothing to handle without a return value
        if (retIntentValue == null) {
            return;
        }

        // A not-authorised reply aborts whatever is pending, in any state, and reports NOT_AUTHED
        // (ordinal 3).
        if (retIntentValue.equalsIgnoreCase(SafeHubAPI.RST_returnIntentNotAuthorisedValue)) {
            CLogger.Log(CLogger.LOG_INFO, MODULE, "Safe Hub Controller: Received not-authorised response.");
        	commandWaiting = SafeHubCommand.NONE;
        	commandInProgress = SafeHubCommand.NONE;
    		sendResult(CogFuncResultCodes.NOT_AUTHED, null);
        } else if (retIntentValue.equalsIgnoreCase(SafeHubAPI.RST_returnIntentUnknownCommandValue)) {
            CLogger.Log(CLogger.LOG_INFO, MODULE, "Safe Hub Controller: Received no-op (unknown command) response, ignoring");
        } else {
        	// Other replies are routed by the pending state. In NONE they match no case and are
        	// dropped.
        	switch(commandInProgress) {
        		case SAFE_CHECK_START:
        		case SAFE_CHECK_START_CONFIRM:
        			handleStartSafeCheckResponse(retIntentValue);
        			break;
        		case SAFE_CHECK_STOP:
        		case SAFE_CHECK_STOP_CONFIRM:
        			handleStopSafeCheckResponse(retIntentValue);
        			break;
        		case IS_RUNNING:
        			handleIsRunningResponse(retIntentValue);
        			break;
        	}
        }
    }

    /**
     *
     *
     *  COG Functions
     *
     *
     */

    public static Boolean safeHubStartSafeCheck(JSONArray args) {
        Integer interval;
        String location;
        try {
        	// Expects [interval, location]. A missing or non-numeric element raises JSONException,
        	// which is rethrown as an Error rather than reported to the workflow.
        	interval = args.getInt(0);
        	location = args.getString(1);
        	return SafeHubController.getInstance().startSafeCheck(interval, location);
        }
        catch (JSONException e) {
        	CLogger.Log(CLogger.LOG_INFO, MODULE, "Safe Hub Controller: failed to get parameters:" + e.toString());
         	throw new Error("safeHubStartSafeCheck - failed to get parameters:");
        }
    }

    public static Boolean safeHubStopSafeCheck(JSONArray args) {
        return SafeHubController.getInstance().stopSafeCheck();
    }
    
    /**
     *
     *
     *  Send to workflow
     *
     *
     */
    
    public static String  RESULT = "result";
    public static String  RESULT_CAUSE = "result_cause";

	// Send result to the workflow
    public static void sendResult(CogFuncResultCodes result, String cause) {
    	try {
    		JSONObject recvdObj = new JSONObject();
    		
    		// Example: INVALID_INTERVAL with cause "(1 >= value): 0" gives
    		// {"result":5,"result_cause":"(1 >= value): 0"}. A null or empty cause is left out.
    		recvdObj.put(RESULT, result.ordinal());
            if (cause != null && cause.length() > 0) {
            	recvdObj.put(RESULT_CAUSE, cause);
            }
            sendToJavascript(SAFE_HUB_EVENT_NAME, SAFE_HUB_EVENT_TYPE, recvdObj);
    	}
    	catch(JSONException eJson) {
            CLogger.LogStackTrace(MODULE, "Exception sending Safe Hub command result to Workflow", eJson); 
    	}
	}
    
    // The super function of the above
    public static void sendToJavascript(String eventName, String eventType, JSONObject params) {
    	try {
	    	JSONObject recvdObj = new JSONObject();
	    	recvdObj.put(EVENT_ITEMNAME, eventName);
	    	recvdObj.put(EVENT_TYPE, eventType);
	    	recvdObj.put(EVENT_PARAMETER, params);
	    	// The JSON text goes into the script as an object literal, e.g. cog.core.callCallback
	    	// ( "cog.events.fireEventWithObject",
	    	// {"itemName":"SAFEHUB_EVENTS","eventType":"SAFEHUB_EVENTS_STATUS","parameter":{"result":0}});
	    	CogAndroidHelper.performEval("cog.core.callCallback ( \"cog.events.fireEventWithObject\", " + recvdObj.toString() + ");");
		}
		catch(JSONException eJson) {
            CLogger.LogStackTrace(MODULE, "Exception sending Safe Hub command result to Workflow", eJson); 
		}
    }

	/**
	 *
	 *
	 *  Broadcast Receiver Registration
	 *
	 *
	 */

	public static void registerBroadcastReceiver(Context context) {
		CLogger.Log(CLogger.LOG_INFO, MODULE, "Registering Safe Hub Broadcast Receiver");
		// Without this registration no reply reaches safeHubResponseHandler. Only the 5 s timeout
		// path can then move a request forward, and no SUCCESS or FAILED result is ever reported.
		context.registerReceiver(safeHubAppCommandReceiver, safeHubAppCommandIntentFilter);
	}


	public static void unRegisterBroadcastReceiver(Context context) {
		CLogger.Log(CLogger.LOG_INFO, MODULE, "Unregistering Safe Hub Broadcast Receiver");
		// Android throws IllegalArgumentException if the receiver is not currently registered with
		// this context.
		context.unregisterReceiver(safeHubAppCommandReceiver);
	}
}
