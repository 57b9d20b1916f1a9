/*
 * Robolectric tests for two host services. One covers the static CogNetwork getters, which read
 * connection type, name, strength and proxy from shadowed system services. The other covers
 * Cordova's navigation and request checks, which the core widens through SetWhiteList and
 * AddWhiteListAccess; the core's grants must still hold after another page loads. connect sets or
 * clears the active network, and any negative type leaves none.
 */
package com.melleno.selene;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import static com.melleno.selene.AppRun.clearNativeCore;
import static com.melleno.selene.AppRun.createBehindGate;
import static com.melleno.selene.AppRun.exec;
import static com.melleno.selene.AppRun.hostDefaultActivity;
import static com.melleno.selene.AppRun.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkAllowTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        clearNativeCore();
        hostDefaultActivity();
    }

    private void connect(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network; otherwise a connected, available network of
        // that type with subtype 0 is set.
        shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void networkGettersAnswerFromTheHostServices() {
        // The getters reach the system services through the helper's application context, so it is
        // set first.
        CogAndroidHelper.setApplicationContext(app);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Depot");
        // An RSSI of -67 must come back as "-67dBm" while on Wi-Fi.
        shadowOf(wifi).setRssi(-67);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperatorName("Carrier");
        // One registered LTE cell with an RSRP of -95 supplies the mobile strength.
        shadowOf(telephony).setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build()).build()));
        // Location and phone-state permissions are granted before any getter runs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);

        connect(ConnectivityManager.TYPE_WIFI);
        assertEquals("WIFI", CogNetwork.getConnectionType());
        // The SSID is expected wrapped in quotes.
        assertEquals("\"Depot\"", CogNetwork.getNetworkName());
        assertEquals("-67dBm", CogNetwork.getConnectionStrength());

        // On mobile, the name is the operator name and the strength comes from the registered
        // cell.
        connect(ConnectivityManager.TYPE_MOBILE);
        assertEquals("MOBILE", CogNetwork.getConnectionType());
        assertEquals("Carrier", CogNetwork.getNetworkName());
        assertEquals("-95dBm", CogNetwork.getConnectionStrength());

        // With no active network, type and strength answer "N/A" and the name null; with no proxy
        // set, the proxy answers "DIRECT".
        connect(-1);
        assertEquals("N/A", CogNetwork.getConnectionType());
        assertNull(CogNetwork.getNetworkName());
        assertEquals("N/A", CogNetwork.getConnectionStrength());
        assertEquals("DIRECT", CogNetwork.getProxyInfo());

        // before the helper has the application context, the getters answer as with no network.
        connect(ConnectivityManager.TYPE_WIFI);
        // Nulling the private static field gives a helper with no context; the context is set
        // again at the end because the field is static and outlives this test.
        ReflectionHelpers.setStaticField(CogAndroidHelper.class, "s_context", null);
        assertNull(CogNetwork.getNetworkName());
        assertEquals("N/A", CogNetwork.getConnectionStrength());
        CogAndroidHelper.setApplicationContext(app);
    }

    @Test
    public void cordovaAllowsTheServiceAndWhatTheCoreAllowsForTheWholeRun() {
        // The plugin manager of the created activity answers the allow checks.
        DefaultActivity activity = createBehindGate();
        org.apache.cordova.PluginManager cordova = activity.getAppView().getPluginManager();
        // The service's own origin is allowed for both navigation and requests.
        assertTrue(cordova.shouldAllowNavigation("https://app.service.example/orders"));
        assertTrue(cordova.shouldAllowRequest("https://app.service.example/api/orders"));
        // another host whose name only begins with the service's is not the service.
        assertFalse(cordova.shouldAllowNavigation("https://app.service.example.net/orders"));
        assertFalse(cordova.shouldAllowRequest("https://app.service.examples.net/api/orders"));
        assertFalse(cordova.shouldAllowNavigation("https://orders.example/list"));
        assertFalse(cordova.shouldAllowRequest("https://api.example/v1"));

        // what the core allows holds after another page has loaded (Cordova's plugins made anew).
        assertEquals("true", exec("SetWhiteList", "[\"orders\",\"https://orders.example/*\"]"));
        assertEquals("true", exec("AddWhiteListAccess", "[\"https://api.example/*\"]"));
        // Loading another page rebuilds Cordova's plugins, and both grants must survive it.
        assertEquals("true", exec("setWebViewUrl", "[\"https://localhost/other.html\"]"));
        idle();
        assertTrue(cordova.shouldAllowNavigation("https://orders.example/list"));
        assertTrue(cordova.shouldAllowRequest("https://api.example/v1"));
        // The request grant for api.example does not allow navigating there.
        assertFalse(cordova.shouldAllowNavigation("https://api.example/v1"));
        assertFalse(cordova.shouldAllowNavigation("https://elsewhere.example/"));
        assertFalse(cordova.shouldAllowRequest("https://elsewhere.example/data"));
        // The service's own request access survives the reload too.
        assertTrue(cordova.shouldAllowRequest("https://app.service.example/api/orders"));
    }
}
