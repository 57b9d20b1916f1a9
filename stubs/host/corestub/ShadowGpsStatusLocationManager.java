// Stand-in for the phone's GpsStatus listeners in LocationManager: Robolectric refuses
// addGpsStatusListener above API 30 whatever the app targets, while a phone refuses it only to apps
// that target API 30 or later; this app targets 29 (CogGPS's status listener).
package corestub;

import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {

    private static boolean blocked() {
        // Q is API 29; as on a phone, targets above it are refused GpsStatus listeners.
        return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.Q;
    }

    private Set<GpsStatus.Listener> listeners() {
        return ReflectionHelpers.getField(this, "gpsStatusListeners");
    }

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        if (blocked())
            return super.addGpsStatusListener(listener);
        listeners().add(listener);
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        if (blocked())
            super.removeGpsStatusListener(listener);
        else
            listeners().remove(listener);
    }
}
