package com.melleno.selene;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PluginPackageBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CLogger.Log(CLogger.LOG_INFO, MODULE, "PluginPackageBroadcastReceiver::onReceive - Enter");
        
        // getAction() is assumed to be non-null; a null action would throw on the equals call
        // below.
        String action = intent.getAction();
        CLogger.Log(CLogger.LOG_INFO, MODULE, "PackageBroadcastReceiver::onReceive installed packages have changed - reason:" + action);
        // Call updateInstalledPlugins unless a package has merely been changed.
        if (!action.equals(Intent.ACTION_PACKAGE_CHANGED)){    
            // The application context may not have been set yet on CogAndroidHelper, in which case getApplicationContext returns null
            if (CogAndroidHelper.getApplicationContext() == null) {
                // The context must be set before updateInstalledPlugins runs, since that method
                // returns false when no application context is available.
                CogAndroidHelper.setApplicationContext(context.getApplicationContext());    
                CogAndroidHelper.initPlatformMethodRegistry();            
            }
            PluginManager.instance().updateInstalledPlugins();
        }
        CLogger.Log(CLogger.LOG_INFO, MODULE, "PluginPackageBroadcastReceiver::onReceive - Exit");        
    }

    public static final int MODULE = 100048;
}
