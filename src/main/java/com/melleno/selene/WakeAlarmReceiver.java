/*
 * Handles a wake alarm broadcast off the main thread by reading which context set the alarm and
 * waking that context. An alarm from the background service starts that service and requests its
 * checks. An alarm from the application signals the app's timing checks. An unknown or unreadable
 * alarm does both.
 */
package com.melleno.selene;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class WakeAlarmReceiver extends AsyncBroadcastRecvTempWake {

    public static final String INTENT_EXTRA_WAKE_ALARM_ID = "CogWakeAlarmId";
    public static final String INTENT_EXTRA_WAKE_CONTEXT_TYPE_NAME = "CogWakeContextName";

    @Override
    public void onReceiveAsync(Context context, Intent intent)
    {
        // These defaults are used when the intent or its extras are missing; getInt also yields 0
        // when the id is absent.
        int alarmId = 0;
        CogAndroidHelper.ContextType wakeContextType = CogAndroidHelper.ContextType.UNKNOWN;

        CLogger.LogInsecureAlwaysCopyToADB(CLogger.LOG_INFO, 0,
                "WakeAlarmReceiver::onReceiveAsync - Entered");

        try
        {
            if (intent != null)
            {
                Bundle extras = intent.getExtras();
                if (extras != null)
                {
                    alarmId = extras.getInt(INTENT_EXTRA_WAKE_ALARM_ID);
                    // A missing name makes valueOf throw NullPointerException, and an unrecognised
                    // name makes it throw IllegalArgumentException. Both are caught below, leaving
                    // the type UNKNOWN, so the alarm still wakes both contexts.
                    wakeContextType = CogAndroidHelper.ContextType.valueOf(extras.getString(INTENT_EXTRA_WAKE_CONTEXT_TYPE_NAME));
                }
            }
        }
        catch (Exception intentDataEx)
        {
            CLogger.LogInsecureAlwaysCopyToADB(CLogger.LOG_ALERT, 0,
                    "WakeAlarmReceiver::onReceiveAsync - Exception getting intent data, err=" + intentDataEx.getMessage());
        }

        //For unknown or background service contexts start the background service (if not already running) and request checks
        if ((wakeContextType == CogAndroidHelper.ContextType.UNKNOWN) || (wakeContextType == CogAndroidHelper.ContextType.BACKGROUNDSVC))
        {
            CLogger.LogInsecureAlwaysCopyToADB(CLogger.LOG_INFO, 0,
                    "WakeAlarmReceiver::onReceiveAsync - Start background service (if not already running) and request checks, wakeId=" + alarmId + ", wakeContextType=" + wakeContextType.name());

            // A failure here is only logged; when the type is UNKNOWN, the application signal
            // below still runs.
            if (!CogAndroidHelper.svcStartReqChecksFromAnyContext(CogAndroidHelper.ServiceStartType.WAKEALARM, wakeContextType.name()))
            {
                CLogger.LogInsecureAlwaysCopyToADB(CLogger.LOG_ALERT, 0,
                        "WakeAlarmReceiver::onReceiveAsync - Failed to start background service and request checks for WAKEALARM");
            }
        }

        //if this is from unknown or an application then signal it to do the 'on timing checks' (if running)
        if ((wakeContextType == CogAndroidHelper.ContextType.UNKNOWN) || (wakeContextType == CogAndroidHelper.ContextType.APPLICATION))
        {
            CLogger.LogInsecureAlwaysCopyToADB(CLogger.LOG_INFO, 0,
                    "WakeAlarmReceiver::onReceiveAsync - Signal application timing checks (if running), wakeId=" + alarmId + ", wakeContextType=" + wakeContextType.name());

            // The label embeds the context name, e.g. "WakeAlarm[UNKNOWN]".
            CogAndroidHelper.signalTimingChecksFromAnyContext(true, "WakeAlarm[" + wakeContextType.name() + "]", 30000);
        }

        CLogger.LogInsecureAlwaysCopyToADB(CLogger.LOG_INFO, 0,
                "WakeAlarmReceiver::onReceiveAsync - Finished for wakeId=" + alarmId + ", wakeContextType=" + wakeContextType.name());
    }

}
