package com.melleno.selene;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		CLogger.Log(CLogger.LOG_INFO,0,"BootReceiver::onReceive");
		Intent bgSerIntent = new Intent(context, BackgroundService.class);
		// Tells onStartCommand that this start came from boot, which makes BootThread skip the
		// restart message.
		bgSerIntent.putExtra("onBoot", true);
		try
		{
			// start the background service from the broadcast receiver, as a foreground service on Android O and later
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
				context.startForegroundService(bgSerIntent);
			else
				context.startService(bgSerIntent);
		}
		catch (Exception e)
		{
			// Log results of attempting to start background service at boot.
			CLogger.Log(CLogger.LOG_ALERT, 0,"BootReceiver::onReceive - Failed to start service on boot, error: " + e.getMessage());
		}
	}
}
