/*
 * Receives push messages and registration tokens from Firebase Cloud Messaging and passes them to
 * native code. onMessageReceived packs a message's data map into a JSON string and broadcasts it
 * within this app. FCMPushNotificationReceiver then checks that the string parses as JSON and
 * hands it to CogAndroidHelper.fcmPushReceived while holding a wake lock. Tokens reach
 * CogAndroidHelper.setDevicePushId from onNewToken, which also broadcasts the id to
 * FCMGotIdReceiver. They also arrive from initaliseFCM, which fetches tokens for two sender ids on
 * worker threads. StartFcmRegistrationRetryTimer retries registration after ever longer delays,
 * deleting old tokens before fetching new ones, until ResetFcmRegistrationRetryTimer restores the
 * first delay and cancels any pending attempt.
 */
package com.melleno.selene;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.melleno.selene.annotations.CogFunc;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends FirebaseMessagingService
{
	/**
	 * Handles the in-app broadcast that onMessageReceived sends, whose intent carries the message
	 * as JSON text under the "data" extra.
	 */
	public static class FCMPushNotificationReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			CLogger.Log( CLogger.LOG_INFO, MODULE, "FCMPushNotificationReceiver::onReceive - Enter");

			// null when the broadcast carries no data; validateFCMData refuses it.
			String data = intent.getStringExtra( "data" );
			CLogger.Log( CLogger.LOG_INFO, MODULE, "FCMPushNotificationReceiver::onReceive - intent: " + intent.toString());
			CLogger.Log( CLogger.LOG_INFO, MODULE, "FCMPushNotificationReceiver::onReceive - data: " + data);

			// Reject the message if the data is invalid.
			if ( validateFCMData(data) == false )
			{
				CLogger.Log( CLogger.LOG_INFO, MODULE, "FCMPushNotificationReceiver::onReceive - Data invalid. Refusing message." + data);
				CLogger.Log( CLogger.LOG_INFO, MODULE, "FCMPushNotificationReceiver::onReceive - Exit");
				return;
			}

			CLogger.Log( CLogger.LOG_INFO, MODULE, "FCMPushNotificationReceiver::onReceive  - get FCMPushNotificationReceiver wake lock and poke timer service");
			// The wake lock is taken from the application context. It is acquired before the
			// native call and released right after it, so the device stays awake while native code
			// handles the message.
			PowerManager powerManager = (PowerManager)CogAndroidHelper.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_DIM_WAKE_LOCK, "SeleneFCMPushNotificationReceiver");
			wakeLock.acquire();

			// Everything checks out OK, so fire to the native code.
			CLogger.Log( CLogger.LOG_INFO, MODULE, "FCMPushNotificationReceiver::onReceive - calling into native");
			// Native code gets the raw JSON text, not the parsed object, so any field checks
			// beyond valid JSON syntax happen on that side.
			CogAndroidHelper.fcmPushReceived(data);
			CLogger.Log( CLogger.LOG_INFO, MODULE, "FCMPushNotificationReceiver::onReceive - release wake lock");
			wakeLock.release();
			CLogger.Log( CLogger.LOG_INFO, MODULE, "FCMPushNotificationReceiver::onReceive - Exit");

			return;
		}


		/**
		 * Accepts data only if it parses as a JSON object, so "{\"a\":\"1\"}" passes while "[1]"
		 * or "" fails. A NullPointerException from the constructor is caught too and counts as
		 * invalid. The parsed object is thrown away because only the outcome of parsing matters.
		 */
		private boolean validateFCMData(String data)
		{
			try
			{
				JSONObject jsonObject = new JSONObject(data);
			}
			catch (JSONException | NullPointerException e)
			{
				CLogger.Log( CLogger.LOG_INFO, MODULE, "FCM PushNotification::validateFCMData - invalid JSON supplied");
				return false;
			}

			return true;
		}
	}

	/**
	 * Receives the broadcast that onNewToken sends, with the token under "id". It reports the
	 * token to native code as the primary push id (flag false) and records it in s_pushid, which
	 * hasPushId tests.
	 */
	public static class FCMGotIdReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			CLogger.Log( CLogger.LOG_INFO, MODULE, "FCMGotIdReceiver::onReceive - Enter");

			String id = "";
			Bundle bundle = intent.getExtras();
			id = bundle.getString( "id" );
			CLogger.Log( CLogger.LOG_INFO, MODULE, "FCMGotIdReceiver::onReceive id=" + id);
			CogAndroidHelper.setDevicePushId(id, false);
			s_pushid = id;

			CLogger.Log( CLogger.LOG_INFO, MODULE, "FCMGotIdReceiver::onReceive - Exit");
			return;
		}
	}
	private static final int FCM_RETRY_MAX_BACKOFF_MS = 1800 * 1000;	// How long to wait, at maximum, between FCM retry attempts: 30 minutes.
	private static final int FCM_RETRY_INITIAL_MS = 30 * 1000;			// Inital retry period: 30 seconds.
	private static final int FCM_RETRY_MULTIPLIER = 2;					// Multipler for exponential backoff: 2X.
	private static Timer s_timer;										// A timer that can be started if FCM initialisation fails (e.g. no network).  Upon expiry FCM registration will be re-attempted.
	/**
	 * Zero means no retry has been scheduled since the last reset; StartFcmRegistrationRetryTimer
	 * doubles any other value up to the cap.
	 */
	private static long s_last_backoff;									// How long we last waited between FCM retry attempts in milliseconds.

	/**
	 * Empty until FCMGotIdReceiver records a token; deinitaliseFCM sets it back to empty.
	 */
	private static String s_pushid = "";

	private static final int MODULE = 100035; // Module for logging

	/**
	 * Monitor held in initaliseFCM's success callback while it tests and sets generateToken and
	 * fcmToken, so overlapping registrations start at most one fetch thread.
	 */
	private static Boolean tokenLock = false;
	/**
	 * Non-null while a token fetch thread runs. The thread sets it back to null when done, whether
	 * or not the fetch succeeded.
	 */
	private static Thread generateToken = null;
	/**
	 * Cached primary-sender token. While it is non-null, initaliseFCM starts no new fetch unless
	 * force is true.
	 */
	private static String fcmToken = null;

	static final String SENDER_ID = "YOUR_FCM_SENDER_ID";

	static final String KANDY_SENDER_ID = "YOUR_KANDY_SENDER_ID";

	/**
	 * Action names of the two in-app broadcasts: message data for FCMPushNotificationReceiver and
	 * a fresh token for FCMGotIdReceiver.
	 */
	public static String s_broadcastIntentName = "com.melleno.selene.FCMReceivedIntent";
	public static String s_gotFCMIdbroadcastName = "com.melleno.selene.FCMGotIdIntent";

	/**
	 * True once FCMGotIdReceiver has recorded a token that deinitaliseFCM has not yet cleared.
	 */
	public static boolean hasPushId()
	{
		return !s_pushid.equals("");
	}
    @CogFunc(affinity=CogFunc.Affinity.SVC)

    public static boolean IsGooglePlayServicesAvailable(JSONArray parameters)
    {
		// The same availability test gates StartFcmRegistrationRetryTimer; the parameters argument
		// is not read.
		boolean isAvailable = CogAndroidHelper.isGooglePlayServicesAvailable();
		CLogger.Log(CLogger.LOG_INFO, MODULE, "FCM: check FCM on this device, status is = " + isAvailable);
		return isAvailable;
	}

	/**
	 * Sender ids for the two tokens fetched in initaliseFCM and deleted in deinitaliseFCM; the
	 * token for this second sender is passed to setDevicePushId with true.
	 */
	public static String getKandySenderId()
	{
		return KANDY_SENDER_ID;
	}
	public static String getSenderId()
	{
		return SENDER_ID;
	}

	/**
	 * Registers on a new thread so the caller returns at once. It asks Firebase for the instance
	 * id and, on success, goes on to fetch tokens whatever the id is. With force true the cached
	 * token is dropped so a fresh fetch starts unless one is already running. With force false, a
	 * cached token or a running fetch makes the call do nothing further.
	 */
	public static void initaliseFCM(final Boolean force)
	{
		new Thread()
		{
			public void run()
			{
				CLogger.Log(CLogger.LOG_INFO, MODULE, "FCM: initialising FCM.");

				try
				{
					final FirebaseInstanceId fcm = FirebaseInstanceId.getInstance();

					fcm.getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
						@Override
						public void onSuccess(InstanceIdResult instanceIdResult) {
							String id = instanceIdResult.getId();

							if (id.equals("")) {
								CLogger.Log(CLogger.LOG_INFO, MODULE, "FCM: No id - going to register for one");
							} else {
								CLogger.Log(CLogger.LOG_INFO, MODULE, "FCM: got app id: " + id);

								CLogger.Log(CLogger.LOG_INFO, MODULE, "FCM: going to register for one anyway");
							}

							// Clearing the cache, testing both fields and assigning generateToken
							// all happen under one lock, so two callbacks cannot both see no
							// thread and start two.
							synchronized (tokenLock)
							{
								if (force)
									fcmToken = null;

								if (generateToken == null && fcmToken == null)
								{
									generateToken = new Thread()
									{
										public void run()
										{
											try
											{
												// getToken blocks on the network, hence this
												// separate thread; a null token is logged as the
												// text "null".
												fcmToken = fcm.getToken(getSenderId(), "FCM");

												String toLog = fcmToken;

												if (fcmToken == null)
													toLog = "null";

												// The primary-sender token goes to native code with
												// false and the second sender's token with true. If
												// fetching the second throws, the first has already
												// been reported and cached.
												CogAndroidHelper.setDevicePushId(fcmToken,false);

												CogAndroidHelper.setDevicePushId(fcm.getToken(getKandySenderId(), "FCM"), true);


												CLogger.Log(CLogger.LOG_INFO, MODULE, "FCM: google cloud messaging supported in this device, token: " + toLog);
											}
											catch (IOException exc)
											{
												CLogger.Log(CLogger.LOG_ALERT, MODULE, "FCM: Failed to get token, exception is: " + exc);
											}

											// Cleared outside the try so a failed fetch does not
											// block later calls. fcmToken stays null after a
											// failure, so the next initaliseFCM call fetches
											// again.
											generateToken = null;
										}
									};

									if (generateToken != null)
										generateToken.start();
								}
							}
						}
					});
					// Failure to get the instance id is only logged; no retry is scheduled from
					// here.
					fcm.getInstanceId().addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							CLogger.Log(CLogger.LOG_ALERT, MODULE, "FCM: Failed to get the app id, exception is: " + e);
						}
					});
				}
				catch (UnsupportedOperationException ex)
				{
					CLogger.Log(CLogger.LOG_ALERT, MODULE, "FCM: is NOT supported in this device, exception is: " + ex);
				}
				catch (Exception ex)
				{
					CLogger.Log(CLogger.LOG_ALERT, MODULE, "FCM: error while trying to register for FCM, exception is: " + ex);
				}
			}
		}.start();
	}

	/**
	 * Deletes the tokens for both sender ids on a new thread and returns that already started
	 * thread so a caller can join it, as the retry timer does. s_pushid is cleared after the
	 * attempt even when deletion throws, while the cached fcmToken is left alone.
	 */
	public static Thread deinitaliseFCM()
	{
		Thread deinit = new Thread()
		{
			public void run()
			{
				try
				{
					CLogger.Log(CLogger.LOG_INFO, MODULE, "deinitaliseFCM:: About to delete tokens");

					FirebaseInstanceId fcm = FirebaseInstanceId.getInstance();
					if (fcm != null )
					{
						fcm.deleteToken(getSenderId(), "FCM");
						fcm.deleteToken(getKandySenderId(), "FCM");
					}
					else
					{
						CLogger.Log(CLogger.LOG_INFO, MODULE, "deinitaliseFCM:: FirebaseInstanceId is null, tokens cannot be removed");
					}
				}

				catch (IOException exc)
				{
					CLogger.Log(CLogger.LOG_ALERT, MODULE, "FCM: failed to shutdown Firebase." + exc);
				}

				s_pushid = "";
			}
		};
		deinit.start();
		return deinit;
	}

	// FCM specfic:  start FCM push notification retry timer with exponential backoff.
	@CogFunc(affinity=CogFunc.Affinity.SVC)
	public static boolean StartFcmRegistrationRetryTimer( JSONArray parameters)
	{
		// Each call that schedules an attempt lengthens the delay: 30000 ms, then 60000, 120000,
		// 240000, 480000, 960000, then 1800000 because 1920000 is capped, and 1800000 from then
		// on. A call while a timer is pending, or without Play Services, changes nothing, and
		// every call returns true.
		CLogger.Log( CLogger.LOG_INFO, MODULE, "FCM: starting FCM retry timer.");

		// If the timer is not already running, and Google Play Services are available, then set the timer running.
		if ((CogAndroidHelper.isGooglePlayServicesAvailable()) && s_timer == null)
		{
			if (s_last_backoff == 0)															// Use the initial FCM retry period set by us above.
				s_last_backoff = FCM_RETRY_INITIAL_MS;
			else if (s_last_backoff < FCM_RETRY_MAX_BACKOFF_MS)								// Else keep backing off until we get to the max backoff period.
				s_last_backoff = Math.min(s_last_backoff * FCM_RETRY_MULTIPLIER, FCM_RETRY_MAX_BACKOFF_MS);

			CLogger.Log( CLogger.LOG_INFO, MODULE, "FCM: Backoff timer now set to " + s_last_backoff + "ms");

			// The local copy lets the task cancel its own Timer thread even after s_timer has been
			// replaced or set to null.
			final Timer timer = s_timer = new Timer();
			s_timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					CLogger.Log( CLogger.LOG_INFO, MODULE, "FCM: Retry timer fired");

					// Re-initialise FCM once the old tokens are deleted, so the deletion cannot
					// remove the new token.
					try { deinitaliseFCM().join(); } catch (InterruptedException e) { }
					// force true drops the cached token so the new registration really fetches
					// one.
					initaliseFCM(true);
					timer.cancel();
					// Clearing s_timer lets the next StartFcmRegistrationRetryTimer call schedule
					// another attempt; s_last_backoff is kept, so that attempt waits twice as
					// long.
					s_timer = null;
				}
			}, s_last_backoff);

			CLogger.Log(CLogger.LOG_INFO, MODULE, "FCM: Backoff timer started.");
		}
		else if (s_timer != null)
			CLogger.Log( CLogger.LOG_INFO, MODULE, "FCM: timer already active, doing nothing.");
		else
			CLogger.Log( CLogger.LOG_INFO, MODULE, "FCM: No Google Play Services, doing nothing.");

		return true;
	}


	// FCM specfic:  reset FCM push notification retry timer (e.g. once we have registered).
	@CogFunc(affinity=CogFunc.Affinity.SVC)
	public static boolean ResetFcmRegistrationRetryTimer( JSONArray parameters)
	{
		// Reset the backoff timer.
		s_last_backoff = 0;
		// The next StartFcmRegistrationRetryTimer call therefore waits the initial 30 seconds
		// again.
		CLogger.Log( CLogger.LOG_INFO, MODULE, "FCM: Backoff timer reset.");

		// If the timer is running, then turn it off.
		if (s_timer != null)
		{
			s_timer.cancel();
			s_timer = null;

			CLogger.Log( CLogger.LOG_INFO, MODULE, "FCM: Outstanding retry attempts canceled.");
		}

		return true;
	}

    /**
     * Called by Firebase with a refreshed token. Without an application context the token is
     * dropped. Otherwise it is broadcast within this package to FCMGotIdReceiver and also passed
     * straight to setDevicePushId as the primary id.
     */
    @Override
    public void onNewToken(String regId)
    {
        Context context = CogAndroidHelper.getApplicationContext();
        if (context == null)
            return;

        CLogger.Log(CLogger.LOG_INFO, MODULE, "FCM: regId = " + regId);
        Intent intent = new Intent(s_gotFCMIdbroadcastName);
        intent.setPackage(context.getPackageName());
        intent.putExtra("id", regId);
        context.sendBroadcast(intent);
		CogAndroidHelper.setDevicePushId(regId, false);
    }

    /**
     * A message is forwarded whole or not at all. If any key fails to go into the JSON object, no
     * broadcast is sent, and a null data map is only logged.
     */
    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        // Log when this method starts.
        CLogger.Log(CLogger.LOG_INFO, MODULE, "FCM: onMessage - Received message: " + message.getMessageId());

        // Copy every item of the push notification data into a JSON object by name and value.
        boolean problem = false;
        Map<String, String> extras = message.getData();
        if (extras != null)
        {
            JSONObject jo = new JSONObject();
            Iterator<String> it = extras.keySet().iterator();
            while (it.hasNext())
            {
                String key = it.next();
                Object value = extras.get(key);
                try
                {
                    jo.put(key, value);
                }
                catch (JSONException e)
                {
                    // Give up on the remaining keys.
                    CLogger.Log( CLogger.LOG_ALERT, MODULE, "FCM: onMessage - Received message but failed to set key " + key );
                    problem = true;
                    break;
                }
            }

            if (!problem)
            {
                // For data {"type":"call","id":"7"} the broadcast extra is the compact text of
                // those same pairs; key order follows the JSON object, not the message.
                String data = jo.toString();
                CLogger.Log(CLogger.LOG_INFO, MODULE, "FCM: onMessage - Received data: " + data);
                // Broadcast the JSON content.
                Intent intent = new Intent(s_broadcastIntentName);
                // Only this app's receivers (BackgroundService registers them) get the contents.
                intent.setPackage(getPackageName());
                intent.putExtra("data", data);
                this.sendBroadcast(intent);
                CLogger.Log(CLogger.LOG_INFO, MODULE, "FCM: onMessage - intent was fired");
            }
        }
        else
        {
			CLogger.Log( CLogger.LOG_ALERT, MODULE, "FCM: onMessage - Received message but getExtras returned empty string" );
			problem = true;
        }

        if (!problem)
            CLogger.Log( CLogger.LOG_INFO, MODULE, "FCM: onMessage - normal exit" );
    }

	/**
	 * Only logged; messages dropped on the server side are not recovered here.
	 */
	@Override
	public void onDeletedMessages()
	{
		CLogger.Log( CLogger.LOG_INFO, MODULE, "FCM: Received deleted messages notification" );
	}
	/**
	 * Send errors are only logged, and the message id is not used.
	 */
	@Override
	public void onSendError(String messageid, Exception e)
	{
		CLogger.Log( CLogger.LOG_INFO, MODULE, "FCM: Received error: " + e.getMessage());
	}
}
