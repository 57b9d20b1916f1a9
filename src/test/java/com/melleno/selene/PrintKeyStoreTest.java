/*
 * Tests two separate things. The first is RenderPrintImage, which draws HTML into a PNG file
 * through the bridge; its width comes from the config's printWidth, and the check reads the file
 * back with ImageIO and counts dark pixels. GraphicsMode NATIVE makes Robolectric draw real
 * pixels, so the image content can be checked at all. The second is CogKeyStore: encrypting and
 * decrypting a symmetric key under an alias, key generation through the core, and removing stored
 * entries by cleaning or deletion.
 */
package com.melleno.selene;

import android.os.Looper;
import android.webkit.WebView;

import corestub.NativeCore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import static com.melleno.selene.AppRun.clearNativeCore;
import static com.melleno.selene.AppRun.createBehindGate;
import static com.melleno.selene.AppRun.hostDefaultActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintKeyStoreTest {

    @Before
    public void setUp() {
        clearNativeCore();
        hostDefaultActivity();
    }

    @Test
    public void rendersHtmlIntoPngOfConfiguredWidthAndTheTextsHeight() throws Exception {
        DefaultActivity activity = createBehindGate();
        WebView webView = (WebView) activity.getAppView().getEngine().getView();
        DispatchInterface bridge = (DispatchInterface) shadowOf(webView).getJavascriptInterface("DispatchInterface");
        // The base path lies in the files directory; each render appends its own suffix, and the
        // method adds .png.
        String file = new File(activity.getFilesDir(), "print/receipt").getPath();

        BufferedImage one = render(bridge, "<p>Total 12.50</p>", 240, file + "1");
        BufferedImage three = render(bridge, "<p>Coffee 3.00</p><div>Tax 0.50<br>Total 3.50</div>", 384, file + "3");
        assertEquals(240, one.getWidth());
        assertEquals(384, three.getWidth());
        // Both configs give printHeight 100, yet three lines must be over twice as tall as one
        // line, so the height follows the text rather than the config.
        assertTrue(three.getHeight() > 2 * one.getHeight());
        // each line is dark where its text stands, and the page is clear past its end.
        assertTrue(darkPixels(one, 0, one.getHeight()) > 0);
        for (int line = 0; line < 3; line++)
            assertTrue(darkPixels(three, line * three.getHeight() / 3, (line + 1) * three.getHeight() / 3) > 0);
        // The rightmost 40 columns of the 240-wide image must stay blank. The subimage counts from
        // 0 again, so its own full height is passed.
        assertEquals(0, darkPixels(one.getSubimage(200, 0, 40, one.getHeight()), 0, one.getHeight()));

        // without both dimensions, or with a config that is no object, nothing is rendered.
        assertEquals("\"\"", bridge.exec(2, "RenderPrintImage", "[\"<p/>\",\"x\",{\"printWidth\":200}]", "{}"));
        assertEquals("\"\"", bridge.exec(3, "RenderPrintImage", "[\"<p/>\",\"x\",\"200x100\"]", "{}"));
    }

    /** RenderPrintImage as the core calls it, from the bridge's own thread, while the UI thread renders. */
    private static BufferedImage render(DispatchInterface bridge, String html, int width, String file) throws Exception {
        String params = new JSONArray().put(html).put(file)
                .put(new JSONObject().put("printWidth", width).put("printHeight", 100)).toString();
        // A one-element array lets the lambda on the other thread hand back the answer.
        String[] result = new String[1];
        long start = System.currentTimeMillis();
        // exec runs on its own thread and waits there for the render. The main looper has to keep
        // running for the render to happen, which this method does from the test thread.
        Thread caller = new Thread(() -> result[0] = bridge.exec(1, "RenderPrintImage", params, "{}"));
        caller.start();
        while (caller.isAlive()) {
            // Each turn advances the main looper by 250 ms of simulated time, then waits up to 10
            // ms of real time for the caller to end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            caller.join(10);
        }
        // The whole render must finish within 20 seconds of wall time.
        assertTrue(System.currentTimeMillis() - start < 20000);
        assertEquals(JSONObject.quote(file + ".png"), result[0]);
        return ImageIO.read(new File(file + ".png"));
    }

    private static int darkPixels(BufferedImage image, int fromY, int toY) {
        int dark = 0;
        for (int y = fromY; y < toY; y++)
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                // A pixel counts as dark when its alpha is above 128 and its blue channel is below
                // 128; red and green are not looked at. Opaque black, 0xFF000000, counts, but
                // white and transparent pixels do not.
                if ((argb >>> 24) > 128 && (argb & 0xff) < 128)
                    dark++;
            }
        return dark;
    }

    @Test
    public void keyRoundTripsAndIsGoneAfterCleaning() {
        String encrypted = CogKeyStore.encryptSymmetricKey("user1.server1", "s3cret-key");
        assertFalse(encrypted, CogAndroidHelper.isErrorString(encrypted));
        // The first encryption under an alias has the core generate a 2048-bit private key.
        assertTrue(NativeCore.called("generatePrivateKeySSL", "[2048]"));
        assertEquals("s3cret-key", CogKeyStore.decryptSymmetricKey("user1.server1", encrypted));

        // a key already stored is used again, not generated anew.
        NativeCore.calls.clear();
        String other = CogKeyStore.encryptSymmetricKey("user1.server2", "other-key");
        String again = CogKeyStore.encryptSymmetricKey("user1.server2", "other-key-2");
        // Both encryptions for server2 together make a single core call, so the key generated for
        // the first one is used again for the second.
        assertEquals(1, NativeCore.calls.size());
        assertEquals("other-key-2", CogKeyStore.decryptSymmetricKey("user1.server2", again));

        // cleaning keeps the user's keys marked true and removes the rest.
        assertEquals("true", CogKeyStore.cleanEncryptionInfos("user1", "{\"user1.server2\":true}"));
        assertTrue(CogAndroidHelper.isErrorString(CogKeyStore.decryptSymmetricKey("user1.server1", encrypted)));
        // The ciphertext from the first server2 encryption still decrypts, so re-encrypting
        // replaced no key.
        assertEquals("other-key", CogKeyStore.decryptSymmetricKey("user1.server2", other));
        assertEquals("true", CogKeyStore.deleteKeyEncryptionInfo("user1.server2"));
        assertTrue(CogAndroidHelper.isErrorString(CogKeyStore.decryptSymmetricKey("user1.server2", other)));
        // Deleting an alias that is already gone still answers true.
        assertEquals("true", CogKeyStore.deleteKeyEncryptionInfo("user1.server2"));
        assertTrue(CogAndroidHelper.isErrorString(CogKeyStore.cleanEncryptionInfos("user1", "not json")));
    }
}
