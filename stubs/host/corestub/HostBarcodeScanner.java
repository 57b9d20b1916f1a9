// Stand-in for ML Kit's barcode decoder, an Android-only native library that the host cannot
// load: the image's bitmap is decoded by ZXing, and each code found comes back as ML Kit's own
// Barcode with its raw value and format, through a Play services Task as ML Kit's scanner does.
package corestub;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.internal.zzj;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.List;

final class HostBarcodeScanner implements BarcodeScanner {

    @Override
    public Task<List<Barcode>> process(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        List<Barcode> barcodes = new ArrayList<>();
        try {
            // Finds at most one code per image, unlike ML Kit, which returns every code it sees.
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))));
            barcodes.add(new Barcode(new Decoded(result)));
        } catch (NotFoundException e) {
            // no code in the image.
        }
        return Tasks.forResult(barcodes);
    }

    @Override
    public void close() {
    }

    // a code ZXing found, as the values ML Kit's Barcode reads (its internal source interface).
    private static final class Decoded implements zzj {

        private final Result m_result;

        Decoded(Result result) {
            m_result = result;
        }

        // ML Kit's format constant of the same name (PDF417 is PDF_417 in ZXing).
        @Override
        public int zzf() {
            try {
                return Barcode.class.getField("FORMAT_" + m_result.getBarcodeFormat().name().replace("PDF_417", "PDF417")).getInt(null);
            } catch (ReflectiveOperationException e) {
                return Barcode.FORMAT_UNKNOWN;
            }
        }

        @Override
        public String zzc() {
            return m_result.getText();
        }

        @Override
        public String zze() {
            return m_result.getText();
        }

        @Override
        public byte[] zzd() {
            return m_result.getRawBytes();
        }

        @Override
        public int zzg() {
            // Always TYPE_UNKNOWN, and the members below give null, where ML Kit reports the value
            // type, position and parsed fields.
            return Barcode.TYPE_UNKNOWN;
        }

        @Override
        public Rect zza() {
            return null;
        }

        @Override
        public Point[] zzb() {
            return null;
        }

        @Override
        public Barcode.Email zzh() {
            return null;
        }

        @Override
        public Barcode.Phone zzi() {
            return null;
        }

        @Override
        public Barcode.Sms zzj() {
            return null;
        }

        @Override
        public Barcode.WiFi zzk() {
            return null;
        }

        @Override
        public Barcode.UrlBookmark zzl() {
            return null;
        }

        @Override
        public Barcode.GeoPoint zzm() {
            return null;
        }

        @Override
        public Barcode.CalendarEvent zzn() {
            return null;
        }

        @Override
        public Barcode.ContactInfo zzo() {
            return null;
        }

        @Override
        public Barcode.DriverLicense zzp() {
            return null;
        }
    }
}
