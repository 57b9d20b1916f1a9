// Stand-in for CameraX's camera provider, because the host has no camera: the provider is ready
// at once, and binds use cases to the stand-in camera (HostCamera) instead of a Camera2 device.
package corestub;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@Implements(ProcessCameraProvider.class)
public class ShadowProcessCameraProvider {

    @Implementation
    protected static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(ReflectionHelpers.getStaticField(ProcessCameraProvider.class, "sAppInstance"));
    }

    @Implementation
    protected Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        // Owner and selector are ignored; the real provider unbinds when the owner is destroyed.
        return HostCamera.bind(useCases);
    }

    @Implementation
    protected void unbind(UseCase... useCases) {
        HostCamera.bound.removeAll(Arrays.asList(useCases));
    }

    @Implementation
    protected void unbindAll() {
        HostCamera.bound.clear();
    }

    @Resetter
    public static void reset() {
        HostCamera.frame = null;
        HostCamera.bound.clear();
    }
}
