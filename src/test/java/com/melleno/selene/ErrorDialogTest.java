/*
 * Shows ErrorDialog inside BaseControl host activities, built from an intent whose extras name the
 * view class, its JSON config and the id "e1". Each test draws or touches the view, then checks
 * the callbacks NativeCore records and the IsDialogActive flag, which is read through the app's
 * content provider. Drawing runs with native graphics, so inkRows can find where black text lands
 * in the picture.
 */
package com.melleno.selene;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.melleno.selene.controls.BaseControl;
import com.melleno.selene.controls.BaseControlLandscape;
import com.melleno.selene.controls.BaseControlPortrait;
import com.melleno.selene.controls.ErrorDialog;

import corestub.NativeCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static com.melleno.selene.AppRun.clearNativeCore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ErrorDialogTest {

    /**
     * the application context, used for the intents and the content resolver.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        clearNativeCore();
    }

    private ActivityController<? extends BaseControl> start(Class<? extends BaseControl> host, String cls, String config) {
        // setup runs the activity through create, start and resume, so the view is laid out and
        // sized before the test draws it.
        Intent intent = new Intent(app, host).putExtra("class", cls).putExtra("config", config).putExtra("id", "e1");
        return Robolectric.buildActivity(host, intent).setup();
    }

    private String isDialogActive() {
        Uri provider = Uri.parse("content://com.melleno.selene.CiQMobileContentProvider");
        // IsDialogActive answers with a bundle whose "ret" is the string "true" or "false".
        return app.getContentResolver().call(provider, "IsDialogActive", null, null).getString("ret");
    }

    // rows of the picture that hold text-coloured (black) pixels, from top to bottom.
    private static int inkRows(Bitmap bitmap, int top, int bottom) {
        // the inner loop breaks at the first black pixel, so each row counts at most once; the
        // bottom row is excluded.
        int rows = 0;
        for (int y = top; y < bottom; y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (bitmap.getPixel(x, y) == Color.BLACK) {
                    rows++;
                    break;
                }
        return rows;
    }

    @Test
    public void baseControlShowsTheErrorUntilATouchAcceptsIt() {
        ActivityController<? extends BaseControl> controller = start(BaseControl.class, ErrorDialog.class.getName(),
                "{\"title\":\"No connection\",\"text\":\"Move to where the signal is better and try again.\",\"exit\":false}");
        // the control's view is the first child of the content frame.
        View view = ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(view instanceof ErrorDialog);
        assertEquals("true", isDialogActive());

        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        // more than 5 black rows in a band count as text there; h / 6 and h / 2 bound the two
        // bands.
        int h = view.getHeight();
        // the title near the top, the text below it.
        assertTrue(inkRows(shot, 0, h / 6) > 5);
        assertTrue(inkRows(shot, h / 6, h / 2) > 5);

        // a single touch down finishes the activity; the callbacks are checked only after it is
        // destroyed.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // the success callback carries the config under _config and ends with the id e1.
        assertTrue(NativeCore.called("successCallback", "\"_config\":{\"title\":\"No connection\""));
        assertTrue(NativeCore.called("successCallback", ",e1]"));
        assertEquals("false", isDialogActive());
    }

    @Test
    public void malformedColoursFallBackToTheDefaults() {
        // "pale" is not a colour and "#12" is too short, so both settings are dropped.
        ActivityController<? extends BaseControl> controller = start(BaseControl.class, ErrorDialog.class.getName(),
                "{\"title\":\"No connection\",\"text\":\"Try again.\",\"exit\":false,\"backcolour\":\"pale\",\"textcolour\":\"#12\"}");
        View view = ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(view instanceof ErrorDialog);
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        // the bottom-left pixel is white and the title is still black, which are the default
        // colours.
        assertEquals(Color.WHITE, shot.getPixel(0, view.getHeight() - 1));
        assertTrue(inkRows(shot, 0, view.getHeight() / 6) > 5);
    }

    @Test
    public void aControlOpenedWhileTheLastOneFinishesStaysActive() {
        String config = "{\"title\":\"No connection\",\"text\":\"Try again.\",\"exit\":false}";
        ActivityController<? extends BaseControl> first = start(BaseControl.class, ErrorDialog.class.getName(), config);
        ((ViewGroup) first.get().findViewById(android.R.id.content)).getChildAt(0)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // the second control is created while the first is finishing but not yet destroyed.
        ActivityController<? extends BaseControl> second = start(BaseControl.class, ErrorDialog.class.getName(), config);
        // the first one's onDestroy comes after the second one's onCreate.
        first.pause().stop().destroy();
        // the flag stays true after the first one's destroy, and the static requestFinish finishes
        // the second.
        assertEquals("true", isDialogActive());
        BaseControl.requestFinish();
        assertTrue(second.get().isFinishing());
    }

    @Test
    public void landscapeAndPortraitHostsRefuseWhatTheyCannotShow() {
        // "exit" is required by ErrorDialog's validateConfig.
        ActivityController<? extends BaseControl> landscape = start(BaseControlLandscape.class, ErrorDialog.class.getName(), "{\"title\":\"t\",\"text\":\"x\"}");
        // the config has no "exit", so the landscape host finishes at once and reports a failed
        // validation when destroyed.
        assertTrue(landscape.get().isFinishing());
        landscape.pause().stop().destroy();
        assertTrue(NativeCore.called("errorCallback", "Failed configuration validation for: com.melleno.selene.controls.ErrorDialog"));

        // a class name that does not exist makes the portrait host finish and report a creation
        // failure.
        ActivityController<? extends BaseControl> portrait = start(BaseControlPortrait.class, "com.melleno.selene.controls.NoSuchView", "{}");
        assertTrue(portrait.get().isFinishing());
        portrait.pause().stop().destroy();
        assertTrue(NativeCore.called("errorCallback", "Failed to create: com.melleno.selene.controls.NoSuchView"));
        // neither refused control leaves the dialog marked active.
        assertEquals("false", isDialogActive());
    }
}
