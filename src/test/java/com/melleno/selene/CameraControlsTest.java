/*
 * Tests the CameraPreview and CameraXScanner native controls, which are opened through
 * exec("createNativeControl", ...) on an activity started behind the gate. HostCamera supplies the
 * frame the camera delivers and records the use cases bound to it; with no frame shown, the
 * scanner reports that the device has no camera. Results reach the core as NativeControlResult
 * calls recorded by NativeCore, and barcodes reach the page as JavaScript evaluated in the
 * WebView. create idles the main looper so the camera gets bound, while open does not, which lets
 * two tests act on a control before its camera is bound.
 */
package com.melleno.selene;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.camera.core.ImageCapture;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import corestub.HostCamera;
import corestub.NativeCore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import static com.melleno.selene.AppRun.exec;
import static com.melleno.selene.AppRun.idle;
import static com.melleno.selene.AppRun.startBehindGate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraControlsTest {

    /**
     * the activity from startBehindGate; the controls' views are looked up in it.
     */
    private DefaultActivity activity;

    @Before
    public void setUp() {
        activity = startBehindGate();
    }

    // the core's call, as the script bridge hands it on.
    private static String create(String name, String id) {
        // idling runs the main-thread work that binds the camera, so the control is fully up when
        // this returns.
        String result = open(name, id);
        idle();
        return result;
    }

    // the same call, with the camera not yet bound: its provider's answer waits on the main thread.
    private static String open(String name, String id) {
        // the arguments are a JSON array of the control name, an empty config object and the id;
        // the answer is the string "true" or "false".
        return exec("createNativeControl", new JSONArray().put(name).put(new JSONObject()).put(id).toString());
    }

    // a tap, then a two-finger pinch, on the view.
    private static void tapAndPinch(View view) {
        // the tap is at (100, 100); in the pinch, each row of steps holds the x of each finger at
        // y 200, so finger 1 goes down 300 away from finger 0, the gap widens to 500 and then 700,
        // and finger 1 lifts before finger 0.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        float[][] steps = {{0, 300}, {0, 300}, {-100, 400}, {-200, 500}, {-200, 500}, {-200}};
        // the pointer-down and pointer-up actions carry pointer index 1 in their index bits, which
        // names the second finger.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_UP};
        for (int i = 0; i < steps.length; i++) {
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[steps[i].length];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[steps[i].length];
            for (int p = 0; p < steps[i].length; p++) {
                properties[p] = new MotionEvent.PointerProperties();
                properties[p].id = p;
                properties[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
                coords[p] = new MotionEvent.PointerCoords();
                coords[p].x = steps[i][p];
                coords[p].y = 200;
            }
            // every pinch event shares the down time time + 100, and the events step 20 ms apart,
            // from a touchscreen source.
            view.dispatchTouchEvent(MotionEvent.obtain(time + 100, time + 100 + 20 * i, actions[i], steps[i].length, properties, coords,
                    0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
    }

    private void click(int id) {
        // idling after the click lets the work it posts to the main thread run before the test
        // checks anything.
        activity.findViewById(id).performClick();
        idle();
    }

    private boolean controlShown() {
        // idling first lets a closing control leave the view tree before the lookup.
        idle();
        return activity.findViewById(R.id.cameraPreviewView) != null;
    }

    private static ImageCapture imageCapture() {
        // returns the first bound ImageCapture; get throws if no such use case is bound.
        return (ImageCapture) HostCamera.bound.stream().filter(useCase -> useCase instanceof ImageCapture).findFirst().get();
    }

    // a white frame of 400x400, with a QR code for the text in its middle when there is one.
    private static Bitmap frame(String text) throws Exception {
        Bitmap frame = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        if (text != null) {
            // the 160x160 code starts at 120 on each axis, so it sits centred: (400 - 160) / 2 =
            // 120, covering pixels 120 to 279.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160);
            for (int y = 0; y < 160; y++)
                for (int x = 0; x < 160; x++)
                    if (code.get(x, y))
                        frame.setPixel(120 + x, 120 + y, Color.BLACK);
        }
        return frame;
    }

    @Test
    public void cameraPreviewTakesThePictureShowsItAndHandsItOn() throws Exception {
        // a 64x48 red frame, so the saved size and the shown colour can be traced back to it.
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        HostCamera.show(frame);
        String file = new File(activity.getCacheDir(), "photo.jpg").getPath();
        assertEquals("true", create("CameraPreview", file));

        click(R.id.captureButton);
        // only the bounds are decoded, which gives the type and size without loading the pixels.
        BitmapFactory.Options saved = new BitmapFactory.Options();
        saved.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, saved);
        assertEquals("image/jpeg", saved.outMimeType);
        assertEquals(64, saved.outWidth);
        // the confirmation shows the taken picture: its height of 48 and the strongly red centre
        // pixel at (32, 24) match the frame.
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.confirmationImage)).getDrawable()).getBitmap();
        assertEquals(48, shown.getHeight());
        assertTrue(Color.red(shown.getPixel(32, 24)) > 200);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.confirmationConstraint).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.previewConstraint).getVisibility());

        // retry returns to the preview with the capture button enabled again.
        click(R.id.retryButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.previewConstraint).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.confirmationConstraint).getVisibility());
        assertTrue(activity.findViewById(R.id.captureButton).isEnabled());

        click(R.id.captureButton);
        click(R.id.confirmButton);
        // the result for a confirm carries the file, "success" and, as a string, the JSON object
        // that holds the filename.
        assertTrue(NativeCore.called("NativeControlResult", new JSONArray().put(file).put("success").put(new JSONObject().put("filename", file).toString()).toString()));
        assertFalse(controlShown());
    }

    @Test
    public void flashChoiceIsKeptAndCancelHandsACancel() throws Exception {
        HostCamera.show(frame(null));
        String file = new File(activity.getCacheDir(), "photo.jpg").getPath();
        create("CameraPreview", file);
        // flash starts off.
        assertEquals(ImageCapture.FLASH_MODE_OFF, imageCapture().getFlashMode());

        // the order ends on auto, so the last choice differs from the default and can be seen to
        // survive a reopen.
        int[][] choices = {{R.id.flashOnButton, ImageCapture.FLASH_MODE_ON}, {R.id.flashOffButton, ImageCapture.FLASH_MODE_OFF},
                {R.id.flashAutoButton, ImageCapture.FLASH_MODE_AUTO}};
        // each round opens the flash options and picks one, then checks that the options close and
        // that the bound ImageCapture takes the mode.
        for (int[] choice : choices) {
            click(R.id.flashButton);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutFlashOptions).getVisibility());
            click(choice[0]);
            assertEquals(View.GONE, activity.findViewById(R.id.layoutFlashOptions).getVisibility());
            assertEquals(choice[1], imageCapture().getFlashMode());
        }

        click(R.id.cancelButton);
        // cancel sends the file, "cancel" and a null payload, and closes the control.
        assertTrue(NativeCore.called("NativeControlResult", new JSONArray().put(file).put("cancel").put((Object) null).toString()));
        assertFalse(controlShown());

        // a new control after the cancel still uses auto flash, so the choice outlives the
        // control.
        create("CameraPreview", file);
        assertEquals(ImageCapture.FLASH_MODE_AUTO, imageCapture().getFlashMode());
    }

    @Test
    public void scannerSendsTheBarcodeItSeesOrClosesWithoutACamera() throws Exception {
        WebView webView = (WebView) activity.getAppView().getEngine().getView();
        // with no frame shown, the scanner answers "false" and sends an error result naming the
        // missing camera.
        assertEquals("false", create("CameraXScanner", "scan1"));
        assertTrue(NativeCore.called("NativeControlResult", "[\"scan1\",\"error\",\"{\\\"error\\\":\\\"device has no camera\\\"}\"]"));

        HostCamera.show(frame(null));
        assertEquals("true", create("CameraXScanner", "scan2"));
        // a frame with no code evaluates no JavaScript and leaves the scanner open.
        String before = shadowOf(webView).getLastEvaluatedJavascript();
        HostCamera.show(frame(null));
        idle();
        assertEquals(before, shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(controlShown());

        HostCamera.show(frame("ABC-123"));
        idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // the event object is cut from the evaluated script between its first '{' and its last
        // '}'; it carries the text and the ML Kit QR format code.
        JSONObject event = new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
        assertEquals("send_barcode", event.getString("eventType"));
        assertEquals("ABC-123", event.getJSONObject("parameter").getString("code"));
        assertEquals(com.google.mlkit.vision.barcode.Barcode.FORMAT_QR_CODE, event.getJSONObject("parameter").getInt("type"));
        // after the barcode, 500 ms of main-thread time closes the scanner with a cancel result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(NativeCore.called("NativeControlResult", "[\"scan2\",\"cancel\",null]"));
        assertFalse(controlShown());
    }

    @Test
    public void cameraPreviewTakesTapsBeforeItsCameraIsBoundAndASaveFailureEndsIt() throws Exception {
        HostCamera.show(frame(null));
        String file = new File(activity.getCacheDir(), "photo.jpg").getPath();
        assertEquals("true", open("CameraPreview", file));
        // these presses, the pinch, the capture and the camera key all come before the camera is
        // bound; the capture takes no picture, as the enabled button and the hidden confirmation
        // show.
        activity.findViewById(R.id.flashButton).performClick();
        activity.findViewById(R.id.flashOnButton).performClick();
        tapAndPinch(activity.findViewById(R.id.cameraPreviewView));
        activity.findViewById(R.id.captureButton).performClick();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        assertTrue(activity.findViewById(R.id.captureButton).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.confirmationConstraint).getVisibility());

        // once the camera is bound, the flash choice made before binding is in force and a capture
        // works.
        idle();
        assertEquals(ImageCapture.FLASH_MODE_ON, imageCapture().getFlashMode());
        click(R.id.captureButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.confirmationConstraint).getVisibility());
        click(R.id.cancelButton);

        // closed before its camera is bound: no camera is bound after it.
        assertEquals("true", open("CameraPreview", file));
        // performClick here, with no idle before it, cancels while the camera is still unbound.
        activity.findViewById(R.id.cancelButton).performClick();
        idle();
        assertTrue(HostCamera.bound.isEmpty());
        assertFalse(controlShown());

        // a picture that cannot be saved: the failure goes to the core and the control closes.
        String lost = new File(activity.getCacheDir(), "missing/photo.jpg").getPath();
        // the missing directory makes the save fail; the error result holds "File does not exist."
        // and the control closes.
        create("CameraPreview", lost);
        click(R.id.captureButton);
        assertTrue(NativeCore.called("NativeControlResult", new JSONArray().put(lost).put("error").put(new JSONObject().put("error", "File does not exist.").toString()).toString()));
        assertFalse(controlShown());
    }

    @Test
    public void scannerTakesTapsAndAPauseBeforeItsCameraIsBound() throws Exception {
        // a fresh app process: no timing-checks receiver kept from an earlier test's activity.
        ReflectionHelpers.setStaticField(CogAndroidHelper.class, "s_timingChecksReceiver", null);
        // the flash press, the pinch and the pause and resume all happen before the camera is
        // bound, and after idling the scanner is still shown.
        HostCamera.show(frame(null));
        assertEquals("true", open("CameraXScanner", "scan1"));
        activity.findViewById(R.id.flashButton).performClick();
        tapAndPinch(activity.findViewById(R.id.cameraPreviewView));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);

        idle();
        assertTrue(controlShown());
        HostCamera.show(frame("ABC-123"));
        // a code seen after binding still ends in a cancel result once 500 ms of main-thread time
        // pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(NativeCore.called("NativeControlResult", "[\"scan1\",\"cancel\",null]"));
        assertFalse(controlShown());

        // closed before its camera is bound: no camera is bound after it.
        assertEquals("true", open("CameraXScanner", "scan2"));
        // releasing the back key before binding cancels scan2 and leaves nothing bound.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(NativeCore.called("NativeControlResult", "[\"scan2\",\"cancel\",null]"));
        assertTrue(HostCamera.bound.isEmpty());
        assertFalse(controlShown());
    }
}
