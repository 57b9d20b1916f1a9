// Stand-in for the native core's control callbacks (BaseControl's successCallback, errorCallback
// and cancelCallback): prints and records the control's result.
package corestub;

import com.melleno.selene.controls.BaseControl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BaseControl.class)
public class ShadowBaseControl {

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
