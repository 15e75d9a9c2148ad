/*
 * Robolectric tests of BleService against a simulated peripheral. Each test binds the service with
 * one recording callback, adds a second one and powers the peripheral on. They then check the
 * order of events, one-at-a-time queuing, the release of a stuck queue, error reporting when the
 * link is lost, and the connect timeout. The recorders turn events into short strings, so a
 * sequence can be compared through a list's toString.
 */
package com.ixreno.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.ixreno.ble.constants.BleUUIDS;
import com.ixreno.ble.util.GattUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.Host;
import stubs.ble.BlePeripheral;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Events seen by the binder's callback; added collects the same events from the added
     * callback, and the first test requires the two lists to match.
     */
    private final List<String> events = new ArrayList<>();
    private final List<String> added = new ArrayList<>();
    private ServiceController<BleService> controller;
    private BleService service;
    private BlePeripheral device;

    /**
     * Overrides only the events the tests check; changed and read events record the
     * characteristic's value as text.
     */
    private static BleCallBack recorder(List<String> into) {
        return new BleCallBack() {
            public void onConnected(String address) {
                into.add("connected");
            }

            public void onConnectionError(String address, int error, int newState) {
                into.add("error " + error);
            }

            public void onConnectTimeout(String address) {
                into.add("timeout");
            }

            public void onDisconnected(String address) {
                into.add("disconnected");
            }

            public void onServicesDiscovered(String address) {
                into.add("discovered");
            }

            public void onCharacteristicChanged(String address, BluetoothGattCharacteristic c) {
                into.add("changed " + new String(c.getValue()));
            }

            public void onCharacteristicRead(String address, BluetoothGattCharacteristic c, int status) {
                into.add("read " + new String(c.getValue()));
            }
        };
    }

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        controller = Robolectric.buildService(BleService.class).create();
        // Binding with a recorder makes events the list of the binder's callback, which is
        // dispatched first.
        service = ((BleService.LocalBinder) controller.get().onBind(null)).getService(recorder(events));
        assertTrue(service.initialize());
        service.addBleCallBack(recorder(added));
        device = new BlePeripheral(ADDRESS, "Thermo", -50);
        device.powerOn();
    }

    @After
    public void tearDown() {
        // Destroying the service quits its task thread and closes its GATT objects, so no
        // connection carries over to the next test.
        controller.destroy();
    }

    private void connect() {
        assertTrue(service.connect(ADDRESS, false));
        // A connection counts as ready only once discovery, queued after the connected callback,
        // has been reported.
        assertTrue(Host.runUntil(() -> events.contains("discovered"), 2000));
    }

    @Test
    public void connectionEventsReachBinderCallbackAndEachAddedOne() {
        connect();
        assertEquals(BluetoothProfile.STATE_CONNECTED, service.getConnectionState(ADDRESS));
        service.disconnect(ADDRESS);
        Host.runUntil(() -> events.contains("disconnected"), 2000);
        assertEquals("[connected, discovered, disconnected]", events.toString());
        assertEquals(events, added);
        // The direct connection is closed on disconnect, so no GATT object is returned for it.
        assertEquals(null, service.getBluetoothGatt(ADDRESS));
    }

    @Test
    public void operationsRunOneAtATimeInOrder() throws InterruptedException {
        connect();
        BluetoothGatt gatt = service.getBluetoothGatt(ADDRESS);
        BluetoothGattCharacteristic notify = GattUtil.getGattCharacteristic(gatt, BleUUIDS.PRIMARY_SERVICE, BleUUIDS.CHARACTERS[1]);
        // Four operations are queued before any response has come in.
        assertTrue(service.setCharacteristicNotification(gatt, notify, true));
        assertTrue(service.send(ADDRESS, "one".getBytes(), false));
        assertTrue(service.send(ADDRESS, "two".getBytes(), false));
        assertTrue(service.read(gatt, GattUtil.getGattCharacteristic(gatt, BleUUIDS.PRIMARY_SERVICE, BleUUIDS.CHARACTERS[0])));
        // the CCCD write's response has not been delivered: nothing else has run
        Thread.sleep(300);
        assertTrue(device.received.isEmpty());
        assertTrue(Host.runUntil(() -> events.contains("read two"), 2000));
        // Each write shows up as a notification with its value, and the read, queued last, reports
        // "two".
        assertEquals("[connected, discovered, changed one, changed two, read two]", events.toString());
        // Only the two sends show up in device.received.
        assertEquals(2, device.received.size());
    }

    @Test
    public void lostResponseFreesTheQueueAfterThreeSeconds() {
        connect();
        BluetoothGatt gatt = service.getBluetoothGatt(ADDRESS);
        // a read of a characteristic that holds no value gets no answer
        assertTrue(service.read(gatt, GattUtil.getGattCharacteristic(gatt, BleUUIDS.PRIMARY_SERVICE, BleUUIDS.CHARACTERS[0])));
        assertTrue(service.send(ADDRESS, "x".getBytes(), false));
        // For the first 2000 ms the write stays queued behind the read that gets no answer.
        assertFalse(Host.runUntil(() -> !device.received.isEmpty(), 2000));
        // Within the next 3000 ms the wait is released and the write goes out, about three seconds
        // after the read was queued.
        assertTrue(Host.runUntil(() -> !device.received.isEmpty(), 3000));
    }

    @Test
    public void lostLinkReportsConnectionErrorWithItsDescription() {
        connect();
        device.powerOff();
        Host.runUntil(() -> events.contains("disconnected"), 2000);
        // Status 8 comes as onConnectionError first and then onDisconnected.
        assertEquals("[connected, discovered, error 8, disconnected]", events.toString());
        // The logged error ends with Status's description of 8.
        assertTrue(ShadowLog.getLogsForTag("BleService").stream().anyMatch(l -> l.msg.endsWith("error: connection timeout")));
        // A direct connection is closed on the error, so its state reads as disconnected.
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, service.getConnectionState(ADDRESS));
    }

    @Test
    public void connectionNotMadeInTimeIsGivenUp() {
        device.powerOff();
        assertTrue(service.connect(ADDRESS, false));
        // Advancing the main looper by 10 s runs the CONNECT_TIMEOUT runnable posted by connect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The timeout is the only event, since no connected or error callback came before it.
        assertEquals("[timeout]", events.toString());
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, service.getConnectionState(ADDRESS));
    }
}
