/*
 * Robolectric tests, with native graphics, for the foreground notification of BackgroundService,
 * which setUp starts behind the gate. Bridge calls such as notifyUser, notifyAuth and the push,
 * sync, traffic and network-state calls change the posted notification. Each check inflates its
 * remote view again and reads texts, the small icon resource, or icons named by comparing bitmaps
 * with the app's drawables. Calls with too few arguments answer "false".
 */
package com.melleno.selene;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static com.melleno.selene.AppRun.clearNativeCore;
import static com.melleno.selene.AppRun.exec;
import static com.melleno.selene.AppRun.idle;
import static com.melleno.selene.AppRun.startServiceBehindGate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackgroundService service;

    @Before
    public void setUp() {
        clearNativeCore();
        // get hands back the created service, whose last foreground notification id locates what
        // was posted.
        service = startServiceBehindGate(new Intent(app, BackgroundService.class)).get();
    }

    /** The posted service notification. */
    private Notification posted() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Reads the notification under the id of the service's last foreground call, so it follows
        // each repost.
        return shadowOf(nm).getNotification(shadowOf(service).getLastForegroundNotificationId());
    }

    /** The posted notification's view, inflated as the status bar does. */
    private View shown() {
        // Applying contentView into a new FrameLayout parent inflates a new view each time,
        // showing the notification as last posted.
        return posted().contentView.apply(app, new FrameLayout(app));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The name of the app drawable an image view shows. */
    private String icon(View view, int id) throws Exception {
        // The shown drawable must be a BitmapDrawable; its bitmap is compared with each candidate
        // decoded from resources, found by field name in R.drawable, and "?" comes back when none
        // matches.
        Bitmap shown = ((BitmapDrawable) ((ImageView) view.findViewById(id)).getDrawable()).getBitmap();
        for (String name : new String[] {"blank", "sync", "up", "down", "downup", "message", "nonetwork", "networkconnecting", "networkok", "networkdegrad", "networkfail", "networknocred"})
            if (shown.sameAs(BitmapFactory.decodeResource(app.getResources(), R.drawable.class.getField(name).getInt(null))))
                return name;
        return "?";
    }

    @Test
    public void notifyUserShowsThenHidesTheUserView() {
        // With a count of 3, the user view shows text, title and the count as text, and the small
        // icon switches to the message bar icon.
        assertEquals("true", exec("notifyUser", "[\"hello\",\"Title\",true,3,true]"));
        View user = shown();
        assertEquals("hello", text(user, R.id.usrnotification_text));
        assertEquals("Title", text(user, R.id.usrnotification_title));
        assertEquals("3", text(user, R.id.usrnotification_count));
        assertEquals(R.drawable.bariconmsg, posted().getSmallIcon().getResId());

        // Count 0 with false returns to the service view, found by its notification_title, and the
        // plain bar icon.
        assertEquals("true", exec("notifyUser", "[\"hello\",\"Title\",true,0,false]"));
        assertNotNull(shown().findViewById(R.id.notification_title));
        assertEquals(R.drawable.baricon, posted().getSmallIcon().getResId());

        // Each of these calls lacks arguments, so each answers "false".
        assertEquals("false", exec("notifyUser", "[\"hello\",\"Title\"]"));
        assertEquals("false", exec("notifyAuth", "[\"yes\"]"));
        assertEquals("false", exec("notifyTrafficState", "[true,true]"));
    }

    @Test
    public void eachStateCallChangesTheServiceNotification() throws Exception {
        // Before any call, the connection icon shows no network.
        assertEquals("nonetwork", icon(shown(), R.id.notification_constate));
        exec("notifySubtitle", "[\"3 jobs\"]");
        assertEquals("3 jobs", text(shown(), R.id.notification_text));
        // Authentication with a user name puts the name after the title's prefix, and the icon
        // shows connecting until push reports CONNECTED.
        exec("notifyAuth", "[true,\"ann\",true]");
        assertEquals("Cognito iQ Mobile: ann", text(shown(), R.id.notification_title));
        assertEquals("networkconnecting", icon(shown(), R.id.notification_constate));
        exec("notifyPushState", "[\"CONNECTED\"]");
        assertEquals("networkok", icon(shown(), R.id.notification_constate));
        // A push warning degrades the icon; registration in progress goes back to connecting.
        exec("notifyPushWarning", "[true]");
        assertEquals("networkdegrad", icon(shown(), R.id.notification_constate));
        exec("notifyPushRegInProgress", "[true]");
        assertEquals("networkconnecting", icon(shown(), R.id.notification_constate));
        exec("notifyMsgSync", "[true]");
        assertEquals("sync", icon(shown(), R.id.notification_sync));
        // With [true,true,true,false], the direction icon shows up only.
        exec("notifyTrafficState", "[true,true,true,false]");
        assertEquals("up", icon(shown(), R.id.notification_dlul));
        // a direction without its have flag keeps what the icon showed.
        exec("notifyTrafficState", "[false,false,true,true]");
        assertEquals("downup", icon(shown(), R.id.notification_dlul));
        // Losing the network overrides the push state with the no-network icon.
        exec("notifyNetworkStateChange", "[false]");
        assertEquals("nonetwork", icon(shown(), R.id.notification_constate));
        exec("notifyNetworkStateChange", "[true]");
        exec("notifyPushRegInProgress", "[false]");
        // With the network restored and registration ended, a failed authentication leaves the
        // no-credentials icon.
        exec("notifyAuth", "[false,\"ann\",false]");
        assertEquals("networknocred", icon(shown(), R.id.notification_constate));
    }

    @Test
    public void tappingTheNotificationBringsTheAppBack() throws Exception {
        exec("notifyUser", "[\"hello\",\"Title\",false,0,true]");
        // Sending the content intent does what a tap in the status bar would.
        posted().contentIntent.send();
        idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DefaultActivity.class.getName(), started.getComponent().getClassName());
        // The activity is started from outside any activity, so the start must carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // the tap also clears the user view.
        assertNotNull(shown().findViewById(R.id.notification_title));
    }
}
