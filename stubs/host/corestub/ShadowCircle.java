// Stand-in for a circle on the stand-in map (ShadowGoogleMap): it keeps its id and the options it
// was added with, whose centre and radius it changes.
package corestub;

import com.google.android.gms.internal.maps.zzh;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Map;

@Implements(Circle.class)
public class ShadowCircle {

    @RealObject
    private Circle m_circle;
    private Map<String, Circle> m_circles;
    private String m_id;
    private CircleOptions m_options;

    /**
     * The delegate is ignored: every getter and setter below works on the options that place
     * keeps, where the real Circle forwards to its delegate.
     */
    @Implementation
    protected void __constructor__(zzh delegate) {
    }

    void place(Map<String, Circle> circles, String id, CircleOptions options) {
        m_circles = circles;
        m_id = id;
        m_options = options;
        circles.put(id, m_circle);
    }

    @Implementation
    protected String getId() {
        return m_id;
    }

    @Implementation
    protected LatLng getCenter() {
        return m_options.getCenter();
    }

    @Implementation
    protected void setCenter(LatLng center) {
        m_options.center(center);
    }

    @Implementation
    protected double getRadius() {
        return m_options.getRadius();
    }

    @Implementation
    protected void setRadius(double radius) {
        m_options.radius(radius);
    }

    @Implementation
    protected int getFillColor() {
        return m_options.getFillColor();
    }

    @Implementation
    protected int getStrokeColor() {
        return m_options.getStrokeColor();
    }

    @Implementation
    protected void remove() {
        m_circles.remove(m_id);
    }
}
