// Stand-in for ImageCapture's capture, because the host has no camera: the picture is the stand-in
// camera's frame (HostCamera), handed over as a JPEG image the way the phone's camera delivers it.
package corestub;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;

import androidx.camera.core.ForwardingImageProxy;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.imagecapture.RgbaImageProxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

@Implements(ImageCapture.class)
public class ShadowImageCapture {

    @Implementation
    protected void takePicture(Executor executor, ImageCapture.OnImageCapturedCallback callback) {
        Bitmap frame = HostCamera.frame;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Rotation is fixed at 0, where ImageCapture reports the frame's rotation for its target
        // rotation.
        RgbaImageProxy image = new RgbaImageProxy(ByteBuffer.wrap(jpeg.toByteArray()), 1, frame.getWidth(), frame.getHeight(),
                new Rect(0, 0, frame.getWidth(), frame.getHeight()), 0, new Matrix(), System.nanoTime());
        ImageInfo info = image.getImageInfo();
        executor.execute(() -> callback.onCaptureSuccess(new ForwardingImageProxy(image) {
            @Override
            public int getFormat() {
                return ImageFormat.JPEG;
            }

            // as on the phone, the image's info stays readable once the image is closed.
            @Override
            public ImageInfo getImageInfo() {
                return info;
            }
        }));
    }
}
