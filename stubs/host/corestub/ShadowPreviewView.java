// Stand-in for the picture in CameraX's PreviewView, which the host cannot render: while a preview
// is bound to the stand-in camera (HostCamera), the view shows the camera's frame.
package corestub;

import android.graphics.Bitmap;

import androidx.camera.view.PreviewView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(PreviewView.class)
public class ShadowPreviewView extends ShadowViewGroup {

    @Implementation
    protected Bitmap getBitmap() {
        return HostCamera.previewing() ? HostCamera.frame : null;
    }
}
