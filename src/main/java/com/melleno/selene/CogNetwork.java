package com.melleno.selene;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

/*
 * This file provides methods to find the connection type, connection
 * strength and network name.
 */
public class CogNetwork {

    private static final String CONNECTION_TYPE_WIFI = "WIFI";
    private static final String CONNECTION_TYPE_MOBILE = "MOBILE";
    private static final String CONNECTION_TYPE_VPN = "VPN";

    /**
     * Returns "WIFI", "MOBILE" or "VPN" from the active network, or "N/A" when there is no active
     * network or application context, or the type is any other.
     */
    public static String getConnectionType() {
        // Get the connectivity info of the device
        NetworkInfo networkInfo = getNetworkInfo();

        // Default value for the connection type
        String connectionType = "N/A";

        if(networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                // Wi-Fi connection
                connectionType = CONNECTION_TYPE_WIFI;

            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Mobile connection
                connectionType = CONNECTION_TYPE_MOBILE;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_VPN) {
                // VPN connection
                connectionType = CONNECTION_TYPE_VPN;
            }
        }

        return connectionType;
    }

    /**
     * Returns the Wi-Fi SSID or the mobile operator name. It returns null for other types or when
     * there is no application context.
     */
    public static String getNetworkName() {
        //default value to be returned
        String connectionName = null;

        Context applicationContext = CogAndroidHelper.getApplicationContext();
        String connectionType = getConnectionType();

        if (applicationContext != null) {

            if (connectionType.equalsIgnoreCase(CONNECTION_TYPE_WIFI)) {
                // Wi-Fi connection. get SSID
                WifiManager wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo.getSSID() != null) {
                    connectionName = wifiInfo.getSSID();
                }
            } else if (connectionType.equalsIgnoreCase(CONNECTION_TYPE_MOBILE)) {
                //mobile connection. get network provider name
                TelephonyManager telephonyManager = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
                connectionName = telephonyManager.getNetworkOperatorName();
            }

        }

        return connectionName;
    }

    /**
     * Reports the first proxy the default selector picks for a sample HTTP URI, for example
     * "DIRECT". It returns "" when the list is empty.
     */
    public static String getProxyInfo() {
        String proxyInfo = "";

        try {
            final URI testUri = new URI("http://www.google.com");
            final List<Proxy> proxies = ProxySelector.getDefault().select(testUri);
            if (proxies.size() > 0) {
                proxyInfo = proxies.get(0).toString();
            }
        } catch (final URISyntaxException e) {
            e.printStackTrace();
        }

        return proxyInfo;
    }


    /**
     * Returns null when there is no application context, as when there is no active network.
     */
    private static NetworkInfo getNetworkInfo() {
        Context applicationContext = CogAndroidHelper.getApplicationContext();
        if (applicationContext == null) {
            return null;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager)applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Returns the value with a "dBm" suffix, for example "-67dBm". It returns "N/A" when no value
     * was found.
     */
    public static String getConnectionStrength() {

        // Default value for the connection strength
        String connectionStrength = null;
        Context applicationContext = CogAndroidHelper.getApplicationContext();
        String connectionType = getConnectionType();


        if (applicationContext != null) {
            if (connectionType.equalsIgnoreCase(CONNECTION_TYPE_WIFI)) {
                WifiManager wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                connectionStrength = String.valueOf(wifiInfo.getRssi());

            } else if (connectionType.equalsIgnoreCase(CONNECTION_TYPE_MOBILE)) {

                // Get signal strength for mobile networks
                TelephonyManager telephonyManager = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);

                try {
                    // Getting the cell information
                    List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();

                    // If we found it
                    if (cellInfos != null) {
                        // Only the first registered cell of a known type is used. Unknown types
                        // are logged, and the search goes on to the next cell.
                        for(CellInfo info : cellInfos) {
                            if (info.isRegistered()) {
                                // Looking for all the possible types of connection to fetch the cellsignalstrength
                                if (info instanceof CellInfoWcdma) {
                                    connectionStrength = String.valueOf(((CellInfoWcdma) info).getCellSignalStrength().getDbm());
                                    break;

                                } else if (info instanceof CellInfoGsm) {
                                    connectionStrength = String.valueOf(((CellInfoGsm) info).getCellSignalStrength().getDbm());
                                    break;

                                } else if (info instanceof CellInfoLte) {
                                    connectionStrength = String.valueOf(((CellInfoLte) info).getCellSignalStrength().getDbm());
                                    break;

                                } else if (info instanceof CellInfoCdma) {
                                    connectionStrength = String.valueOf(((CellInfoCdma) info).getCellSignalStrength().getDbm());
                                    break;
                                } else {
                                    CLogger.Log(CLogger.LOG_DEBUG,0, "getConnectionStrength - Unknown type of cell info - " + info.toString());
                                }
                            }
                        }
                    }

                } catch (SecurityException e) {
                    // in case we don't have permissions granted in the manifest to fetch the cell info
                   CLogger.Log(CLogger.LOG_WARNING, 0, "getConnectionStrength - Looks like we don't have the required permission, error: " + e.toString());
                } catch (Exception e) {
                    CLogger.Log(CLogger.LOG_WARNING, 0, "getConnectionStrength - Failed to get connection strength, error: " + e.toString());
                }

            }
        }

        // lets add the 'dBm' at the end of the value to let anyone else understand it properly
        if (connectionStrength != null) {
            connectionStrength += "dBm";
        } else {
            connectionStrength = "N/A";
        }

        // "N/A" when the connection strength could not be fetched
        return connectionStrength;
    }
}
