/*
 * Robolectric tests, with native graphics so views draw real pixels, for controls made through
 * createNativeControl: a message box, a radio-restart dialog and a signature pad. They also cover
 * the back and camera keys and a split-screen overlay. control() returns the first BaseView child
 * of the content view, or null once the control has gone, and synthetic touches hit points worked
 * out from its laid-out size. Each outcome reaches NativeCore as a NativeControlResult call whose
 * third argument carries JSON, which resultData reads back from the last such call. Bitmap pixels
 * check colours and ink.
 */
package com.melleno.selene;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melleno.selene.controls.BaseView;

import corestub.NativeCore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static com.melleno.selene.AppRun.exec;
import static com.melleno.selene.AppRun.idle;
import static com.melleno.selene.AppRun.startBehindGate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeControlsTest {

    /**
     * Shared radio-dialog config with titles, texts and labels for its two buttons.
     */
    private static final String RADIO = "{\"type\":\"radio\",\"title\":\"No network\",\"text\":\"Restart the radio to reconnect?\","
            + "\"details\":\"%u messages waiting\",\"messages\":3,\"okay\":\"Restart\",\"cancel\":\"Not now\"}";

    private DefaultActivity activity;

    @Before
    public void setUp() {
        activity = startBehindGate();
    }

    // the core's call, as the script bridge hands it on.
    private String create(String name, String config, String id) {
        // The argument array is built by concatenation, so config must already be JSON and name
        // and id must hold no quotes; idle attaches the control before the caller looks for it.
        String result = exec("createNativeControl", "[\"" + name + "\"," + config + ",\"" + id + "\"]");
        idle();
        return result;
    }

    private BaseView control() {
        // Only direct children of android.R.id.content are scanned.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof BaseView)
                return (BaseView) content.getChildAt(i);
        return null;
    }

    private static Bitmap draw(View view) {
        // Draws at the laid-out size, so the view must already be laid out; a zero width or height
        // makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0, and the event goes straight to the view,
        // not through the activity.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * One stroke is a down, a move to the midpoint, a move to the end and an up, which is four
     * points in the vector data.
     */
    private static void stroke(View view, float x1, float y1, float x2, float y2) {
        touch(view, MotionEvent.ACTION_DOWN, x1, y1);
        touch(view, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
        touch(view, MotionEvent.ACTION_MOVE, x2, y2);
        touch(view, MotionEvent.ACTION_UP, x2, y2);
    }

    // the data of the control's last result handed to the core.
    private static String resultData() throws Exception {
        // Keeps only the last NativeControlResult so earlier controls' results are skipped; the
        // recorded form is the name, a space and the JSON argument array, whose element 2 is the
        // data string. With no such call, last stays null and parsing fails.
        String last = null;
        for (String call : NativeCore.calls)
            if (call.startsWith("NativeControlResult "))
                last = call.substring("NativeControlResult ".length());
        return new JSONArray(last).getString(2);
    }

    private static boolean hasInk(Bitmap bitmap, int top, int bottom) {
        // A pixel counts as ink when its red channel is below 100, which white at 255 never is;
        // rows run from top inclusive to bottom exclusive across the full width.
        for (int y = top; y < bottom; y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (Color.red(bitmap.getPixel(x, y)) < 100)
                    return true;
        return false;
    }

    @Test
    public void messageBoxHandsThePressedButtonToTheCore() {
        // an empty button list shows no dialog; the core hears the error once and the control is gone.
        int shown = ShadowDialog.getShownDialogs().size();
        assertEquals("true", create("MessageBox", "{\"title\":\"Notice\",\"message\":\"Nothing to choose\",\"icon\":0,\"buttons\":[]}", "m0"));
        // Comparing with the count taken before creation shows that no dialog was added.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals(1, NativeCore.calls.stream().filter(c -> c.startsWith("NativeControlResult [\"m0\",\"error\"")).count());
        assertNull(control());

        // Three labels give positive, neutral and negative buttons; pressing the neutral one must
        // report result 1.
        assertEquals("true", create("MessageBox", "{\"title\":\"Sync\",\"message\":\"Send the day's jobs now?\",\"icon\":3,\"buttons\":[\"Now\",\"Later\",\"Never\"]}", "m1"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sync", shadowOf(dialog).getTitle().toString());
        assertEquals("Send the day's jobs now?", shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // The data is a JSON string inside the array, so its quotes arrive escaped.
        assertTrue(NativeCore.called("NativeControlResult", "[\"m1\",\"success\",\"{\\\"result\\\":1}\"]"));
        assertFalse(dialog.isShowing());
        assertNull(control());
    }

    @Test
    public void createNativeControlKeepsTheControlShowingAndRefusesUnknownNames() {
        // The result for an unknown name carries ClassNotFoundException.
        assertTrue(create("NoSuchControl", "{}", "x1").contains("ClassNotFoundException"));
        create("RestartRadioDialog", RADIO, "r1");
        BaseView first = control();
        // a second control while one shows is ignored.
        assertEquals("true", create("SignatureCapture", "{}", "s1"));
        // The ignored call still answers true, and the radio dialog is still the control found.
        assertEquals(first, control());
    }

    @Test
    public void restartRadioDialogShowsInsideTheScreenAndReportsBothButtons() throws Exception {
        create("RestartRadioDialog", RADIO, "r1");
        BaseView dialog = control();
        // Both sample points sit 10 px inside the bottom corners, where the buttons are drawn.
        int w = dialog.getWidth(), h = dialog.getHeight();
        Bitmap shot = draw(dialog);
        // both buttons are painted in their own colour at the bottom corners, not in the backdrop's.
        assertNotEquals(Color.BLUE, shot.getPixel(10, h - 10));
        assertNotEquals(Color.BLUE, shot.getPixel(w - 10, h - 10));

        // the core's network check runs 10 s after the broadcast; it does not answer, so it stays.
        activity.sendBroadcast(new Intent("com.melleno.selene.validateNetwork"));
        // idleFor advances the main looper's clock by exactly the 10 s delay, so the posted check
        // runs without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(NativeCore.called("networkCallback", "[]"));
        assertEquals(dialog, control());

        // A quarter of the width on the bottom strip is the left button, reporting 1; three
        // quarters is the right, reporting 0.
        tap(dialog, w / 4f, h - 10);
        assertEquals(1, new JSONObject(resultData()).getInt("result"));
        assertNull(control());

        create("RestartRadioDialog", RADIO, "r2");
        tap(control(), w * 3 / 4f, h - 10);
        assertTrue(NativeCore.called("NativeControlResult", "[\"r2\",\"success\""));
        assertEquals(0, new JSONObject(resultData()).getInt("result"));

        // colours it cannot read keep the defaults: a blue backdrop.
        create("RestartRadioDialog", RADIO.replace("}", ",\"backcolour\":\"dark blue\",\"textcolour\":\"#12\"}"), "r3");
        // With both colour strings unreadable, the centre pixel must be pure blue, the default
        // backdrop.
        assertEquals(Color.BLUE, draw(control()).getPixel(w / 2, h / 2));
    }

    @Test
    public void signatureCaptureWritesThePngOrTheVectorData() throws Exception {
        File folder = new File(activity.getFilesDir(), "sig");
        // The path ends in a slash and names a folder the test never creates; the image is asked
        // for at 300 by 150.
        create("SignatureCapture", "{\"path\":\"" + folder + "/\",\"width\":300,\"height\":150}", "s1");
        BaseView pad = control();
        int w = pad.getWidth(), h = pad.getHeight();
        // The pad is drawn once before any touch, as it would be on screen.
        draw(pad);
        stroke(pad, 30, 60, 150, 200);
        stroke(pad, 160, 200, 290, 60);
        // Five sixths across the bottom strip is OK; the middle clears and one sixth cancels, as
        // the next test shows.
        tap(pad, w * 5 / 6f, h - 10);

        String fileName = new JSONObject(resultData()).getString("filename");
        // The file must sit inside the requested folder and end in .png.
        assertTrue(fileName, fileName.startsWith(folder + "/") && fileName.endsWith(".png"));
        byte[] bytes = Files.readAllBytes(Paths.get(fileName));
        Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(300, png.getWidth());
        assertEquals(150, png.getHeight());
        // Pixel (5,5) lies away from both strokes, so it is the white background, while some ink
        // must show in the 150 rows.
        assertEquals(Color.WHITE, png.getPixel(5, 5));
        assertTrue(hasInk(png, 0, 150));
        assertNull(control());

        // asVector with no path returns point data instead of a file.
        create("SignatureCapture", "{\"asVector\":true}", "s2");
        pad = control();
        draw(pad);
        stroke(pad, 30, 60, 150, 200);
        tap(pad, w * 5 / 6f, h - 10);
        JSONObject vector = new JSONObject(resultData());
        assertEquals(w, vector.getInt("screenWidth"));
        // Traced: -1,-1 opens the stroke, then the down at (30,60), the midpoint ((30+150)/2,
        // (60+200)/2) = (90,130), the end move at (150,200) and the up at (150,200) again.
        assertEquals("[-1,-1,30,60,90,130,150,200,150,200]", vector.getJSONArray("vectorData").toString());
    }

    @Test
    public void signatureCaptureClearsCancelsAndReportsWhatItCannotWrite() throws Exception {
        create("SignatureCapture", "{}", "s1");
        BaseView pad = control();
        int w = pad.getWidth(), h = pad.getHeight();
        draw(pad);
        stroke(pad, 30, 60, 150, 200);
        // The middle button clears the pad; the ink check stops h/3 + 1 rows above the bottom,
        // leaving out the button strip.
        tap(pad, w / 2f, h - 10);
        assertFalse(hasInk(draw(pad), 0, h - h / 3 - 1));
        // OK on an empty pad does nothing.
        tap(pad, w * 5 / 6f, h - 10);
        // After OK on a cleared pad, no NativeControlResult is recorded at all.
        assertFalse(NativeCore.called("NativeControlResult", ""));
        // Cancel at one sixth reports cancel with null data.
        tap(pad, w / 6f, h - 10);
        assertTrue(NativeCore.called("NativeControlResult", "[\"s1\",\"cancel\",null]"));

        // SignatureCapture's validateConfig accepts every config; a path it cannot write to is an error.
        File notAFolder = new File(activity.getFilesDir(), "file");
        // A plain file stands where the folder should be, so writing beneath it fails.
        notAFolder.createNewFile();
        create("SignatureCapture", "{\"path\":\"" + notAFolder + "/\"}", "s2");
        pad = control();
        draw(pad);
        stroke(pad, 30, 60, 150, 200);
        tap(pad, w * 5 / 6f, h - 10);
        // The error data is JSON with an error string, and only its leading characters are
        // checked.
        assertTrue(NativeCore.called("NativeControlResult", "[\"s2\",\"error\",\"{\\\"error\\\":\\\"##"));
    }

    @Test
    public void backReachesTheControlsUserCloseAndTheCameraKeyTheControl() {
        create("RestartRadioDialog", RADIO, "r1");
        // While a control shows, the camera key is consumed and logged.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)));
        assertTrue(NativeCore.logs.contains("log 500 100034: KEYCODE_CAMERA has been caught."));
        // Back on key-up ends the control as the user would: cancel with null data, and the
        // control is removed.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(NativeCore.called("NativeControlResult", "[\"r1\",\"cancel\",null]"));
        assertNull(control());
    }

    @Test
    public void splitScreenOverlayTextStaysReadableBesideTheBusyOverlay() {
        // made in setupApplication's order; the helper keeps one busy overlay per process, so an
        // earlier test's start would have made it already.
        new BusyOverlay(activity);
        MessageOverlay overlay = new MessageOverlay(activity, "%%C.MSGOVERLAY.DISABLESPLITSCREEN%%", "Split screen is not supported.");
        // The overlay is shown before the fixed 320 by 470 measure and layout, so the text view
        // has a place to sample.
        overlay.show();
        overlay.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        overlay.layout(0, 0, 320, 470);
        TextView text = (TextView) overlay.getChildAt(0);
        // A pixel just inside the text view's top-left corner must be white.
        assertEquals(Color.WHITE, draw(overlay).getPixel(text.getLeft() + 10, text.getTop() + 5));
    }
}
