package com.melleno.selene;

import android.os.Looper;
import android.webkit.WebView;

import corestub.NativeCore;
import corestub.ShadowHostWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import static com.melleno.selene.AppRun.clearNativeCore;
import static com.melleno.selene.AppRun.createBehindGate;
import static com.melleno.selene.AppRun.hostDefaultActivity;
import static com.melleno.selene.AppRun.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrintKeyStoreTest {

    @Before
    public void setUp() {
        clearNativeCore();
        hostDefaultActivity();
    }

    @Test
    public void rendersHtmlIntoPngOfConfiguredWidth() throws Exception {
        DefaultActivity activity = createBehindGate();
        WebView webView = (WebView) activity.getAppView().getEngine().getView();
        DispatchInterface bridge = (DispatchInterface) shadowOf(webView).getJavascriptInterface("DispatchInterface");
        String file = new File(activity.getFilesDir(), "print/receipt").getPath();
        String params = new JSONArray().put("<p>Total 12.50</p>").put(file)
                .put(new JSONObject().put("printWidth", 200).put("printHeight", 100)).toString();

        // the call comes from the bridge's own thread and waits while the UI thread renders.
        String[] result = new String[1];
        Thread caller = new Thread(() -> result[0] = bridge.exec(1, "RenderPrintImage", params, "{}"));
        caller.start();
        while (CogPrint.client.offscreenWebView == null) {
            idle();
            Thread.sleep(10);
        }
        // the host's part: the page loads and lays out 100 pixels tall.
        ((ShadowHostWebView) Shadow.extract(CogPrint.client.offscreenWebView)).pageLoaded(100);
        while (caller.isAlive()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            caller.join(10);
        }

        assertEquals(JSONObject.quote(file + ".png"), result[0]);
        BufferedImage png = ImageIO.read(new File(file + ".png"));
        assertEquals(200, png.getWidth());
        assertEquals(100, png.getHeight());
        // without both dimensions, or with a config that is no object, nothing is rendered.
        assertEquals("\"\"", bridge.exec(2, "RenderPrintImage", "[\"<p/>\",\"x\",{\"printWidth\":200}]", "{}"));
        assertEquals("\"\"", bridge.exec(3, "RenderPrintImage", "[\"<p/>\",\"x\",\"200x100\"]", "{}"));
    }

    @Test
    public void keyRoundTripsAndIsGoneAfterCleaning() {
        String encrypted = CogKeyStore.encryptSymmetricKey("user1.server1", "s3cret-key");
        assertFalse(encrypted, CogAndroidHelper.isErrorString(encrypted));
        assertTrue(NativeCore.called("generatePrivateKeySSL", "[2048]"));
        assertEquals("s3cret-key", CogKeyStore.decryptSymmetricKey("user1.server1", encrypted));

        // a key already stored is used again, not generated anew.
        NativeCore.calls.clear();
        String other = CogKeyStore.encryptSymmetricKey("user1.server2", "other-key");
        String again = CogKeyStore.encryptSymmetricKey("user1.server2", "other-key-2");
        assertEquals(1, NativeCore.calls.size());
        assertEquals("other-key-2", CogKeyStore.decryptSymmetricKey("user1.server2", again));

        // cleaning keeps the user's keys marked true and removes the rest.
        assertEquals("true", CogKeyStore.cleanEncryptionInfos("user1", "{\"user1.server2\":true}"));
        assertTrue(CogAndroidHelper.isErrorString(CogKeyStore.decryptSymmetricKey("user1.server1", encrypted)));
        assertEquals("other-key", CogKeyStore.decryptSymmetricKey("user1.server2", other));
        assertEquals("true", CogKeyStore.deleteKeyEncryptionInfo("user1.server2"));
        assertTrue(CogAndroidHelper.isErrorString(CogKeyStore.decryptSymmetricKey("user1.server2", other)));
        assertEquals("true", CogKeyStore.deleteKeyEncryptionInfo("user1.server2"));
        assertTrue(CogAndroidHelper.isErrorString(CogKeyStore.cleanEncryptionInfos("user1", "not json")));
    }
}
