// Stand-in for ML Kit's barcode scanner client: its decoder is an Android-only native library
// (or Play services), which the host cannot load, so the client is the ZXing-backed stand-in
// (HostBarcodeScanner). ML Kit itself is set up as on the phone, by its provider in the manifest,
// which Android creates as the app's process starts and Robolectric does not: here on first use.
package corestub;

import com.google.mlkit.common.internal.MlKitInitProvider;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BarcodeScanning.class)
public class ShadowBarcodeScanning {

    @Implementation
    protected static BarcodeScanner getClient() {
        try {
            MlKitContext.getInstance();
        } catch (IllegalStateException notSetUp) {
            Robolectric.setupContentProvider(MlKitInitProvider.class, "com.melleno.selene.mlkitinitprovider");
        }
        return new HostBarcodeScanner();
    }
}
