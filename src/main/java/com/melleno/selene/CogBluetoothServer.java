/*
 * Runs an RFCOMM server on a background thread. On each pass, run opens a listening socket for the
 * stored uuid, accepts one connection and closes the listener. It then registers the socket in
 * BluetoothConnectionsServer, notifies the native side through BluetoothInboundConnection and
 * starts a BluetoothListener for it. All state is static, so a new instance overwrites the uuid
 * and clears the stop flag. stop sets the flag and closes the current listener to break the
 * blocking accept.
 */
package com.melleno.selene;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class CogBluetoothServer implements Runnable {
		final static int MODULE = 100052;
		static final String SERVICE_NAME = "SmartWorker";
		//Server vars
		private static volatile BluetoothServerSocket serverSocket;
		private static String uuid = "";
		/**
		 * Written by stop and the constructor on the caller's thread and read by the server
		 * thread, hence volatile.
		 */
		private static volatile Boolean stopping = false;
		public CogBluetoothServer(JSONArray args) {
			stopping = false;
			try {
				uuid = args.getString(0);
				CLogger.Log(CLogger.LOG_ALERT, MODULE, "CogBluetoothServer : server created for service "+uuid);
			} catch (JSONException e) {
				// On a bad argument uuid keeps its previous value, and UUID.fromString in run will
				// fail if it is empty, reported as a server error.
				CLogger.Log(CLogger.LOG_ALERT, MODULE, "CogBluetoothServer : Invalid uuid parameter");
			}
		}
	
		public void run() {
			try {
					BluetoothSocket socket = null;
					// Each pass serves one inbound connection and then reopens the listening
					// socket, so only one accept is outstanding at a time.
					while (stopping == false) {
						CLogger.Log(CLogger.LOG_INFO, MODULE, "CogBluetoothServer : Listening for connections for server "+uuid);
							serverSocket = BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord(SERVICE_NAME, UUID.fromString(uuid)); 
							// A stop that came before this socket was set closed the old one only.
							if (stopping) {
								serverSocket.close();
							}
							// accept blocks until a device connects or stop closes the listener;
							// in the second case the IOException ends the loop.
							socket = serverSocket.accept();
							// Only the listener is closed here; the connected socket stays open
							// and is handed to the registry.
							serverSocket.close();
						String address = socket.getRemoteDevice().getAddress();
						String name = socket.getRemoteDevice().getName();
						CLogger.Log(CLogger.LOG_INFO, MODULE, "CogBluetoothServer : Server for service "+uuid+" received connection from address "+address+" name="+name);
						//Now store new connection
						BluetoothConnectionsServer.set(address, socket);
						//post new connection
						////////////////// INDICATE INBOUND CONNECTION
						try {
							JSONArray args = new JSONArray();
							args.put(address);
							args.put(uuid);
							args.put(name);
							CogAndroidHelper.runNativeFunc("BluetoothInboundConnection",args);
						} catch (Exception e) {
							 // A failed notification is only logged; the connection stays
							 // registered and its listener still starts.
							 CLogger.Log(CLogger.LOG_ALERT, MODULE, "CogBluetoothServer : Bluetooth server - failed to post new inbound connection : "+e.toString());
						}
						//Start listener thread for this address
						BluetoothListener listener = new BluetoothListener(address, socket); 
						new Thread(listener).start();
					}
				} catch (IOException | IllegalArgumentException e) {
					// IllegalArgumentException comes from UUID.fromString on a malformed or empty
					// uuid. When stopping is set, the exception is the expected result of stop
					// closing the listener, so no error is posted.
					if (stopping) {
						CLogger.Log(CLogger.LOG_ALERT, MODULE, "CogBluetoothServer: Bluetooth server shutting down");
					} else {
						CLogger.Log(CLogger.LOG_ALERT, MODULE, "CogBluetoothServer: Bluetooth server failed: "+e.toString());
						//post error
						try {
							JSONArray args = new JSONArray();
							args.put(CogBluetooth.getBluetoothError(CogBluetooth.BT_ERROR_SERVER_ERROR, e.toString()));
							args.put(uuid);
							CogAndroidHelper.runNativeFunc("BluetoothOnServerError",args);
						} catch (Exception e2) {
							CLogger.Log(CLogger.LOG_ALERT, MODULE, "CogBluetoothServer: Bluetooth server - failed to post error "+e2.toString());
						}
					}
				}
			CLogger.Log(CLogger.LOG_INFO, MODULE, "CogBluetoothServer: Bluetooth server thread exited");
		}
	
		/**
		 * Returns true even when no listener exists or closing fails; a thread not yet at accept
		 * sees the flag at its next check.
		 */
		public static Boolean stop() {
			stopping = true;
			CLogger.Log(CLogger.LOG_INFO, MODULE, "CogBluetoothServer : Stopping server");
			try {
				if (serverSocket != null) {
					serverSocket.close();
				}
			} catch (IOException e) {}
			return true;
		}

		/**
		 * Missing connections and IO failures are both thrown as Error, which
		 * PlatformBluetoothWriteData reports as a failed write.
		 */
		public static void write(String address, String data) {
			BluetoothSocket socket = BluetoothConnectionsServer.get(address);
			if (socket == null) {
				CLogger.Log(CLogger.LOG_ALERT, CogBluetooth.MODULE,"CogBluetoothServer : Failed to find address: "+address+" for SendDataBluetooth");
				throw new Error("Server connection does not exist for "+address);
			}
			try {
				socket.getOutputStream().write(data.getBytes());
				CLogger.Log(CLogger.LOG_INFO, CogBluetooth.MODULE,"CogBluetoothServer : Written "+data.length()+" bytes to server connection "+address);
			} catch (IOException e) {
				CLogger.Log(CLogger.LOG_ALERT, CogBluetooth.MODULE,"CogBluetoothServer : Failed to send data to bluetooth device: "+address+" : "+e.toString());
				throw new Error(" Failed to send data to server "+address+" : "+e.toString());
			}
		}
		
		/**
		 * On a close failure the entry stays registered and false is returned.
		 */
		public static Boolean disconnect(String address) {
			try {
				BluetoothSocket socket = BluetoothConnectionsServer.get(address);
				if (socket == null) {
					CLogger.Log(CLogger.LOG_INFO, CogBluetooth.MODULE,"CogBluetoothServer : Failed to find address: "+address+" for disconnect");
					return false;
				}
				CLogger.Log(CLogger.LOG_INFO, CogBluetooth.MODULE,"CogBluetoothServer : Disconnecting server connection to "+address);
				socket.close();
				BluetoothConnectionsServer.remove(address);
			} catch (IOException e) {
				CLogger.Log(CLogger.LOG_ALERT, CogBluetooth.MODULE,"CogBluetoothServer : Failed to disconnect from bluetooth device: "+address+" : "+e.toString());
				return false;
			}
			return true;
		}
		/**
		 * Returns an empty string when the address has no server connection.
		 */
		public static String getDeviceName(String address) {
			BluetoothSocket socket = BluetoothConnectionsServer.get(address);
			if (socket == null) {return "";}
			return socket.getRemoteDevice().getName();
		}
}
