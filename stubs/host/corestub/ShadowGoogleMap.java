// Stand-in for GoogleMap, whose renderer (Google Play services) the host lacks: it keeps the
// markers and circles added to it, by id, and the camera position it was last moved to.
package corestub;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.LinkedHashMap;
import java.util.Map;

@Implements(GoogleMap.class)
public class ShadowGoogleMap {

    // the markers and circles on the map, by id.
    public final Map<String, Marker> markers = new LinkedHashMap<>();
    public final Map<String, Circle> circles = new LinkedHashMap<>();
    private CameraPosition m_camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0);
    // how many markers and circles were added; ids are "m0", "m1", ... and "c0", ...
    private int m_markersAdded = 0;
    private int m_circlesAdded = 0;

    @Implementation
    protected void __constructor__(IGoogleMapDelegate delegate) {
    }

    @Implementation
    protected Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(null);
        ((ShadowMarker) Shadow.extract(marker)).place(markers, "m" + m_markersAdded++, options);
        return marker;
    }

    @Implementation
    protected Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(null);
        ((ShadowCircle) Shadow.extract(circle)).place(circles, "c" + m_circlesAdded++, options);
        return circle;
    }

    @Implementation
    protected void animateCamera(CameraUpdate update) {
        // Moves at once, unlike GoogleMap, which animates over time, so getCameraPosition gives
        // the target right after.
        m_camera = ObjectWrapper.unwrap(update.zzb());
    }

    @Implementation
    protected CameraPosition getCameraPosition() {
        return m_camera;
    }
}
