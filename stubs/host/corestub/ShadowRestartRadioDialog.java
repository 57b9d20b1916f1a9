// Stand-in for the native core's network check (RestartRadioDialog.networkCallback): prints and
// records the call, and answers false (the network is not back). It extends the shadow of the
// dialog's nearest shadowed superclass, as Robolectric requires of a view's shadow.
package corestub;

import com.melleno.selene.controls.RestartRadioDialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(RestartRadioDialog.class)
public class ShadowRestartRadioDialog extends ShadowViewGroup {

    @Implementation
    protected boolean networkCallback() {
        NativeCore.record("networkCallback", "[]");
        return false;
    }
}
