package com.melleno.selene;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.camera.core.ImageCapture;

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

import java.io.File;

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

    private DefaultActivity activity;

    @Before
    public void setUp() {
        activity = startBehindGate();
    }

    // the core's call, as the script bridge hands it on.
    private static String create(String name, String id) {
        String result = exec("createNativeControl", new JSONArray().put(name).put(new JSONObject()).put(id).toString());
        idle();
        return result;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private boolean controlShown() {
        idle();
        return activity.findViewById(R.id.cameraPreviewView) != null;
    }

    private static ImageCapture imageCapture() {
        return (ImageCapture) HostCamera.bound.stream().filter(useCase -> useCase instanceof ImageCapture).findFirst().get();
    }

    // a white frame of 400x400, with a QR code for the text in its middle when there is one.
    private static Bitmap frame(String text) throws Exception {
        Bitmap frame = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        if (text != null) {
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
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        HostCamera.show(frame);
        String file = new File(activity.getCacheDir(), "photo.jpg").getPath();
        assertEquals("true", create("CameraPreview", file));

        click(R.id.captureButton);
        BitmapFactory.Options saved = new BitmapFactory.Options();
        saved.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, saved);
        assertEquals("image/jpeg", saved.outMimeType);
        assertEquals(64, saved.outWidth);
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.confirmationImage)).getDrawable()).getBitmap();
        assertEquals(48, shown.getHeight());
        assertTrue(Color.red(shown.getPixel(32, 24)) > 200);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.confirmationConstraint).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.previewConstraint).getVisibility());

        click(R.id.retryButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.previewConstraint).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.confirmationConstraint).getVisibility());
        assertTrue(activity.findViewById(R.id.captureButton).isEnabled());

        click(R.id.captureButton);
        click(R.id.confirmButton);
        assertTrue(NativeCore.called("NativeControlResult", new JSONArray().put(file).put("success").put(new JSONObject().put("filename", file).toString()).toString()));
        assertFalse(controlShown());
    }

    @Test
    public void flashChoiceIsKeptAndCancelHandsACancel() throws Exception {
        HostCamera.show(frame(null));
        String file = new File(activity.getCacheDir(), "photo.jpg").getPath();
        create("CameraPreview", file);
        assertEquals(ImageCapture.FLASH_MODE_OFF, imageCapture().getFlashMode());

        int[][] choices = {{R.id.flashOnButton, ImageCapture.FLASH_MODE_ON}, {R.id.flashOffButton, ImageCapture.FLASH_MODE_OFF},
                {R.id.flashAutoButton, ImageCapture.FLASH_MODE_AUTO}};
        for (int[] choice : choices) {
            click(R.id.flashButton);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutFlashOptions).getVisibility());
            click(choice[0]);
            assertEquals(View.GONE, activity.findViewById(R.id.layoutFlashOptions).getVisibility());
            assertEquals(choice[1], imageCapture().getFlashMode());
        }

        click(R.id.cancelButton);
        assertTrue(NativeCore.called("NativeControlResult", new JSONArray().put(file).put("cancel").put((Object) null).toString()));
        assertFalse(controlShown());

        create("CameraPreview", file);
        assertEquals(ImageCapture.FLASH_MODE_AUTO, imageCapture().getFlashMode());
    }

    @Test
    public void scannerSendsTheBarcodeItSeesOrClosesWithoutACamera() throws Exception {
        WebView webView = (WebView) activity.getAppView().getEngine().getView();
        assertEquals("false", create("CameraXScanner", "scan1"));
        assertTrue(NativeCore.called("NativeControlResult", "[\"scan1\",\"error\",\"{\\\"error\\\":\\\"device has no camera\\\"}\"]"));

        HostCamera.show(frame(null));
        assertEquals("true", create("CameraXScanner", "scan2"));
        String before = shadowOf(webView).getLastEvaluatedJavascript();
        HostCamera.show(frame(null));
        idle();
        assertEquals(before, shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(controlShown());

        HostCamera.show(frame("ABC-123"));
        idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        JSONObject event = new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
        assertEquals("send_barcode", event.getString("eventType"));
        assertEquals("ABC-123", event.getJSONObject("parameter").getString("code"));
        assertEquals(com.google.mlkit.vision.barcode.Barcode.FORMAT_QR_CODE, event.getJSONObject("parameter").getInt("type"));
        assertTrue(NativeCore.called("NativeControlResult", "[\"scan2\",\"cancel\",null]"));
        assertFalse(controlShown());
    }
}
