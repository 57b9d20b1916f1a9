// Stand-in for a marker on the stand-in map (ShadowGoogleMap): it keeps its id and the options it
// was added with, whose position it moves.
package corestub;

import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Map;

@Implements(Marker.class)
public class ShadowMarker {

    @RealObject
    private Marker m_marker;
    private Map<String, Marker> m_markers;
    private String m_id;
    private MarkerOptions m_options;

    /**
     * The delegate is ignored here, unlike the real Marker, which passes its calls to it; the id
     * and options come only from place.
     */
    @Implementation
    protected void __constructor__(zzt delegate) {
    }

    void place(Map<String, Marker> markers, String id, MarkerOptions options) {
        m_markers = markers;
        m_id = id;
        m_options = options;
        markers.put(id, m_marker);
    }

    @Implementation
    protected String getId() {
        return m_id;
    }

    @Implementation
    protected LatLng getPosition() {
        return m_options.getPosition();
    }

    @Implementation
    protected void setPosition(LatLng position) {
        m_options.position(position);
    }

    @Implementation
    protected String getTitle() {
        return m_options.getTitle();
    }

    @Implementation
    protected void remove() {
        m_markers.remove(m_id);
    }
}
