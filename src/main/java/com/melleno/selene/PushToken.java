package com.melleno.selene;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;

/**
 * Obtains an FCM token on a background thread and passes it to the native layer through pushSetId.
 * Repeated requests are merged through s_tokenGenerationFlag, so at most one generation thread is
 * referenced at a time.
 */
public class PushToken {

    static private final Object s_tokenGenerationSyncLock = new Object();
    /**
     * Set by generateTokenReqsBootstrap and read-and-cleared by the worker thread, always while
     * holding s_tokenGenerationSyncLock.
     */
    static private Boolean s_tokenGenerationFlag = false;
    /**
     * Null when no worker is running. The worker clears it under the lock once it sees no further
     * request.
     */
    static private CThread s_tokenGenerationThread = null;
    static private FirebaseInstanceId s_firebaseInstanceId = null;
    /**
     * The last token accepted as new. If a later delete-then-get returns this same value, that
     * value is rejected and an empty string is passed on instead.
     */
    static private String s_lastValidFcmToken = null;

    private static final String TOKEN_SCOPE = "FCM";
    private static final int MODULE = 100035;
    private static final String SENDER_ID = "827920620577";

    /**
     * Each pass deletes the current token, fetches a new one, and passes it on. Passes repeat
     * while requests keep arriving during a pass.
     */
    private static class TokenGeneration implements Runnable {
        public void run()
        {
            String FcmToken;
            Boolean TokenGenerationFlagCached = false;

            //This thread is expected to be signalled and potentially started off several times with a quick succession of signals.  It could be started by another signal in between
            //FCM initialisation and generation or in between clearing and regeneration - in these cases this is due to the token getting regenerated and it makes sense for it
            //to be done again.  To make sure there is at least one regeneration after the last thread start before invoking the token regeneration, the following is done:
            //1. Immediately on thread starting it reads and clears the token generation flag
            //2. After initialising/(de)generation if the flag is set, the regeneration is repeated (also checking the flag).

            //Check and reset tokenGenerationFlag, if set we will continue trying to generate tokens.  It should only become set if the thread is not surrently running
            //so if set, this is possibly due to a potential zero-width timing window if generation signalled again in between finishing the loop and executing thread code
            //to clear the calling and null the reference.
            synchronized (s_tokenGenerationSyncLock) {
                TokenGenerationFlagCached = s_tokenGenerationFlag;
                s_tokenGenerationFlag = false;
            }

            while (TokenGenerationFlagCached)
            {
                //On initialisation (or first thread generation) the stored 'last valid' token will be null as will the Firebase stored token.  Inorder to
                //handle Firebase quirks with regenerating the same tokens that get deleted an attempt is made to get the stored token from Firebase.  If
                //this succeeds, this 'resets' the 'last valid' token which prevents subsequent regeneration attempts failing if the regeneration is the same
                //as the deleted token.
                if (s_lastValidFcmToken == null)
                {
                    try
                    {
                        CLogger.LogInsecureAlwaysCopyToADB(CLogger.LOG_INFO, MODULE, "PushToken(thread) - Initialising 'last valid' FCM token from Firebase");
                        // s_firebaseInstanceId is read here without the lock. This relies on the
                        // bootstrap setting it to non-null before the thread is started.
                        s_lastValidFcmToken = s_firebaseInstanceId.getToken(SENDER_ID, TOKEN_SCOPE);

                        if (s_lastValidFcmToken != null)
                        {
                            CLogger.LogInsecureAlwaysCopyToADB(CLogger.LOG_INFO, MODULE, "PushToken(thread) - Initialised 'last valid' FCM token: "+s_lastValidFcmToken);
                        }
                        else
                        {
                            CLogger.LogInsecureAlwaysCopyToADB(CLogger.LOG_WARNING, MODULE, "PushToken(thread) - Whilst initialising 'last valid' FCM token Firebase getToken returned 'null'");
                        }

                    }
                    catch (Exception ex)
                    {
                        CLogger.Log(CLogger.LOG_WARNING, MODULE, "PushToken(thread) - Exception whilst initialising 'last valid' FCM token");
                        CLogger.LogInsecureAlwaysCopyToADB(CLogger.LOG_WARNING, MODULE, "PushToken(thread) - Actual exception whilst initialising 'last valid' FCM token, err="+ex);
                    }
                }

                // Delete Token
                try
                {
                    CLogger.LogInsecureAlwaysCopyToADB(CLogger.LOG_INFO, MODULE, "PushToken(thread) - Deleting existing token (if any)");
                    // A failed delete is only logged. The fetch below still runs, and its result
                    // is then judged against s_lastValidFcmToken.
                    s_firebaseInstanceId.deleteToken(SENDER_ID, TOKEN_SCOPE);
                }
                catch (Exception ex)
                {
                    CLogger.LogInsecureAlwaysCopyToADB(CLogger.LOG_WARNING, MODULE, "PushToken(thread) - Exception whilst deleting token");
                    CLogger.Log(CLogger.LOG_WARNING, MODULE, "PushToken(thread) - Actual exception whilst deleting token, err="+ex);
                }

                // Get new token
                try
                {
                    CLogger.LogInsecureAlwaysCopyToADB(CLogger.LOG_INFO, MODULE, "PushToken(thread) - Getting FCM token");
                    FcmToken = s_firebaseInstanceId.getToken(SENDER_ID, TOKEN_SCOPE);
                }
                catch (Exception ex)
                {
                    CLogger.Log(CLogger.LOG_WARNING, MODULE, "PushToken(thread) - Exception whilst generating token");
                    CLogger.LogInsecureAlwaysCopyToADB(CLogger.LOG_WARNING, MODULE, "PushToken(thread) - Actual exception whilst generating token, err="+ex);
                    FcmToken = null;
                }

                if (FcmToken == null)
                {
                    CLogger.LogInsecureAlwaysCopyToADB(CLogger.LOG_WARNING, MODULE, "PushToken(thread) - FCM getToken returned 'null' so no token available to use");
                    // A failed fetch and a rejected token both reach pushSetId as an empty string,
                    // never as null.
                    FcmToken = "";
                }
                else if ((s_lastValidFcmToken != null) && (FcmToken.equals(s_lastValidFcmToken)))
                {
                    CLogger.LogInsecureAlwaysCopyToADB(CLogger.LOG_WARNING, MODULE, "PushToken(thread) - FCM getToken returned token which is the same as the 'last valid' token, token has not been regenerated so we will not use the new token'");
                    // An unchanged token means deletion did not regenerate it. s_lastValidFcmToken
                    // is left as it is.
                    FcmToken = "";
                }
                else
                {
                    //FCM generation has returned a new token so treat this (e.g. cache) as a valid and usable token
                    CLogger.LogInsecureAlwaysCopyToADB(CLogger.LOG_INFO, MODULE, "PushToken(thread) - Storing new  FCM token as 'last valid' token: "+FcmToken);
                    s_lastValidFcmToken = FcmToken;
                }

                CLogger.Log(CLogger.LOG_INFO, MODULE, "PushToken(thread) - Updating stored cloud push id, FCM token="+FcmToken);

                //Cache token locally even if we deemed it wasn't valid
                PushToken.pushSetId(FcmToken);

                //Check and reset tokenGenerationFlag (if set then we will try and generate again)
                synchronized (s_tokenGenerationSyncLock) {
                    // Clearing the thread reference inside the same lock used by the requester
                    // matters. A request arriving after this check either sets the flag before it
                    // (and is picked up here) or sees a null reference and starts a new thread. So
                    // no request is lost.
                    TokenGenerationFlagCached = s_tokenGenerationFlag;
                    s_tokenGenerationFlag = false;

                    if (TokenGenerationFlagCached)
                    {
                        CLogger.LogInsecureAlwaysCopyToADB(CLogger.LOG_INFO, MODULE, "PushToken(thread) - Generating tokens again (as generation flag is set)");
                    }
                    else
                    {
                        CLogger.LogInsecureAlwaysCopyToADB(CLogger.LOG_INFO, MODULE, "PushToken(thread) - Finished");
                        PushToken.s_tokenGenerationThread = null;
                    }
                }
            }
        }
    }

    /**
     * Returns true once a generation request is recorded, whether a thread was started or one was
     * already running. Returns false if Play Services is not detected, no instance ID is obtained,
     * or an exception occurs.
     */
    public static boolean generateTokenReqsBootstrap()
    {
        try {
            if (IsGooglePushAvailable(new JSONArray()))
            {
                synchronized (s_tokenGenerationSyncLock) {
                    if (s_firebaseInstanceId == null)
                    {
                        CLogger.LogInsecureAlwaysCopyToADB(CLogger.LOG_INFO, MODULE, "PushToken - Getting FCM instance ID");
                        s_firebaseInstanceId = FirebaseInstanceId.getInstance();
                        if (s_firebaseInstanceId == null)
                        {
                            CLogger.LogInsecureAlwaysCopyToADB(CLogger.LOG_WARNING, MODULE, "PushToken - Failed to get FCM instance ID");
                            return false;
                        }
                    }

                    // The flag is set before the alive check so that an already-running worker
                    // picks it up at its next check.
                    s_tokenGenerationFlag = true;

                    // The isAlive check also covers a thread that ended without clearing the
                    // reference.
                    if ((s_tokenGenerationThread == null) || (!s_tokenGenerationThread.isAlive()))
                    {
                        s_tokenGenerationThread = new CThread("FCMPushToken", new TokenGeneration());
                        s_tokenGenerationThread.start();
                        CLogger.LogInsecureAlwaysCopyToADB(CLogger.LOG_INFO, MODULE, "PushToken - Started token generation thread (generation flag has been set)");
                    }
                    else
                    {
                        CLogger.LogInsecureAlwaysCopyToADB(CLogger.LOG_INFO, MODULE, "PushToken - Token generation thread is already running (generation flag has been set)");
                    }

                    return true;
                }

            } else
            {
                CLogger.LogInsecureAlwaysCopyToADB(CLogger.LOG_WARNING, MODULE, "PushToken - No Google Play Services currently available");
            }
        } catch (UnsupportedOperationException e) {
            CLogger.LogInsecureAlwaysCopyToADB(CLogger.LOG_ALERT, MODULE, "PushToken - FCM is NOT supported in this device, exception is: " + e.getMessage());
        } catch (Exception e) {
            CLogger.LogInsecureAlwaysCopyToADB(CLogger.LOG_ALERT, MODULE, "PushToken - Exception occurred : " + e.getMessage());
        }

        return false;
    }

    /**
     * args is ignored. This always runs a full bootstrap.
     */
    public static boolean reregisterPush(JSONArray args) {
        CLogger.LogInsecureAlwaysCopyToADB(CLogger.LOG_INFO, 0, "PushToken - Native layer requested re-registration, triggering of token (re)generation");
        return generateTokenReqsBootstrap();
    }

    /**
     * args is ignored. Availability means only that the package com.google.android.gsf is
     * installed. Any exception is reported as unavailable.
     */
    public static boolean IsGooglePushAvailable(JSONArray args) {
        try {
            // Check if GP Services are installed
            JSONArray playServs = new JSONArray();
            playServs.put("com.google.android.gsf");

            if (CogAndroidHelper.AppInstalled(playServs)) {
                return true;
            }
            else
            {
                CLogger.LogInsecureAlwaysCopyToADB(CLogger.LOG_WARNING, 0, "PushToken - Google Play Services NOT available");
            }
        } catch (Exception e) {
            CLogger.LogInsecureAlwaysCopyToADB(CLogger.LOG_ALERT, 0, "PushToken - Exception whilst determining if Google Play Services is available: " + e.getMessage());
        }
        return false;
    }

    // Native method
    static native void pushSetId(String token);
}
