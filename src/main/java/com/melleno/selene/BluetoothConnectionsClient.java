/*
 * Static registry of client-side Bluetooth sockets keyed by device address: set replaces any
 * socket already stored for that address, and get or remove return null when none is stored.
 */
package com.melleno.selene;

import android.bluetooth.BluetoothSocket;

import java.util.HashMap;
import java.util.Map;

// keep map of client bluetooth sockets by address
public class BluetoothConnectionsClient
{
  static Map<String, BluetoothSocket> connections = new HashMap<String, BluetoothSocket>();

  static void set(String address, BluetoothSocket connection)
  {
    connections.put(address, connection);
  }

  static BluetoothSocket get(String address)
  {
    return connections.get(address);
  }

  static BluetoothSocket remove(String address)
  {
    BluetoothSocket socket = connections.get(address);
    BluetoothConnectionsClient.connections.remove(address);
    return socket;
  }
}
