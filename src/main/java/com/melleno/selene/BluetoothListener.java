/*
 * Reads from one connected Bluetooth socket on whatever thread runs it. Each chunk received is
 * forwarded to native BluetoothOnData with the address, the bytes as a string and the byte count.
 * When a read fails or the stream ends, it reports BluetoothConnectionDropped with a disconnected
 * error and returns.
 */
package com.melleno.selene;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;

public class BluetoothListener implements Runnable
{
  static final int MODULE = 100052;
  /**
   * One read returns at most this many bytes and only what is available, so a long message can
   * arrive in several chunks and one chunk can hold parts of several messages.
   */
  private final int BUFFER_SIZE = 1024;
  private BluetoothSocket socket;
  private String address;

  public BluetoothListener(String address, BluetoothSocket socket)
  {
    this.address = address;
    this.socket = socket;
    CLogger.Log(CLogger.LOG_INFO, MODULE, "BluetoothListener "+ address + " : " + "Listener created");
  }

  @Override
  public void run()
  {
    InputStream input = null;
    byte[] buffer = new byte[BUFFER_SIZE];
    int bytes = 0;

    CLogger.Log(CLogger.LOG_INFO, MODULE, "BluetoothListener " + address + " : listener started");

    while (true)
    {
      try
      {
        input = socket.getInputStream();
        bytes = input.read(buffer);
        // The end of the stream means the other side closed: reported below as a dropped connection.
        if(bytes == -1) throw new IOException("end of stream");

        // Decodes with the platform default charset; only the bytes actually read are used, not
        // the whole buffer.
        String packet = new String(buffer, 0, bytes);

        CLogger.Log(CLogger.LOG_INFO, MODULE, "BluetoothListener " + address + " : Recevied " + bytes + " bytes of data : "+packet);

        try
        {
          JSONArray json = new JSONArray();
          json.put(address);
          json.put(packet);
          json.put(bytes);
          CogAndroidHelper.runNativeFunc("BluetoothOnData", json);
        }
        catch (Exception e)
        {
          CLogger.Log(CLogger.LOG_ALERT, MODULE, "BluetoothListener " + address + " : " + "failed to post data: " + e.toString());
        }
      }
      catch (IOException e)
      {
        CLogger.Log(CLogger.LOG_INFO, MODULE, "BluetoothListener " + address + " : " + "Bluetooth message listener failed: " + e.toString());
        String error = e.toString();

        try
        {
          JSONArray json = new JSONArray();
          json.put(address);
          json.put(CogBluetooth.getBluetoothError(CogBluetooth.BT_ERROR_CONNECTION_DISCONNECTED, error));
          CogAndroidHelper.runNativeFunc("BluetoothConnectionDropped", json);
        }
        catch (Exception err)
        {
          CLogger.Log(CLogger.LOG_ALERT, MODULE, "BluetoothListener " + address + " : " + "failed to post disconnected notification: " + err.toString());
        }

        CLogger.Log(CLogger.LOG_INFO, MODULE, "BluetoothListener " + address + " Stopped ");
        // Leaving the loop ends run; the disconnect notification has already been sent.
        break;
      }
    }
  }
}
