// Stand-in for the phone's back camera, which the host lacks: it sees the frame a run shows it
// (show) and hands that frame to the use cases CameraX binds to it (ShadowProcessCameraProvider):
// each bound ImageAnalysis gets it, the preview shows it (ShadowPreviewView) and ImageCapture
// takes it as a JPEG (ShadowImageCapture). Its control is CameraX's own no-op control.
package corestub;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.ExposureState;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.core.TorchState;
import androidx.camera.core.UseCase;
import androidx.camera.core.ZoomState;
import androidx.camera.core.imagecapture.RgbaImageProxy;
import androidx.camera.core.impl.CameraConfig;
import androidx.camera.core.impl.CameraConfigs;
import androidx.camera.core.impl.CameraControlInternal;
import androidx.camera.core.internal.ImmutableZoomState;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

public final class HostCamera implements Camera, CameraInfo {

    static final HostCamera CAMERA = new HostCamera();

    // what the camera sees; null while the phone has no camera.
    static Bitmap frame;

    // the use cases bound to the camera.
    public static final List<UseCase> bound = new ArrayList<>();

    private HostCamera() {
    }

    /**
     * Gives the phone a camera that sees the frame; bound analyzers get it at once.
     */
    public static void show(Bitmap frame) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        HostCamera.frame = frame;
        for (UseCase useCase : new ArrayList<>(bound))
            if (useCase instanceof ImageAnalysis)
                analyze((ImageAnalysis) useCase);
    }

    static Camera bind(UseCase... useCases) {
        if (frame == null)
            throw new IllegalArgumentException("Provided camera selector unable to resolve a camera for the given use case");
        bound.addAll(Arrays.asList(useCases));
        for (UseCase useCase : useCases)
            if (useCase instanceof ImageAnalysis)
                analyze((ImageAnalysis) useCase);
        return CAMERA;
    }

    static boolean previewing() {
        return bound.stream().anyMatch(useCase -> useCase instanceof Preview);
    }

    // hands the frame to the analyzer set on the use case, on its executor.
    private static void analyze(ImageAnalysis analysis) {
        ImageAnalysis.Analyzer analyzer = ReflectionHelpers.getField(analysis, "mSubscribedAnalyzer");
        Executor executor = ReflectionHelpers.getField(analysis, "mSubscribedAnalyzerExecutor");
        if (analyzer == null)
            return;
        ByteBuffer pixels = ByteBuffer.allocate(frame.getByteCount());
        frame.copyPixelsToBuffer(pixels);
        RgbaImageProxy image = new RgbaImageProxy(pixels, 4, frame.getWidth(), frame.getHeight(), new Rect(0, 0, frame.getWidth(), frame.getHeight()), 0, new Matrix(), System.nanoTime());
        // The analyzer gets one frame per show or bind, where a CameraX camera streams frames
        // while bound.
        executor.execute(() -> analyzer.analyze(image));
    }

    @Override
    public CameraControl getCameraControl() {
        return CameraControlInternal.DEFAULT_EMPTY_INSTANCE;
    }

    @Override
    public CameraInfo getCameraInfo() {
        return this;
    }

    @Override
    public CameraConfig getExtendedConfig() {
        return CameraConfigs.defaultConfig();
    }

    @Override
    public int getSensorRotationDegrees() {
        return 0;
    }

    @Override
    public int getSensorRotationDegrees(int relativeRotation) {
        return 0;
    }

    @Override
    public boolean hasFlashUnit() {
        return true;
    }

    @Override
    public LiveData<Integer> getTorchState() {
        // Always a new LiveData fixed at OFF, unlike CameraX's, which follows enableTorch.
        return new MutableLiveData<>(TorchState.OFF);
    }

    @Override
    public LiveData<ZoomState> getZoomState() {
        return new MutableLiveData<>(ImmutableZoomState.create(1f, 1f, 1f, 0f));
    }

    @Override
    public ExposureState getExposureState() {
        // Null here, where CameraX always gives an exposure state.
        return null;
    }

    @Override
    public LiveData<CameraState> getCameraState() {
        return new MutableLiveData<>(CameraState.create(CameraState.Type.OPEN));
    }

    @Override
    public String getImplementationType() {
        return IMPLEMENTATION_TYPE_FAKE;
    }

    @Override
    public CameraSelector getCameraSelector() {
        return CameraSelector.DEFAULT_BACK_CAMERA;
    }
}
