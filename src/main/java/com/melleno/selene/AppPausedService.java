/*
 * Runs a bound service that clients drive through a Messenger, switching it into or out of
 * foreground mode. A pause message makes it start foreground mode, which shows a notification; a
 * resume message stops foreground mode and removes it. Both are handed to Notifications on the
 * main thread. Unbinding stops the service, and destroying it removes the notification again.
 */
package com.melleno.selene;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class AppPausedService extends Service
{
    private static final int MODULE = 100035;

    public static final int MSG_NOTIFY_APP_PAUSED  = 1;
    public static final int MSG_NOTIFY_APP_RESUMED = 2;

    /**
     * Stays null until the first onBind, then serves every later bind of this service instance.
     */
    private Messenger m_bindingMessenger = null;

    private static class BindingMessageHandler extends Handler
    {
        /**
         * Kept so that the posted lambdas can pass the owning service to Notifications.
         */
        private Service m_service = null;

        BindingMessageHandler (Service service)
        {
            m_service = service;
        }

        @Override
        public void handleMessage (Message msg)
        {
            // Codes other than the two notify codes go to the base Handler.
            switch (msg.what)
            {
                case MSG_NOTIFY_APP_PAUSED:
                    // We got to do the startForeground from the UI thread
                    new Handler (Looper.getMainLooper()).post
                    (
                        () ->
                        {
                            CLogger.Log (CLogger.LOG_INFO, MODULE, "BindingMessageHandler::handleMessage - Starting service foreground mode (creating notification");
                            Notifications.appPausedSvcStartForeground (m_service);
                        }
                    );
                    return;

                case MSG_NOTIFY_APP_RESUMED:
                    // We got to do the stopForeground from the UI thread
                    new Handler (Looper.getMainLooper()).post
                    (
                        () ->
                        {
                            CLogger.Log (CLogger.LOG_INFO, MODULE, "BindingMessageHandler::handleMessage - Stopping service foreground mode (removing notification)");
                            Notifications.appPausedSvcStopForeground (m_service);
                        }
                    );
                    return;
            }

            super.handleMessage (msg);
        }
    }

    @Override
    public void onDestroy ()
    {
        CLogger.Log (CLogger.LOG_INFO, MODULE, "AppPausedSvc::onDestroy - Stopping service foreground mode (removing notification)");
        Notifications.appPausedSvcStopForeground (this);
    }

    @Override
    public IBinder onBind (Intent intent)
    {
        // Creating the messenger only once means repeated binds share one handler, not a new one
        // per client.
        if (m_bindingMessenger== null)
            m_bindingMessenger = new Messenger (new BindingMessageHandler (this));
        CLogger.Log (CLogger.LOG_INFO, MODULE, "AppPausedSvc::onBind - returning binder from our messenger object");
        return m_bindingMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        CLogger.Log (CLogger.LOG_INFO, MODULE, "AppPausedSvc::onUnbind - stopping our service");
        // Android calls onUnbind once all clients have disconnected, so the service stops as soon
        // as nobody is bound.
        stopSelf();

        // We don't return true (meaning onRebind is capable of re-binding to us)
        return false;
    }
}
