// Stand-in for the native core's control callbacks (BaseControl's successCallback, errorCallback
// and cancelCallback): prints and records the control's result. It extends ShadowActivity, as
// Robolectric requires of an activity's shadow.
package corestub;

import com.melleno.selene.controls.BaseControl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(BaseControl.class)
public class ShadowBaseControl extends ShadowActivity {

    @Implementation
    protected void successCallback(String data, String id) {
        NativeCore.record("successCallback", "[" + data + "," + id + "]");
    }

    @Implementation
    protected void errorCallback(String data, String id) {
        NativeCore.record("errorCallback", "[" + data + "," + id + "]");
    }

    @Implementation
    protected void cancelCallback() {
        NativeCore.record("cancelCallback", "[]");
    }
}
