/*
 * Opens outgoing RFCOMM connections, records each socket in BluetoothConnectionsClient under the
 * device address, and starts a BluetoothListener thread for each one. Write and getDeviceName look
 * the socket up in that registry, and disconnect closes and removes it.
 */
package com.melleno.selene;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public class CogBluetoothClient {
	final static int MODULE = 100052;
	
	/**
	 * Any existing client connection to the same address is closed first, so a reconnect replaces
	 * the old socket. Connection failures surface as Error, never as a false return.
	 */
	public static Boolean connect(String uuid, String address) {	
			try {
				disconnect(address);
				CLogger.Log(CLogger.LOG_INFO, CogBluetooth.MODULE,"CogBluetoothClient : Connecting to address "+address+" on service "+uuid);
				BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
				BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString(uuid));
				// Blocks until the RFCOMM connection is made or fails with IOException, which
				// closes the socket before it is reported.
				try {
					socket.connect();
				} catch (IOException e) {
					socket.close();
					throw e;
				}
				// The socket is registered before the listener starts, so writes can find it as
				// soon as connect returns.
				BluetoothConnectionsClient.set(address, socket);
				//Now create reader thread
				BluetoothListener listener = new BluetoothListener(address, socket); 
				new Thread(listener).start();
			} catch (IOException e) {
				CLogger.Log(CLogger.LOG_ALERT, CogBluetooth.MODULE,"CogBluetoothClient : Failed to connect to bluetooth device: "+address+" : "+e.toString());
				throw new Error("Failed to connect to bluetooth device : "+e.toString());
			}
		return true;
    }
		
		 
	/**
	 * Returns false both when no socket is registered and when closing fails; in the failure case
	 * the entry stays in the registry.
	 */
	public static Boolean disconnect(String address) {
				try {
					BluetoothSocket socket = BluetoothConnectionsClient.get(address);
					if (socket == null) {
						CLogger.Log(CLogger.LOG_INFO, CogBluetooth.MODULE,"CogBluetoothClient : Failed to find address: "+address+" for DisconnectBluetooth");
						return false;
					}
					CLogger.Log(CLogger.LOG_INFO, CogBluetooth.MODULE,"CogBluetoothClient : Disconnecting client connection to "+address);
					socket.close();
					BluetoothConnectionsClient.remove(address);
				} catch (IOException e) {
					CLogger.Log(CLogger.LOG_ALERT, CogBluetooth.MODULE,"CogBluetoothClient : Failed to connect to bluetooth device: "+address+" : "+e.toString());
					return false;
				}
			return true;
	}

	/**
	 * Bytes come from the platform default charset, while the logged count is data.length(), a
	 * char count that differs from the bytes sent for non-ASCII text.
	 */
	public static void write(String address, String data) {
		BluetoothSocket socket = BluetoothConnectionsClient.get(address);
		if (socket == null) {
			CLogger.Log(CLogger.LOG_ALERT, CogBluetooth.MODULE,"CogBluetoothClient : Failed to find address: "+address+" for SendDataBluetooth");
			throw new Error("Client connection does not exist for "+address);
		}
		try {
			socket.getOutputStream().write(data.getBytes());
			CLogger.Log(CLogger.LOG_INFO, CogBluetooth.MODULE,"CogBluetoothClient : Written "+data.length()+" bytes to client connection "+address);
		} catch (IOException e) {
			CLogger.Log(CLogger.LOG_ALERT, CogBluetooth.MODULE,"CogBluetoothClient : Failed to send data to bluetooth device: "+address+" : "+e.toString());
			throw new Error(" Failed to send data to client "+address+" : "+e.toString());
		}
	}

	/**
	 * Returns an empty string when no socket is registered for the address.
	 */
	public static String getDeviceName(String address) {
		BluetoothSocket socket = BluetoothConnectionsClient.get(address);
		if (socket == null) {return "";}
		return socket.getRemoteDevice().getName();
	}
}
