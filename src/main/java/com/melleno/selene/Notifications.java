/*
 * Keeps one live status notification for a background service and one fixed notification for a
 * paused-app service, and redraws the first from state passed in as JSON arrays. initForContext
 * must run first: it stores the application context and notification manager, then builds the
 * single instance s_inst, whose constructor prepares the channels and builders. Each public static
 * notify* entry point checks s_inst and hands its arguments to a synchronized sync* method, which
 * parses them, updates the instance fields and calls refreshBackgroundServiceNotification to
 * rebuild and repost under one fixed ID. Tapping either notification sends
 * NOTIFICATION_TAPPED_INTENT to NotificationTappedReceiver, which drops the user notification and
 * brings DefaultActivity forward. The receiver is registered by backgroundSvcStartForeground and
 * unregistered by backgroundSvcStopForeground.
 */
package com.melleno.selene;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.melleno.selene.annotations.CogFunc;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Notifications
{
    /**
     * Handles the broadcast sent by tapping either notification, because both use a content intent
     * with the NOTIFICATION_TAPPED_INTENT action. An instance exists only between
     * backgroundSvcStartForeground and backgroundSvcStopForeground, which create and release it.
     */
    public static class NotificationTappedReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            CLogger.Log(CLogger.LOG_INFO, 0, "NotificationTapped::onReceiveAsync - Entered");

            // The two steps have separate try blocks, so a failure while clearing the user
            // notification does not stop the relaunch, and the reverse. When s_inst is still null
            // (before initForContext), only the relaunch happens.
            try {
                if (null != s_inst) {
                    s_inst.syncOnRemoveUserNotification();
                }
            } catch (Exception e1) {
                CLogger.Log(CLogger.LOG_ALERT, 0, "NotificationTapped::onReceiveAsync - Exception removing user notification: " + e1.getMessage());
            }

            try {
                relaunchApp(context);
            } catch (Exception e2) {
                CLogger.Log(CLogger.LOG_ALERT, 0, "NotificationTapped::onReceiveAsync - Exception relaunching app: " + e2.getMessage());
            }
            CLogger.Log(CLogger.LOG_INFO, 0, "NotificationTapped::onReceiveAsync - Finished");
        }
    }

    /**
     * Non-null only while registered. backgroundSvcStopForeground checks it before unregistering
     * and then clears it, so a second stop does not unregister again.
     */
    private static NotificationTappedReceiver s_notificationTappedReceiver;
    /**
     * Holds the application context rather than the caller's, so this static field does not keep
     * an activity or service alive. It is set in initForContext and read by nearly every method
     * here.
     */
    private static Context s_context;
    private static NotificationManagerCompat s_notificationManager;
    /**
     * Guards s_resourceMap. getBitmapFromResourceId is reached both from synchronized instance
     * methods and from the static paused-notification builder, and those share no other lock.
     */
    private static Object s_resourceMapSyncLock = new Object();
    /**
     * Cache of decoded bitmaps, keyed by the resource id that was actually decoded. Nothing here
     * removes entries, so a drawable that decodes successfully is decoded once and reused on every
     * later redraw.
     */
    private static HashMap<Integer, Bitmap> s_resourceMap = new HashMap<Integer, Bitmap>();
    /**
     * The one instance built by initForContext. Every public entry point logs and returns early
     * while it is null.
     */
    private static Notifications s_inst;

    /**
     * Selects the layout that refreshBackgroundServiceNotification draws: false gives the status
     * layout and true gives the user message layout. showUserNotification sets it. A counted zero
     * in syncNotifyUser or a tap handled by syncOnRemoveUserNotification clears it.
     */
    private boolean m_backSvcShowingUserNotification = false;
    /**
     * Both builders are kept and changed on every refresh rather than rebuilt. Any setting that
     * differs between redraws must therefore be set again each time. The message builder stays
     * null below API 26.
     */
    private NotificationCompat.Builder m_backSvcMainBuilder = null;
    private NotificationCompat.Builder m_backSvcMessageBuilder = null;
    /**
     * Holds a drawable id, or 0 for no icon. getBitmapFromResourceId draws 0 as the blank image,
     * so clearing an icon means storing 0.
     */
    private int m_curTrafficIcon = 0;
    private int m_curSyncIcon = 0;
    /**
     * This flag and the four after it feed determineConnectionStateIcon. Several sync* methods
     * force m_curNetworkState to true as a side effect, but only syncNotifyNetworkStateChange can
     * set it back to false.
     */
    private boolean m_curPushState = false;
    private boolean m_curAuthState = false;
    private boolean m_curPushWarn = false;
    private boolean m_curPushRegInProgress = false;
    private boolean m_curNetworkState = false;
    private boolean m_haveMessages = false;
    private boolean m_haveCredentials = false;
    private String m_subtitleText = "";
    private String m_titleText = APP_TITLE;
    private String m_usernot_title = "";
    private String m_usernot_msg = "";
    /**
     * The next user-layout refresh passes this ticker text to the builder and then empties it, so
     * the ticker appears only once per alert.
     */
    private String m_usernot_ticker = "";
    private boolean m_usernot_havecount = false;
    /**
     * A one-shot flag. showUserNotification sets it when alerting is on, and the refresh that
     * sounds the alert clears it.
     */
    private boolean m_usernot_alert = false;
    private int m_usernot_count = 0;

    /**
     * Must only run after initForContext has set s_context and s_notificationManager, because
     * channel creation and the builders use them. The message builder exists only on API 26 and
     * later, which is why refreshBackgroundServiceNotification chooses it only there.
     */
    private Notifications()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            // Create the notification channels
            String svcchan = createNotificationChannel(s_context, true); // Quiet service channel

            // Create the builder for the background service notifications
            m_backSvcMainBuilder = new NotificationCompat.Builder(s_context, svcchan);

            String msgchan = createNotificationChannel(s_context, false); // Message notification channel
            m_backSvcMessageBuilder = new NotificationCompat.Builder(s_context, msgchan)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setGroup(NOTIFICATION_GROUP_SERVICE)
                    .setGroupSummary(false);
        }
        else
        {
            // Below API 26 there are no channels, so the builder is created without a channel id
            // and m_backSvcMessageBuilder stays null.
            m_backSvcMainBuilder = new NotificationCompat.Builder(s_context);
        }

        // These settings are applied after the branch so both API paths share them. Before API 24
        // this notification is its own group summary. From API 24 the paused notification built in
        // createAppPausedSvcNotification is the summary instead.
        m_backSvcMainBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .setLocalOnly(true) // Don't use notification bridging on Android Wear
                .setAutoCancel(false)
                .setGroup(NOTIFICATION_GROUP_SERVICE)
                .setGroupSummary((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? false : true);
    }

    /**
     * Reads the class name of the top activity in the first task, using a lookup that depends on
     * the API level. It starts DefaultActivity unless that name contains CustomTabActivity. If no
     * task, task info or top activity is found, the name stays empty and the app is relaunched.
     */
    private static void relaunchApp(Context context)
    {
        // Don't relaunch the app while a custom tab is on top of the task
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String topActivity = "";

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
        {
            // API level < 23 - used deprecated getRunningTasks
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            if (tasks.size() > 0)
            {
                ActivityManager.RunningTaskInfo info = tasks.get(0);
                ComponentName topActivityComponent = info.topActivity;
                if (null != topActivityComponent)
                {
                    topActivity = topActivityComponent.getClassName();
                }
            }
        }
        else
        {
            // API level >= 23 - use getAppTasks
            List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
            if (appTasks.size() > 0)
            {
                ActivityManager.AppTask appTask = appTasks.get(0);
                ActivityManager.RecentTaskInfo taskInfo = appTask.getTaskInfo();
                if (null != taskInfo)
                {
                    ComponentName topActivityComponent = taskInfo.topActivity;
                    if (null != topActivityComponent)
                    {
                        topActivity = topActivityComponent.getClassName();
                    }
                }
            }
        }

        boolean doNotRelaunch = topActivity.contains("CustomTabActivity");
        if (!doNotRelaunch)
        {
            CLogger.Log(CLogger.LOG_INFO, 0, "Notification - Starting DefaultActivity");
            Intent defaultAct = new Intent(context, DefaultActivity.class);
            // SINGLE_TOP reuses DefaultActivity when it is already on top instead of stacking a
            // copy. NEW_TASK is required because the receiver's context is not an activity.
            defaultAct.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            defaultAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(defaultAct);
        }
    }

    /**
     * Returns the bitmap for a drawable id and decodes it on first use. Id 0, and any id the
     * resources do not know, are replaced by R.drawable.blank, and the result is cached under the
     * id that was decoded. For example, an unknown id logs a message, becomes 0 and then becomes
     * R.drawable.blank. The decode needs s_context, so this must not run before initForContext.
     */
    private static Bitmap getBitmapFromResourceId(int rid)
    {
        synchronized (s_resourceMapSyncLock)
        {
            Bitmap bm = s_resourceMap.get(rid);
            if (null == bm)
            {
                String rname = "";

                if (0 != rid)
                {
                    try
                    {
                        // The resource name is used for the log line and as a check that the id
                        // exists. A NotFoundException turns the id into 0, so the blank branch
                        // below takes over.
                        rname = s_context.getResources().getResourceName(rid);
                    }
                    catch (Resources.NotFoundException e)
                    {
                        CLogger.Log(CLogger.LOG_INFO, 0, "Notification: Unknown resource id " + rid + " - loading blank");
                        rid = 0;
                    }
                }

                if (0 == rid)
                {
                    rid = R.drawable.blank;
                    rname = "<blank>";
                }
                bm = BitmapFactory.decodeResource(s_context.getResources(), rid);
                s_resourceMap.put(rid, bm);

                CLogger.Log(CLogger.LOG_INFO, 0, "Notification: Loaded resource " + rname + ": " + (null == bm ? "no" : "yes"));
            }
            return bm;
        }
    }

    private static final String APP_TITLE = "Cognito iQ Mobile";

    /**
     * The service channel id is also passed back to the builders.
     * refreshBackgroundServiceNotification looks up the message channel id to see whether the user
     * has turned that channel off.
     */
    private static final String BACKGROUNDSVC_SERVICE_CHANNEL_ID = "svcChannel"; // no sound, no vibrate
    private static final String BACKGROUNDSVC_SERVICE_CHANNEL_NAME = "Service";
    private static final String BACKGROUNDSVC_SERVICE_CHANNEL_DESCRIPTION = "Service Notification";

    private static final String BACKGROUNDSVC_MESSAGE_CHANNEL_ID = "MessageChannel"; // vibrate
    private static final String BACKGROUNDSVC_MESSAGE_CHANNEL_NAME = "Messages";
    private static final String BACKGROUNDSVC_MESSAGE_CHANNEL_DESCRIPTION = "Message Notification";

    /**
     * Both notifications share this group so the system can bundle them under whichever one is the
     * group summary at the current API level.
     */
    private static final String NOTIFICATION_GROUP_SERVICE = "com.melleno.selene.ServiceGroup";

    /**
     * Action of the tap broadcast. It must match the IntentFilter registered in
     * backgroundSvcStartForeground, or taps reach no receiver.
     */
    private static final String NOTIFICATION_TAPPED_INTENT = "com.melleno.selene.notificationTapped";

    // Notification IDs for the background and paused process
    private static final int BACKGROUNDSVC_NOTIFICATION_ID = 134250805;
    /**
     * The two IDs differ so both notifications can be posted at once. The same values serve as
     * PendingIntent request codes, which keeps the two tap intents apart even though they have the
     * same action.
     */
    private static final int APPPAUSEDSVC_NOTIFICATION_ID = 67126340;

    /**
     * Builds the notification from the current fields, posts it under
     * BACKGROUNDSVC_NOTIFICATION_ID and returns it, so backgroundSvcStartForeground can pass the
     * same object to startForeground. The sync* callers run it while holding the instance lock.
     */
    public Notification refreshBackgroundServiceNotification()
    {
        // Refresh the background service main notification icon
        Notification notification;
        NotificationCompat.Builder builder;

        // Status layout: title, subtitle, the sync and traffic icons and the connection icon.
        // Alerts are turned off so that redraws stay silent.
        if (!m_backSvcShowingUserNotification)
        {
            String msg = m_subtitleText;
            CLogger.Log(CLogger.LOG_TEDIOUS, 0, "refreshNotification: drawing Service notification");
            RemoteViews cv = new RemoteViews(s_context.getPackageName(), R.layout.service_notification);

            cv.setTextViewText(R.id.notification_text, msg);
            cv.setTextViewText(R.id.notification_title, m_titleText);
            cv.setImageViewBitmap(R.id.notification_sync, getBitmapFromResourceId(m_curSyncIcon));
            cv.setImageViewBitmap(R.id.notification_dlul, getBitmapFromResourceId(m_curTrafficIcon));
            cv.setImageViewBitmap(R.id.notification_image, getBitmapFromResourceId(R.drawable.cognito));
            // The message icon follows m_haveMessages here and on the user layout, and the small
            // icon chosen below follows it too.
            cv.setImageViewBitmap(R.id.notification_msg, getBitmapFromResourceId(m_haveMessages ? R.drawable.message : R.drawable.blank));

            int connectState = determineConnectionStateIcon();
            cv.setImageViewBitmap(R.id.notification_constate, getBitmapFromResourceId(connectState));

            // Because the builder is shared, this branch resets defaults and alert-once. Without
            // the reset, settings left by an earlier user alert would make status redraws sound.
            builder = m_backSvcMainBuilder;
            builder.setContent(cv)
                    .setDefaults(0)
                    .setOnlyAlertOnce(true); // So repeated updates only alert the first time
        }
        else
        {
            CLogger.Log(CLogger.LOG_TEDIOUS, 0, "refreshNotification: drawing User notification");
            RemoteViews cv = new RemoteViews(s_context.getPackageName(), R.layout.user_notification);

            cv.setTextViewText(R.id.usrnotification_text, m_usernot_msg);
            cv.setTextViewText(R.id.usrnotification_title, m_usernot_title);
            cv.setImageViewBitmap(R.id.usrnotification_image, getBitmapFromResourceId(R.drawable.cognito));
            cv.setImageViewBitmap(R.id.usrnotification_msg, getBitmapFromResourceId(m_haveMessages ? R.drawable.message : R.drawable.blank));

            int connectState = determineConnectionStateIcon();
            cv.setImageViewBitmap(R.id.usrnotification_constate, getBitmapFromResourceId(connectState));

            // Set count text
            if (m_usernot_havecount)
            {
                // A count of 3 shows "3". Without a count the view is set to an empty string.
                cv.setTextViewText(R.id.usrnotification_count, "" + m_usernot_count);
            }
            else
            {
                cv.setTextViewText(R.id.usrnotification_count, "");
            }

            // Switch to message notification channel unless it is disabled (API 26)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                // If the user set the message channel's importance to none, the user layout is
                // posted on the quiet service channel instead, so it still appears. Otherwise it
                // goes through the message builder.
                NotificationChannel messageChannel = s_notificationManager.getNotificationChannel(BACKGROUNDSVC_MESSAGE_CHANNEL_ID);
                builder = (messageChannel.getImportance() != NotificationManager.IMPORTANCE_NONE) ? m_backSvcMessageBuilder : m_backSvcMainBuilder;
            }
            else
            {
                builder = m_backSvcMainBuilder;
            }

            // The ticker is taken from the field and then emptied, so later refreshes pass an
            // empty ticker until the next alert.
            builder.setTicker(m_usernot_ticker);
            m_usernot_ticker = ""; // Ensure ticker is only set once so we don't display multiple times

            // An alerting refresh uses all defaults. setOnlyAlertOnce(false) lets this update
            // alert even though the notification is already posted. The shown time comes from
            // CogAndroidHelper.getCogTimeMilliseconds(true), is truncated from a double to whole
            // milliseconds and is formatted as a short local time.
            if (m_usernot_alert)
            {
                m_usernot_alert = false; // Make sure we don't alert again

                builder.setDefaults(Notification.DEFAULT_ALL);
                builder.setOnlyAlertOnce(false); // So next updates will alert
                DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
                long time = new Double(CogAndroidHelper.getCogTimeMilliseconds(true)).longValue();
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(time);
                cv.setTextViewText(R.id.usrnotification_time, df.format(cal.getTime()));
            }
            else
            {
                builder.setDefaults(0); // later updates are silent
                builder.setOnlyAlertOnce(true); // So repeated updates only alert the first time
            }
            builder.setContent(cv);
        }

        // Set icon, tap target, and configure behaviour every time
        int iconRes = (m_haveMessages) ? R.drawable.bariconmsg : R.drawable.baricon;
        builder.setSmallIcon(iconRes);

        Intent rmUserNotificationIntent = new Intent(NOTIFICATION_TAPPED_INTENT);
        // FLAG_UPDATE_CURRENT reuses the one PendingIntent for this request code on every refresh
        // instead of creating a new one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(s_context, BACKGROUNDSVC_NOTIFICATION_ID, rmUserNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        notification = builder.build();

        // Notifying with the same ID replaces the posted notification instead of adding another.
        s_notificationManager.notify(BACKGROUNDSVC_NOTIFICATION_ID, notification);

        return notification;
    }

    /**
     * Picks the connection icon from the five state flags. No network gives nonetwork. With
     * network, a registration in progress keeps networkconnecting. Authenticated with push gives
     * networkok, or networkdegrad when a push warning is set. Authenticated without push stays
     * connecting. Not authenticated gives networkfail if credentials exist, otherwise
     * networknocred. Example: network true, in progress false, auth false, credentials false gives
     * networknocred.
     */
    private int determineConnectionStateIcon()
    {
        int connectState = R.drawable.networkconnecting;

        if (m_curNetworkState)
        {
            // no network -> red
            // have network, auth -> amber
            // auth, push -> green
            if (!m_curPushRegInProgress)
            {
                if (m_curAuthState && m_curPushState)
                {
                    connectState = (m_curPushWarn) ? R.drawable.networkdegrad
                            : R.drawable.networkok;
                }
                else if (m_curAuthState)
                {
                    // leave as "connecting"
                }
                else
                {
                    connectState = (m_haveCredentials) ? R.drawable.networkfail
                            : R.drawable.networknocred;
                }
            }
        }
        else
        {
            connectState = R.drawable.nonetwork;
        }
        return connectState;
    }

    /**
     * Stores the user-layout fields, switches to that layout and redraws. The refresh consumes the
     * alert flag and ticker. For example, message "New" with a count of 3 and alerting on gives
     * the ticker "New \t:3". With alerting off, the ticker is cleared and the redraw is silent.
     */
    private void showUserNotification(String title, String message, boolean withCount, int count, boolean doAlert)
    {
        if (doAlert)
        {
            CLogger.Log(CLogger.LOG_TEDIOUS, 0, "showUserNotification / notifyUser - alerting enabled ");
            m_usernot_ticker = (withCount) ? (message + " \t:" + count) : message;
            m_usernot_alert = true;
        }
        else
        {
            CLogger.Log(CLogger.LOG_TEDIOUS, 0, "showUserNotification / notifyUser - alerting disabled ");
            m_usernot_ticker = "";
            m_usernot_alert = false;
        }

        m_usernot_title = title;
        m_usernot_msg = message;
        m_usernot_havecount = withCount;
        m_usernot_count = count;
        m_backSvcShowingUserNotification = true;

        refreshBackgroundServiceNotification();
    }

    /**
     * Arguments are [message, title, withCount, count, doAlert]. A missing or mistyped element
     * returns false before any state changes. A counted zero is checked first, so [m, t, true, 0,
     * true] hides the user layout even though doAlert is true. An uncounted zero such as [m, t,
     * false, 0, false] does not hide it. All other paths turn the message icon on.
     */
    private synchronized boolean syncNotifyUser(JSONArray args)
    {
        String message;
        String title;
        boolean withCount;
        int count;
        boolean doAlert;

        // Get args, with exception handling
        try
        {
            message = args.getString(0);
            title = args.getString(1);
            withCount = args.getBoolean(2);
            count = args.getInt(3);
            doAlert = args.getBoolean(4);
        }
        catch (JSONException e)
        {
            CLogger.Log(CLogger.LOG_INFO, 0, "notifyUser - failed to get parameters");
            return false;
        }
        // If we were given a count of zero, remove any shown user notification
        if (withCount && 0 == count)
        {
            m_haveMessages = false;
            if (m_backSvcShowingUserNotification)
            {
                CLogger.Log(CLogger.LOG_INFO, 0, "notifyUser - hiding user notification - count=" + count + " haveCount=" + withCount + " havemessages=" + m_haveMessages);
                m_backSvcShowingUserNotification = false;
            }
            else
            {
                CLogger.Log(CLogger.LOG_INFO, 0, "notifyUser - user notification not currently shown, so not hiding");
            }
            refreshBackgroundServiceNotification();
        }
        else if (true == doAlert)
        {
            CLogger.Log(CLogger.LOG_INFO, 0, "notifyUser - Showing / updating user notification - full alert");
            m_haveMessages = true;
            showUserNotification(title, message, withCount, count, true);
        }
        else
        {
            // Otherwise, show / update the notification
            if (m_backSvcShowingUserNotification)
            {
                // If we are showing a user notification already, modify it
                m_haveMessages = true;
                CLogger.Log(CLogger.LOG_INFO, 0, "notifyUser - Modifing user notification");
                showUserNotification(title, message, withCount, count, false);
            }
            else
            {
                // No user notification shown so do nothing
                m_haveMessages = true;
                CLogger.Log(CLogger.LOG_INFO, 0, "notifyUser - user notification not shown, ignoring update");
                // The message icon and small icon still change, so the status layout is redrawn
                // even though no user layout is shown.
                refreshBackgroundServiceNotification();
            }
        }

        return true;
    }

    /**
     * Arguments are [isAuthed, id, haveCred]. The title becomes APP_TITLE, ": " and the id. Being
     * authenticated forces the network flag on, but losing authentication leaves the network flag
     * as it was.
     */
    private synchronized boolean syncNotifyAuth(JSONArray args)
    {
        boolean bisauth;
        String id;
        boolean bhavecred;

        // Get args, with exception handling
        try
        {
            bisauth = args.getBoolean(0);
            id = args.getString(1);
            bhavecred = args.getBoolean(2);
        }
        catch (JSONException e)
        {
            CLogger.Log(CLogger.LOG_INFO, 0, "notifyAuth - failed to get parameters");
            return false;
        }

        // Update the title and refresh the notification
        String str = APP_TITLE + ": " + id;
        CLogger.Log(CLogger.LOG_INFO, 0, "notifyAuth - titleText set to: " + str);

        m_haveCredentials = bhavecred;
        m_curAuthState = bisauth;
        if (m_curAuthState)
        {
            m_curNetworkState = true;	// Authed implies network
        }
        m_titleText = str;

        refreshBackgroundServiceNotification();

        return true;
    }

    /**
     * Argument is [text]. The text becomes the status layout's body line. It is not shown while
     * the user layout is active, but it is kept for when that layout is hidden.
     */
    private synchronized boolean syncNotifySubtitle(JSONArray args)
    {
        String message;

        // Get args, with exception handling
        try
        {
            message = args.getString(0);
        }
        catch (JSONException e)
        {
            CLogger.Log(CLogger.LOG_INFO, 0, "notifySubtitle - failed to get parameters");
            return false;
        }

        // Update the subtitle and refresh the notification
        m_subtitleText = message;

        refreshBackgroundServiceNotification();

        return true;
    }

    /**
     * Any of the five listed strings counts as push being up and also forces the network flag on.
     * Any other string, including an empty one or a different case, turns push off and leaves the
     * network flag unchanged.
     */
    private synchronized boolean syncNotifyPushState(JSONArray args)
    {
        String message;

        // Get args, with exception handling
        try
        {
            message = args.getString(0);
        }
        catch (JSONException e)
        {
            CLogger.Log(CLogger.LOG_INFO, 0, "notifyPushState - failed to get parameters");
            return false;
        }

        CLogger.Log(CLogger.LOG_INFO, 0, "notifyPushState " + message);

        if (message.equals("CONNECTING")
                || message.equals("AUTHENTICATED")
                || message.equals("CONNECTED")
                || message.equals("RUNNING")
                || message.equals("DISCONNECTING"))
        {
            m_curPushState = true;
            m_curNetworkState = true;	// Push state implies network state
        }
        else
        {
            m_curPushState = false;
        }

        refreshBackgroundServiceNotification();

        return true;
    }

    /**
     * Argument is [isSyncing]. true shows R.drawable.sync and forces the network flag on. false
     * stores 0, which draws blank, and leaves the network flag unchanged.
     */
    private synchronized boolean syncNotifyMsgSync(JSONArray args)
    {
        boolean isSyncing;

        // Get args, with exception handling
        try
        {
            isSyncing = args.getBoolean(0);
        }
        catch (JSONException e)
        {
            CLogger.Log(CLogger.LOG_INFO, 0, "notifyMsgSync - failed to get parameters");
            return false;
        }

        m_curSyncIcon = (isSyncing) ? R.drawable.sync : 0;
        if (isSyncing)
        {
            m_curNetworkState = true;	// Sync state implies network state
        }

        refreshBackgroundServiceNotification();

        return true;
    }

    /**
     * Reads four required booleans [haveUp, up, haveDown, down] and an optional pair [haveSync,
     * sync]. A direction whose have flag is false keeps the value read back from the current
     * traffic icon, so callers can update one direction at a time. The icon is up, down, downup,
     * or 0 when neither direction is active.
     */
    private synchronized boolean syncNotifyTrafficState(JSONArray args)
    {
        boolean bhaveUp = true;
        boolean bhaveDown = true;
        boolean bhaveSync = false;
        boolean bup = false;
        boolean bdown = false;
        boolean bsync = false;

        // Get args, with exception handling
        try
        {
            bhaveUp = args.getBoolean(0);
            bup = args.getBoolean(1);
            bhaveDown = args.getBoolean(2);
            bdown = args.getBoolean(3);
        }
        catch (JSONException e)
        {
            CLogger.Log(CLogger.LOG_INFO, 0, "notifyTrafficState - failed to get traffic parameters");
            return false;
        }

        // Sync parameters are optional
        try
        {
            // If index 4 parses but index 5 does not, bhaveSync is already true, and setting bsync
            // to false in the catch clears the sync icon.
            bhaveSync = args.getBoolean(4);
            bsync = args.getBoolean(5);
        }
        catch (JSONException e)
        {
            CLogger.Log(CLogger.LOG_INFO, 0, "notifyTrafficState - failed to get sync parameters -- optional");
            bsync = false;
        }

        int curTrafficIcon = R.drawable.up;

        // Example: the current icon is downup and the args are [false, false, true, false]. curUp
        // comes from the icon and is true, curDown is false, so the new icon is up.
        boolean curUp = bhaveUp ? bup : (m_curTrafficIcon == R.drawable.up || m_curTrafficIcon == R.drawable.downup);
        boolean curDown = bhaveDown ? bdown : (m_curTrafficIcon == R.drawable.down || m_curTrafficIcon == R.drawable.downup);

        if (curUp && curDown) curTrafficIcon = R.drawable.downup;
        else if (curUp)
            curTrafficIcon = R.drawable.up;
        else if (curDown)
            curTrafficIcon = R.drawable.down;
        else
            curTrafficIcon = 0;

        if (bhaveSync)
        {
            m_curSyncIcon = (bsync) ? R.drawable.sync : 0;
            if (bsync)
            {
                m_curNetworkState = true;	// Sync state implies network state
            }
        }

        CLogger.Log(CLogger.LOG_TEDIOUS, 0, "notifyTrafficState - curup:" + curUp + " curdown:" + curDown + " haveup:" + bhaveUp + " havedown:" + bhaveDown+" up:"+bup+" down:"+bdown);

        // Stored only after curUp and curDown are computed, because those read the previous icon.
        m_curTrafficIcon = curTrafficIcon;

        refreshBackgroundServiceNotification();
        return true;
    }

    /**
     * Argument is [isWarning]. It matters only when authentication and push are both up, where it
     * chooses networkdegrad over networkok.
     */
    private synchronized boolean syncNotifyPushWarning(JSONArray args)
    {
        boolean isWarning;

        // Get args, with exception handling
        try
        {
            isWarning = args.getBoolean(0);
        }
        catch (JSONException e)
        {
            CLogger.Log(CLogger.LOG_INFO, 0, "notifyPushWarning - failed to get parameters");
            return false;
        }

        CLogger.Log(CLogger.LOG_INFO, 0, "notifyPushWarning " + isWarning);

        m_curPushWarn = isWarning;
        refreshBackgroundServiceNotification();
        return true;
    }

    /**
     * Argument is [isInProgress]. While it is true, and the network flag is on,
     * determineConnectionStateIcon returns networkconnecting whatever the authentication and push
     * state.
     */
    private synchronized boolean syncNotifyPushRegInProgress(JSONArray args)
    {
        boolean isInProgress;

        // Get args, with exception handling
        try
        {
            isInProgress = args.getBoolean(0);
        }
        catch (JSONException e)
        {
            CLogger.Log(CLogger.LOG_INFO, 0, "notifyPushRegInProgress - failed to get parameters");
            return false;
        }

        CLogger.Log(CLogger.LOG_INFO, 0, "notifyPushRegInProgress cloud registration in progress=" + isInProgress);

        m_curPushRegInProgress = isInProgress;
        refreshBackgroundServiceNotification();
        return true;
    }

    /**
     * Argument is [isConnected]. This is the only method that can set the network flag false, and
     * a false flag gives the nonetwork icon whatever the other flags hold.
     */
    private synchronized boolean syncNotifyNetworkStateChange(JSONArray args)
    {
        boolean isConnected;

        // Get args, with exception handling
        try
        {
            isConnected = args.getBoolean(0);
        }
        catch (JSONException e)
        {
            CLogger.Log(CLogger.LOG_INFO, 0, "notifyNetworkStateChange - failed to get parameters");
            return false;
        }

        CLogger.Log(CLogger.LOG_INFO, 0, "notifyNetworkStateChange net status=" + isConnected);

        m_curNetworkState = isConnected;
        refreshBackgroundServiceNotification();
        return true;
    }

    /**
     * Redraws without changing any state, while holding the same instance lock as the state
     * changes.
     */
    private synchronized void syncNotifyRefresh()
    {
        CLogger.Log(CLogger.LOG_INFO, 0, "notifyRefresh - refreshing notification");
        refreshBackgroundServiceNotification();
    }

    /**
     * Called from the tap receiver. It leaves m_haveMessages as it is, so the status layout that
     * replaces the user layout still shows the message icon.
     */
    private synchronized void syncOnRemoveUserNotification()
    {
        // Only really used to kill a user notification for now
        m_backSvcShowingUserNotification = false;
        refreshBackgroundServiceNotification();
    }

    /**
     * Every public wrapper below has this shape. It returns false when s_inst is missing, when the
     * arguments do not parse, or when anything throws, and it logs the cause instead of
     * propagating it. The args names follow the JSONArray indices the matching sync* method reads.
     */
    @CogFunc(affinity = CogFunc.Affinity.SVC, args = "message, title, haveCounter, counter, alwaysAlert")
    public static boolean notifyUser(JSONArray args)
    {
        boolean ret = true;
        try
        {
            if (null == s_inst)
            {
                CLogger.Log(CLogger.LOG_ALERT, 0, "No notification instance, can't notifyUser");
                ret = false;
            }
            else
            {
                ret = s_inst.syncNotifyUser(args);
            }
        }
        catch (Exception e)
        {

            CLogger.Log(CLogger.LOG_ALERT, 0, "Failed to handle notifyUser: " + e.getMessage());
            ret = false;
        }
        return ret;
    }

    /**
     * Wrapper for syncNotifyAuth, with the same null check and exception logging.
     */
    @CogFunc(affinity = CogFunc.Affinity.SVC, args = "isAuthed, id, haveCred")
    static public boolean notifyAuth(JSONArray args)
    {
        boolean ret = true;

        try
        {
            if (null == s_inst)
            {
                CLogger.Log(CLogger.LOG_ALERT, 0, "No notification instance, can't notifyAuth");
                ret = false;
            }
            else
            {
                ret = s_inst.syncNotifyAuth(args);
            }
        }
        catch (Exception e)
        {
            CLogger.Log(CLogger.LOG_ALERT, 0, "Failed to handle notifyAuth: " + e.getMessage());
            ret = false;
        }

        return ret;
    }

    /**
     * Wrapper for syncNotifySubtitle.
     */
    @CogFunc(affinity = CogFunc.Affinity.SVC, args = "text")
    static public boolean notifySubtitle(JSONArray args)
    {
        boolean ret = true;

        try
        {
            if (null == s_inst)
            {
                CLogger.Log(CLogger.LOG_ALERT, 0, "No notification instance, can't notifySubtitle");
                ret = false;
            }
            else
            {
                ret = s_inst.syncNotifySubtitle(args);
            }
        }
        catch (Exception e)
        {
            CLogger.Log(CLogger.LOG_ALERT, 0, "Failed to handle notifySubtitle: " + e.getMessage());
            ret = false;
        }

        return ret;
    }

    /**
     * Wrapper for syncNotifyPushState. Its single element is the state string compared against the
     * five listed values.
     */
    @CogFunc(affinity = CogFunc.Affinity.SVC, args = "val")
    static public boolean notifyPushState(JSONArray args)
    {
        boolean ret = true;

        try
        {
            if (null == s_inst)
            {
                CLogger.Log(CLogger.LOG_ALERT, 0, "No notification instance, can't notifyPushState");
                ret = false;
            }
            else
            {
                ret = s_inst.syncNotifyPushState(args);
            }
        }
        catch (Exception e)
        {
            CLogger.Log(CLogger.LOG_ALERT, 0, "Failed to handle notifyPushState: " + e.getMessage());
            ret = false;
        }

        return ret;
    }

    /**
     * Wrapper for syncNotifyMsgSync.
     */
    @CogFunc(affinity = CogFunc.Affinity.SVC, args = "val")
    static public boolean notifyMsgSync(JSONArray args)
    {
        boolean ret = true;

        try
        {
            if (null == s_inst)
            {
                CLogger.Log(CLogger.LOG_ALERT, 0, "No notification instance, can't notifyMsgSync");
                ret = false;
            }
            else
            {
                ret = s_inst.syncNotifyMsgSync(args);
            }
        }
        catch (Exception e)
        {
            CLogger.Log(CLogger.LOG_ALERT, 0, "Failed to handle notifyMsgSync: " + e.getMessage());
            ret = false;
        }

        return ret;
    }

    /**
     * Six names are listed, but syncNotifyTrafficState accepts four and treats the last two as
     * optional.
     */
    @CogFunc(affinity = CogFunc.Affinity.SVC, args = "haveupload, upload, havedownload, download, havesync, sync")
    static public boolean notifyTrafficState(JSONArray args)
    {
        boolean ret = true;

        try
        {
            if (null == s_inst)
            {
                CLogger.Log(CLogger.LOG_ALERT, 0, "No notification instance, can't notifyTrafficState");
                ret = false;
            }
            else
            {
                ret = s_inst.syncNotifyTrafficState(args);
            }
        }
        catch (Exception e)
        {
            CLogger.Log(CLogger.LOG_ALERT, 0, "Failed to handle notifyTrafficState: " + e.getMessage());
            ret = false;
        }

        return ret;
    }

    /**
     * Wrapper for syncNotifyPushWarning.
     */
    @CogFunc(affinity = CogFunc.Affinity.SVC, args = "val")
    public static boolean notifyPushWarning(JSONArray args)
    {
        boolean ret = true;

        try
        {
            if (null == s_inst)
            {
                CLogger.Log(CLogger.LOG_ALERT, 0, "No notification instance, can't notifyPushWarning");
                ret = false;
            }
            else
            {
                ret = s_inst.syncNotifyPushWarning(args);
            }
        }
        catch (Exception e)
        {
            CLogger.Log(CLogger.LOG_ALERT, 0, "Failed to handle notifyPushWarning: " + e.getMessage());
            ret = false;
        }

        return ret;
    }

    /**
     * Wrapper for syncNotifyPushRegInProgress.
     */
    @CogFunc(affinity = CogFunc.Affinity.SVC, args = "val")
    public static boolean notifyPushRegInProgress(JSONArray args)
    {
        boolean ret = true;
        try
        {
            if (null == s_inst)
            {
                CLogger.Log(CLogger.LOG_ALERT, 0, "No notification instance, can't notifyPushRegInProgress");
                ret = false;
            }
            else
            {
                ret = s_inst.syncNotifyPushRegInProgress(args);
            }
        }
        catch (Exception e)
        {
            CLogger.Log(CLogger.LOG_ALERT, 0, "Failed to handle notifyPushRegInProgress: " + e.getMessage());
            ret = false;
        }
        return ret;
    }

    /**
     * Wrapper for syncNotifyNetworkStateChange.
     */
    @CogFunc(affinity = CogFunc.Affinity.SVC, args = "connected")
    public static boolean notifyNetworkStateChange(JSONArray args)
    {
        boolean ret = true;
        try
        {
            if (null == s_inst)
            {
                CLogger.Log(CLogger.LOG_ALERT, 0, "No notification instance, can't notifyNetworkStateChange");
                ret = false;
            }
            else
            {
                ret = s_inst.syncNotifyNetworkStateChange(args);
            }
        }
        catch (Exception e)
        {
            CLogger.Log(CLogger.LOG_ALERT, 0, "Failed to handle notifyNetworkStateChange: " + e.getMessage());
            ret = false;
        }

        return ret;
    }

    /**
     * Unlike the notify* methods it returns nothing, so a missing instance or a failure shows up
     * only in the log.
     */
    public static void refresh()
    {
        try
        {
            if (null == s_inst)
            {
                CLogger.Log(CLogger.LOG_ALERT, 0, "No notification instance, can't handle 'refresh' request");
            }
            else
            {
                s_inst.syncNotifyRefresh();
            }
        }
        catch (Exception e)
        {
            CLogger.Log(CLogger.LOG_ALERT, 0, "Failed to handle 'refresh' request': " + e.getMessage());
        }
    }

    /**
     * Builds either the quiet service channel (low importance, no vibration, no badge) or the
     * message channel (default importance, vibration, badge), registers it and returns its id.
     * Registering an existing id again does not create a duplicate, so the constructor and
     * createAppPausedSvcNotification can both ask for the service channel. Callers check for API
     * 26 first.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static String createNotificationChannel(Context context, boolean isBackgroundService)
    {
        int importance = (isBackgroundService) ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT;
        String channelId = (isBackgroundService) ? BACKGROUNDSVC_SERVICE_CHANNEL_ID : BACKGROUNDSVC_MESSAGE_CHANNEL_ID;
        String channelName = (isBackgroundService) ? BACKGROUNDSVC_SERVICE_CHANNEL_NAME : BACKGROUNDSVC_MESSAGE_CHANNEL_NAME;

        // Create the NotificationChannel
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);

        channel.setDescription((isBackgroundService) ? BACKGROUNDSVC_SERVICE_CHANNEL_DESCRIPTION : BACKGROUNDSVC_MESSAGE_CHANNEL_DESCRIPTION);
        channel.enableVibration(!isBackgroundService);
        channel.setShowBadge(!isBackgroundService);

        // Register the channel with the system
        s_notificationManager.createNotificationChannel(channel);
        return channelId;
    }

    /**
     * Registers the tap receiver before the notification is posted, so taps on it are handled from
     * the start. It then passes the freshly built notification to startForeground, which posts it
     * under the same ID. It does nothing but log when initForContext has not set the manager.
     */
    public static void backgroundSvcStartForeground(Service service)
    {
        try
        {
            if (null == s_notificationManager)
            {
                CLogger.Log(CLogger.LOG_ALERT, 0, "No notification manager available, can't create and start foreground notification for background service");
            }
            else
            {
                s_notificationTappedReceiver = new NotificationTappedReceiver();
                IntentFilter intentFilter = new IntentFilter(NOTIFICATION_TAPPED_INTENT);
                s_context.registerReceiver(s_notificationTappedReceiver, intentFilter);

                // By starting the foreground, the notification is also posted
                service.startForeground(BACKGROUNDSVC_NOTIFICATION_ID, s_inst.refreshBackgroundServiceNotification());
            }
        }
        catch (Exception e)
        {
            CLogger.Log(CLogger.LOG_ALERT, 0, "Failed to create and start foreground notification for background service: " + e.getMessage());
        }
    }

    /**
     * Unregisters the tap receiver first, then leaves the foreground state with removal of its
     * notification. The cancel by ID also removes the notification if it was posted without the
     * service being in the foreground.
     */
    public static void backgroundSvcStopForeground(Service service)
    {
        try
        {
            if (null != s_notificationTappedReceiver)
            {
                s_context.unregisterReceiver(s_notificationTappedReceiver);
                s_notificationTappedReceiver = null;
            }

            service.stopForeground(true);
            if (null != s_notificationManager)
            {
                s_notificationManager.cancel(BACKGROUNDSVC_NOTIFICATION_ID);
            }
        }
        catch (Exception e)
        {
            CLogger.Log(CLogger.LOG_ALERT, 0, "Failed to stop foreground notification for background service: " + e.getMessage());
        }
    }

    // App paused notification

    static private Notification s_appPausedSvcNotification;

    /**
     * Builds the fixed paused-state notification. From API 24 it is the group summary that holds
     * the service notification, which is why its setting is the reverse of the one in the constructor.
     */
    private static void createAppPausedSvcNotification(Context context)
    {
        NotificationCompat.Builder builder;

        // Uses the same quiet service channel as the status notification, so the paused
        // notification makes no sound or vibration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            // Use the quiet service channel
            String channelId = createNotificationChannel(context, true);
            builder = new NotificationCompat.Builder(context, channelId);
        }
        else
        {
            builder = new NotificationCompat.Builder(context);
        }

        builder.setSmallIcon(R.drawable.baricon)
                .setOngoing(true)
                .setLocalOnly(true) // Don't use notification bridging on Android Wear
                .setShowWhen(false)

                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setLargeIcon(getBitmapFromResourceId(R.drawable.cognito))

                .setContentText("Tap to return to " + APP_TITLE)

                .setGroup(NOTIFICATION_GROUP_SERVICE)
                .setGroupSummary((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? true : false);

        Intent rmUserNotificationIntent = new Intent(NOTIFICATION_TAPPED_INTENT);
        // Sends the same tap broadcast as the status notification. The different request code
        // gives it its own PendingIntent, so the two can exist side by side.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(s_context, APPPAUSEDSVC_NOTIFICATION_ID, rmUserNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        s_appPausedSvcNotification = builder.build();
        // The flags are added to the built object. FLAG_NO_CLEAR stops clear-all from removing it
        // while the service runs.
        s_appPausedSvcNotification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        s_appPausedSvcNotification.flags |= Notification.FLAG_NO_CLEAR;  // So it isn't manually cancellable
    }

    /**
     * Rebuilds the paused notification on every call, posts it, and then puts the service in the
     * foreground with the same ID and object, so only one notification shows for that ID.
     */
    public static void appPausedSvcStartForeground(Service service)
    {
        try
        {
            if (null == s_notificationManager)
            {
                CLogger.Log(CLogger.LOG_ALERT, 0, "No notification manager available, can't create and start foreground notification for app paused service");
            }
            else
            {
                createAppPausedSvcNotification(s_context);
                s_notificationManager.notify(APPPAUSEDSVC_NOTIFICATION_ID, s_appPausedSvcNotification);
                service.startForeground(APPPAUSEDSVC_NOTIFICATION_ID, s_appPausedSvcNotification);
            }
        }
        catch (Exception e)
        {
            CLogger.Log(CLogger.LOG_ALERT, 0, "Failed to create and start foreground notification for app paused service: " + e.getMessage());
        }
    }

    /**
     * Drops the stored notification only when the manager exists. The next start rebuilds it in
     * any case.
     */
    public static void appPausedSvcStopForeground(Service service)
    {
        try
        {
            service.stopForeground(true);
            if (null != s_notificationManager)
            {
                s_notificationManager.cancel(APPPAUSEDSVC_NOTIFICATION_ID);
                s_appPausedSvcNotification = null;
            }
        }
        catch (Exception e)
        {
            CLogger.Log(CLogger.LOG_ALERT, 0, "Failed to stop foreground notification for app paused service: " + e.getMessage());
        }
    }

    /**
     * Must run before any other entry point. Creating the instance registers channels and
     * builders. If that throws, s_inst keeps its previous value (null on the first call), and the
     * wrappers log and return false. Calling it again replaces s_inst with a fresh one, so every
     * status field returns to its default.
     */
    public static void initForContext(Context context)
    {
        try
        {
            // The application context stays valid for the whole process, unlike an activity or
            // service context that might be passed in.
            s_context = context.getApplicationContext();
            s_notificationManager = NotificationManagerCompat.from(s_context);
            if (null != s_notificationManager)
            {
                CLogger.Log(CLogger.LOG_TEDIOUS, 0, "Notification::initForContext - Got notification manager");
            }

            s_inst = new Notifications();
        }
        catch (Exception e)
        {
            CLogger.Log(CLogger.LOG_ALERT, 0, "Notification::initContext - Exception caught, err=" + e.getMessage());
        }
    }
}
