/*
 * Static registry of server-side Bluetooth sockets keyed by device address, with the same
 * replace-on-set and null-when-absent rules as the client registry, plus listing and clearing of
 * all entries.
 */
package com.melleno.selene;

import android.bluetooth.BluetoothSocket;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

// keep map of server bluetooth sockets by address
public class BluetoothConnectionsServer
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
    BluetoothConnectionsServer.connections.remove(address);
    return socket;
  }

  /**
   * Returns the map's live key view, so later set, remove or clear calls show through it.
   */
  static Set<String> addresses()
  {
    return connections.keySet();
  }

  static void clear()
  {
     connections.clear();
  }

}
