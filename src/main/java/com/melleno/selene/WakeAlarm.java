package com.melleno.selene;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Wake alarms for a context: setContext keeps a repeating alarm that wakes the device and hands
 * WakeAlarmReceiver the alarm's id and the context's type, so that the receiver starts the
 * background service if it is not running and asks for its checks, or signals the app's timing
 * checks.
 */
public class WakeAlarm
{
    /**
     * The alarm is inexact, so Android may batch it and fire roughly every 15 minutes rather than
     * on time.
     */
    private static final long INTERVAL_MS = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    /**
     * Setting it again replaces the alarm of that context type, since the id and request code
     * are the same.
     */
    public static void setContext(Context context)
    {
        // Any context other than BackgroundService counts as the application.
        CogAndroidHelper.ContextType type = (context instanceof BackgroundService) ? CogAndroidHelper.ContextType.BACKGROUNDSVC : CogAndroidHelper.ContextType.APPLICATION;

        Intent intent = new Intent(context, WakeAlarmReceiver.class);
        // The id is the type's ordinal; BACKGROUNDSVC logs as wakeId=2. Reordering ContextType
        // changes both ids and request codes.
        intent.putExtra(WakeAlarmReceiver.INTENT_EXTRA_WAKE_ALARM_ID, type.ordinal());
        intent.putExtra(WakeAlarmReceiver.INTENT_EXTRA_WAKE_CONTEXT_TYPE_NAME, type.name());
        // FLAG_UPDATE_CURRENT keeps one PendingIntent per request code and refreshes its extras.
        // Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, type.ordinal(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Elapsed time keeps counting while asleep and the alarm wakes the device. The first
        // firing is one interval from now, not immediately.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + INTERVAL_MS, INTERVAL_MS, pendingIntent);
        CLogger.Log(CLogger.LOG_INFO, 0, "WakeAlarm::setContext - wake alarm set every " + INTERVAL_MS + "ms, wakeId=" + type.ordinal() + ", wakeContextType=" + type.name());
    }
}
