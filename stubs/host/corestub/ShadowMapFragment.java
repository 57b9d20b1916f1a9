// Stand-in for what MapFragment gets from Google Play services' renderer, which the host lacks:
// getMapAsync hands over a stand-in GoogleMap (ShadowGoogleMap), the fragment's one map, on the
// main thread after the call returns, as the real fragment does once its map is ready; the
// fragment's view is a plain view where the renderer would draw (rather than the notice that Play
// services are missing).
package corestub;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MapFragment.class)
public class ShadowMapFragment {

    // the fragment's map, made on the first getMapAsync.
    public GoogleMap map;

    @Implementation
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        if (map == null)
            map = new GoogleMap(null);
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
