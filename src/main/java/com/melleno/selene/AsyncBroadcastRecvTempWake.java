package com.melleno.selene;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * A receiver whose work runs in onReceiveAsync on a thread of its own: the broadcast is kept
 * pending (goAsync) and the device is held awake until the work is done, or at most
 * WAKE_TIMEOUT_MS.
 */
public abstract class AsyncBroadcastRecvTempWake extends BroadcastReceiver
{
    private static final long WAKE_TIMEOUT_MS = 60000;

    @Override
    public final void onReceive(final Context context, final Intent intent)
    {
        // goAsync must be called inside onReceive. It keeps the broadcast open after onReceive
        // returns, until the worker thread calls finish.
        final PendingResult pendingResult = goAsync();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Selene:" + getClass().getSimpleName());
        // With a timeout, a worker that hangs keeps the device awake for no more than 60 s.
        wakeLock.acquire(WAKE_TIMEOUT_MS);

        // A process started only for this broadcast has no application context set yet, and the
        // helper's calls need it.
        if (CogAndroidHelper.getApplicationContext() == null)
            CogAndroidHelper.setApplicationContext(context);

        new CThread(getClass().getSimpleName(), () ->
        {
            try
            {
                onReceiveAsync(context, intent);
            }
            finally
            {
                // The lock may already have timed out, and releasing it then would throw.
                if (wakeLock.isHeld())
                    wakeLock.release();
                // In finally, so the broadcast is completed and the lock let go even when
                // onReceiveAsync throws.
                pendingResult.finish();
            }
        }).start();
    }

    /**
     * Runs on a CThread named after the subclass, never on the main thread.
     */
    public abstract void onReceiveAsync(Context context, Intent intent);
}
