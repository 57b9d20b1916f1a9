/*
 * Runs the app's Bluetooth platform methods through call against Robolectric's shadow adapter,
 * which holds two bonded devices, and checks both the return values and the callbacks that
 * NativeCore records. Client and server work runs on background threads, so the tests poll for
 * those callbacks with await and read the server's listening socket by reflection with listening.
 * setUp clears NativeCore and registers the platform methods before each test, so each test starts
 * with an empty call record.
 */
package com.melleno.selene;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import corestub.NativeCore;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

import static com.melleno.selene.AppRun.call;
import static com.melleno.selene.AppRun.clearNativeCore;
import static com.melleno.selene.AppRun.initPlatformMethods;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    /**
     * a well-formed service UUID; the tests also pass the plain word "serial" to see what happens
     * with a service id that is not one.
     */
    private static final String SERIAL = "00001101-0000-1000-8000-00805f9b34fb";
    private static final String PRINTER = "00:11:22:33:44:55";
    private static final String SCANNER = "66:77:88:99:AA:BB";

    /**
     * the shadowed default adapter, enabled and holding PRINTER and SCANNER as bonded devices, in
     * that order.
     */
    private BluetoothAdapter m_adapter;

    @Before
    public void setUp() {
        clearNativeCore();
        initPlatformMethods();
        m_adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(m_adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(device(PRINTER, "Printer"));
        bonded.add(device(SCANNER, "Scanner"));
        shadowOf(m_adapter).setBondedDevices(bonded);
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = m_adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // BluetoothClass is created by reflection through its int constructor, with the smartphone
        // device class.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.PHONE_SMART)));
        return device;
    }

    // the reader and server threads reach the core on their own time.
    private static void await(String name, String argsPart) throws InterruptedException {
        // polls every 10 ms for up to 500 rounds, about five seconds, then asserts with the whole
        // call record in the failure message.
        for (int i = 0; i < 500 && !NativeCore.called(name, argsPart); i++)
            Thread.sleep(10);
        assertTrue(name + " " + argsPart + " in " + NativeCore.calls, NativeCore.called(name, argsPart));
    }

    @Test
    public void reportsTheAdapterAndBondedDevices() throws Exception {
        // with the adapter enabled, the state comes back as 3, and each bonded device is listed as
        // an object holding its name and then its address.
        assertEquals(3, call("PlatformBluetoothGetState"));
        JSONArray devices = (JSONArray) call("PlatformBluetoothGetDevices");
        assertEquals(2, devices.length());
        assertTrue(devices.toString().contains("{\"name\":\"Scanner\",\"address\":\"" + SCANNER + "\"}"));

        // once the adapter is disabled, the state drops to 1, the device list is empty and a
        // discovery error with a null argument goes to the core.
        shadowOf(m_adapter).setEnabled(false);
        assertEquals(1, call("PlatformBluetoothGetState"));
        assertEquals(0, ((JSONArray) call("PlatformBluetoothGetDevices")).length());
        assertTrue(NativeCore.called("BluetoothOnDiscoveryError", "[null]"));
    }

    @Test
    public void clientConnectsWritesReadsAndDrops() throws Exception {
        // the success callback is already recorded when connect returns, so no await is needed;
        // the socket is then taken from the client's connection table.
        assertEquals(true, call("PlatformBluetoothConnect", SERIAL, PRINTER));
        assertTrue(NativeCore.called("BluetoothOnConnectSuccess", "[\"" + PRINTER + "\"]"));
        BluetoothSocket socket = BluetoothConnectionsClient.get(PRINTER);

        // write id 7 comes back in the result callback with true and an empty error, and the five
        // bytes reach the socket's output sink unchanged.
        assertEquals(true, call("PlatformBluetoothWriteData", PRINTER, "PRINT", 7));
        assertTrue(NativeCore.called("BluetoothOnWriteResult", "[\"" + PRINTER + "\",7,true,\"\"]"));
        byte[] written = new byte[5];
        assertEquals(5, shadowOf(socket).getOutputStreamSink().read(written));
        assertEquals("PRINT", new String(written, StandardCharsets.UTF_8));

        // bytes fed into the socket's input reach the reader thread, which reports the address,
        // the text and its length 2; closing the feeder ends the stream, and the reader reports
        // that as a dropped connection.
        OutputStream remote = shadowOf(socket).getInputStreamFeeder();
        remote.write("OK".getBytes(StandardCharsets.UTF_8));
        remote.flush();
        await("BluetoothOnData", "[\"" + PRINTER + "\",\"OK\",2]");
        remote.close();
        await("BluetoothConnectionDropped", PRINTER);

        // the connection is still known after the drop, so the first disconnect returns true and
        // closes the socket, while the second finds nothing and returns false.
        assertEquals(true, call("PlatformBluetoothDisconnect", PRINTER));
        assertFalse(socket.isConnected());
        assertEquals(false, call("PlatformBluetoothDisconnect", PRINTER));
        // a write with no connection left is reported as failed.
        assertEquals(true, call("PlatformBluetoothWriteData", PRINTER, "PRINT", 8));
        // only the prefix is matched, so any error text after false is accepted.
        assertTrue(NativeCore.calls.toString(), NativeCore.called("BluetoothOnWriteResult", "[\"" + PRINTER + "\",8,false,"));

        // a bad service id is reported as a dropped connection, not thrown.
        NativeCore.calls.clear();
        assertEquals(true, call("PlatformBluetoothConnect", "serial", SCANNER));
        assertTrue(NativeCore.called("BluetoothConnectionDropped", SCANNER));
    }

    @Test
    public void serverAcceptsUntilStopped() throws Exception {
        // the server thread publishes its socket in a static field; a simulated connection from
        // SCANNER makes accept return, and the inbound callback carries the address, the service
        // id and the device name.
        assertEquals(true, call("PlatformBluetoothStartServer", SERIAL));
        BluetoothServerSocket first = listening(null);
        shadowOf(first).deviceConnected(m_adapter.getRemoteDevice(SCANNER));
        await("BluetoothInboundConnection", "[\"" + SCANNER + "\",\"" + SERIAL + "\",\"Scanner\"]");
        BluetoothSocket inbound = BluetoothConnectionsServer.get(SCANNER);

        // an inbound connection is closed through the same disconnect call as a client one.
        assertEquals(true, call("PlatformBluetoothDisconnect", SCANNER));
        assertFalse(inbound.isConnected());

        // after an accept the server listens on a new socket; stopping the server closes that
        // socket, so a pending accept fails with IOException.
        BluetoothServerSocket next = listening(first);
        assertEquals(true, call("PlatformBluetoothStopServer"));
        assertThrows(IOException.class, next::accept);

        // once the stopped server has exited, a bad service id is reported as a server error.
        for (int i = 0; i < 500 && !NativeCore.logs.toString().contains("server thread exited"); i++)
            Thread.sleep(10);
        // the wait above has no assert of its own; with a bad id, the new server reports an error
        // whose arguments end with that id.
        assertEquals(true, call("PlatformBluetoothStartServer", "serial"));
        await("BluetoothOnServerError", "\"serial\"]");
    }

    // the server's listening socket once it differs from the given one.
    private static BluetoothServerSocket listening(BluetoothServerSocket previous) throws InterruptedException {
        // polls every 10 ms, up to 500 rounds, for a socket that is non-null and not the same as
        // previous; assertNotSame fails the test if none appeared in time.
        BluetoothServerSocket socket = null;
        for (int i = 0; i < 500 && (socket == null || socket == previous); i++) {
            Thread.sleep(10);
            socket = ReflectionHelpers.getStaticField(CogBluetoothServer.class, "serverSocket");
        }
        assertNotSame(previous, socket);
        return socket;
    }
}
