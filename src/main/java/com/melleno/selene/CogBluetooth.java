/*
 * Exposes Bluetooth operations to the native side. Each annotated entry takes a JSONArray of
 * arguments and either returns a value or reports its outcome by calling a named native function
 * through CogAndroidHelper.runNativeFunc. Connections live in two registries keyed by device
 * address: BluetoothConnectionsClient holds outgoing ones made by CogBluetoothClient, and
 * BluetoothConnectionsServer holds inbound ones accepted by CogBluetoothServer. Disconnect, write
 * and name lookup consult both registries. Errors are wrapped into native error objects by
 * getBluetoothError, and argument parse failures are logged and rethrown as Error.
 */
package com.melleno.selene;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.melleno.selene.annotations.CogFunc;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CogBluetooth {
	final static int MODULE = 100052;
	/**
	 * Codes passed to getBluetoothError; apart from the two general codes, the tens digit groups
	 * them by operation: discovery 1x, connection 2x, write 3x and server 4x.
	 */
	public static final Integer BT_ERROR_DISABLED = 0;
	public static final Integer BT_ERROR_FAILURE = 1;
	public static final Integer BT_ERROR_DISCOVERY_ERROR = 10;
	public static final Integer BT_ERROR_CONNECTION_ERROR = 20;
	public static final Integer BT_ERROR_CONNECTION_DISCONNECTED = 21;
	public static final Integer BT_ERROR_CONNECTION_TIMEOUT = 22;
	public static final Integer BT_ERROR_WRITE_ERROR = 30;
	public static final Integer BT_ERROR_WRITE_IO = 31;
	public static final Integer BT_ERROR_SERVER_ERROR = 40;
	public static final Integer BT_ERROR_SERVER_STOPPED = 41;
	/**
	 * State values returned by PlatformBluetoothGetState, ordered from no adapter up to fully
	 * available.
	 */
	private static final Integer BT_NOT_SUPPORTED = 0;
	private static final Integer BT_DISABLED = 1;
	private static final Integer BT_AVAILABLE_OUT_ONLY = 2;
	private static final Integer BT_AVAILABLE_IN_AND_OUT = 3;
	
	/**
	 * Asks the native side to build an error object from the code and message; if that call
	 * throws, the plain Object created up front is returned and the failure is only logged.
	 */
	public static Object getBluetoothError(Integer code, String msg) {
			Object err = new Object();
			try {
				JSONArray args = new JSONArray();
				args.put(code);
				args.put(msg);
				err = CogAndroidHelper.runNativeFunc("BluetoothGetError", args);
			} catch (Exception e) {
				CLogger.Log(CLogger.LOG_ALERT, MODULE, "Bluetooth failed to create error object");
			}
			return err;
}
	
	@CogFunc
	public static Integer PlatformBluetoothGetState(JSONArray args) {
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// A null default adapter means the device has no Bluetooth; any enabled adapter is
			// reported as able both to connect out and to accept in.
			if (bluetoothAdapter == null) {
				return BT_NOT_SUPPORTED;
			}
			if (bluetoothAdapter.isEnabled() == false) {
				return BT_DISABLED;
			}
			return BT_AVAILABLE_IN_AND_OUT;
	}
	/**
	 * Builds a name/address list of bonded devices. Any failure, including the missing-adapter and
	 * disabled Errors thrown inside the try, is reported through BluetoothOnDiscoveryError, and
	 * the list built so far is still returned. The original problem is rethrown only when that
	 * callback itself fails.
	 */
	@CogFunc
	public static JSONArray PlatformBluetoothGetDevices(JSONArray args) {
		JSONArray devices = new JSONArray();
			try {
				BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (bluetoothAdapter == null) {
					CLogger.Log(CLogger.LOG_ALERT, MODULE, "Bluetooth not supported on this hardware");
					throw new Error("Bluetooth not supported on this hardware");
				}
				if (bluetoothAdapter.isEnabled() == false) {
					CLogger.Log(CLogger.LOG_ALERT, MODULE, "Bluetooth not enabled");
					throw new Error("Bluetooth not enabled");
				}
				Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
				if (pairedDevices == null) {
					CLogger.Log(CLogger.LOG_INFO, MODULE, "No Bluetooth paired devices");
					return new JSONArray();
				}
				for (BluetoothDevice device : pairedDevices) {
						// Devices without a Bluetooth class are skipped, and only those still in
						// the bonded state are added.
						if (device.getBluetoothClass() != null) {
							if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
								JSONObject item = new JSONObject();
								try {
									item.put("name", device.getName());
									item.put("address", device.getAddress());
								} catch (JSONException e) {
									throw new Error("Failed to create device JSON object : "+e.toString());
								}
							 	devices.put(item);
							}
						}
				};
			} catch (Throwable t) {
				try {
					JSONArray args2 = new JSONArray();
					args2.put(getBluetoothError(BT_ERROR_DISCOVERY_ERROR, t.toString()));
					CogAndroidHelper.runNativeFunc("BluetoothOnDiscoveryError", args2);
				} catch (Exception e) {
					CLogger.Log(CLogger.LOG_ALERT, MODULE, "PlatformBluetoothGetDevices: Failed to call BluetoothOnDiscoveryError on error: "+ e.toString());
					throw new Error (t.toString());
				}
			}
		return devices;
	}
	
	/**
	 * Connects as a client. Success is reported through BluetoothOnConnectSuccess and any failure
	 * through BluetoothConnectionDropped with a connection error. The method returns true either
	 * way, so callers must rely on the callbacks.
	 */
	@CogFunc(args="uuid, adress")
	public static Boolean PlatformBluetoothConnect(JSONArray args) {
		String uuid, address;
		Boolean success = false;
		try {
			uuid = args.getString(0);
			address = args.getString(1);
		} catch (JSONException e) {
			CLogger.Log(CLogger.LOG_ALERT, MODULE, "Failed to parse arguments for ConnectBluetooth: "+e.toString());
			throw new Error("Failed to parse arguments : "+e.toString());
		}
		try {
			// CogBluetoothClient.connect throws on failure rather than returning false, but a
			// false result is still turned into an Error so that it takes the same callback path.
			success = CogBluetoothClient.connect(uuid, address);
			if (!success) {
				throw new Error("Failed to connect");
			}
			JSONArray args2 = new JSONArray();
			args2.put(address);
			CogAndroidHelper.runNativeFunc("BluetoothOnConnectSuccess", args2);
		} catch (Throwable t) {
			try {
				JSONArray args2 = new JSONArray();
				args2.put(address);
				args2.put(getBluetoothError(BT_ERROR_CONNECTION_ERROR, t.toString()));
				CogAndroidHelper.runNativeFunc("BluetoothConnectionDropped", args2);
			} catch (Exception e) {
				CLogger.Log(CLogger.LOG_ALERT, CogBluetooth.MODULE, "PlatformBluetoothConnect "+address+" : Failed to call BluetoothConnectionDropped on error: "+ e.toString());
				throw new Error (t.toString());
			}
		}
		return true;
	}
	
	/**
	 * Each helper checks only whether its own registry holds a non-null socket for the address.
	 */
	private static Boolean isServerConnection(String address) {
		if (BluetoothConnectionsServer.get(address) == null) {
			return false;
		} else {
			return true;
		}
	}
	private static Boolean isClientConnection(String address) {
		if (BluetoothConnectionsClient.get(address) == null) {
			return false;
		} else {
			return true;
		}
	}
	
	@CogFunc(args="address")
	public static Boolean PlatformBluetoothDisconnect(JSONArray args) {
		Boolean success = false;
		String address;
		try {
			address = args.getString(0);
		} catch (JSONException e) {
			CLogger.Log(CLogger.LOG_ALERT, MODULE, "Failed to parse arguments for DisconnectBluetooth: "+e.toString());
			throw new Error("Failed to parse arguments : "+e.toString());
		}
		// Both registries are tried in turn, so the server result wins if the address is in both;
		// an address in neither returns false.
		if (isClientConnection(address)) {
			success = CogBluetoothClient.disconnect(address);
		}
		if (isServerConnection(address)) {
			success = CogBluetoothServer.disconnect(address);
		}
		return success;
	}
	
	/**
	 * Besides address and data, the array must carry a third element, the request id, which is
	 * echoed in BluetoothOnWriteResult so the native side can match each result to its request.
	 */
	@CogFunc(args="address, data")
	public static Boolean PlatformBluetoothWriteData(JSONArray args) {
		String address, data;
		int requestId;
		try {
			address = args.getString(0);
			data = args.getString(1);
			requestId = args.getInt(2);
		} catch (JSONException e) {
			CLogger.Log(CLogger.LOG_ALERT, MODULE, "Failed to parse arguments for WriteDataBluetooth: "+e.toString());
			throw new Error("Failed to parse arguments : "+e.toString());
		} 
		// An address in neither map gets a failed write result, as nothing is written.
		try {
			if (!isClientConnection(address) && !isServerConnection(address)) {
				throw new Error("Connection does not exist for "+address);
			}
			// If the address is in both registries, the data is written to both sockets.
			if (isClientConnection(address)) {
				CogBluetoothClient.write(address, data);
			}
			if (isServerConnection(address)) {
				CogBluetoothServer.write(address, data);
			}
			JSONArray args2 = new JSONArray();
			args2.put(address);
			args2.put(requestId);
			args2.put(true);
			args2.put(""); //Error, empty string means no error
			CogAndroidHelper.runNativeFunc("BluetoothOnWriteResult", args2);
		} catch (Throwable t) {
			try {
				JSONArray args2 = new JSONArray();
				args2.put(address);
				args2.put(requestId);
				args2.put(false);
				args2.put(getBluetoothError(BT_ERROR_WRITE_ERROR, t.toString()));
				CogAndroidHelper.runNativeFunc("BluetoothOnWriteResult", args2);
			} catch (Exception e) {
				CLogger.Log(CLogger.LOG_ALERT, CogBluetooth.MODULE, "PlatformBluetoothWriteData "+address+" : Failed to call BluetoothOnWriteResult on error - "+ e.toString());
				throw new Error (t.toString());
			}
		}
		// Always true, because the write outcome is delivered only through BluetoothOnWriteResult.
		return true;
	}
	
	/**
	 * Starts the accept loop on its own thread and returns at once; the constructor records the
	 * uuid and clears the stop flag before the thread begins.
	 */
	@CogFunc(args="uuid")
	public static Boolean PlatformBluetoothStartServer(JSONArray args) {
		CogBluetoothServer server = new CogBluetoothServer(args);
		new Thread(server).start();
		return true;
	}
	
	/**
	 * Closing the listening socket makes the blocked accept fail, so the server thread exits.
	 */
	@CogFunc
	public static Boolean PlatformBluetoothStopServer(JSONArray args) {
		return CogBluetoothServer.stop();
	}
	
	@CogFunc(args="address")
	public static String PlatformBluetoothGetConnectedDeviceName(JSONArray args) {
		String address;
		String deviceName = "";
		try {
			address = args.getString(0);
		} catch (JSONException e) {
			CLogger.Log(CLogger.LOG_ALERT, MODULE, "Failed to parse arguments for PlatformBluetoothGetConnectedDeviceName: "+e.toString());
			throw new Error("Failed to parse arguments : "+e.toString());
		}
		// Returns an empty string when the address is in neither registry; a server entry
		// overrides a client one.
		if (isClientConnection(address)) {
			deviceName = CogBluetoothClient.getDeviceName(address);
		}
		if (isServerConnection(address)) {
			deviceName = CogBluetoothServer.getDeviceName(address);
		}
		return deviceName;
	}
}
