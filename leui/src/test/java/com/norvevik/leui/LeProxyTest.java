/*
 * Drives LeProxy, a shared instance, against one powered peripheral and records each callback
 * event as a short string. Two recorders are registered, one of them twice, and both lists must
 * end up equal, which shows that a duplicate registration gives no duplicate events. Connect,
 * notification, two writes, a read and an MTU request are issued back to back without waiting, and
 * the peripheral's received list confirms their order. Powering the peripheral off ends the
 * sequence with an error and a disconnect.
 */
package com.norvevik.leui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import com.ixreno.ble.BleCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.Host;
import stubs.ble.BlePeripheral;
import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class LeProxyTest {
    private static final String ADDRESS = "00:00:00:00:00:0B";

    /**
     * Each override appends one tag, plus the value or code it carries, so a whole session
     * compares as a single list string; characteristic values are read as text, so the bytes of hi
     * appear as changed hi.
     */
    private static BleCallBack recorder(List<String> into) {
        return new BleCallBack() {
            public void onConnected(String address) {
                into.add("connected");
            }

            public void onConnectionError(String address, int error, int newState) {
                into.add("error " + error);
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

            public void onMtuChanged(String address, int mtu, int status) {
                into.add("mtu " + mtu);
            }
        };
    }

    @Test
    public void callsReachTheDeviceInOrderAndEveryEventReachesEachCallbackOnce() throws Exception {
        BlePeripheral device = new BlePeripheral(ADDRESS, "Thermo", -60);
        AppHost.prepareHost();
        device.powerOn();
        LeProxy proxy = LeProxy.Companion.getInstance();
        // The proxy gets the service's binder before connect; onBind(null) supplies it directly.
        proxy.setService(AppHost.bindableService().onBind(null));
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        BleCallBack one = recorder(first);
        BleCallBack two = recorder(second);
        proxy.addCallback(one);
        // A second add of the same callback must not make it fire twice, otherwise first would
        // hold each event twice and differ from second.
        proxy.addCallback(one);
        proxy.addCallback(two);

        assertTrue(proxy.connect(ADDRESS));
        assertTrue(Host.runUntil(() -> first.contains("discovered") && proxy.isConnected(ADDRESS), 2000));
        // Empty service and characteristic strings are passed here and for the first send; the
        // received list below shows the hi write still landed on DATA_WRITE.
        proxy.enableNotification(ADDRESS, "", "");
        proxy.send(ADDRESS, "hi".getBytes(), "", "");
        proxy.send(ADDRESS, "yo".getBytes(), BlePeripheral.DATA_SERVICE.toString(), BlePeripheral.DATA_WRITE.toString());
        // Reading DATA_WRITE returns yo, the last value written, which the expected list shows as
        // read yo.
        proxy.read(ADDRESS, BlePeripheral.DATA_SERVICE.toString(), BlePeripheral.DATA_WRITE.toString());
        proxy.requestMtu(ADDRESS, 185);
        assertTrue(Host.runUntil(() -> first.contains("mtu 185"), 3000));
        // The peripheral logs each write as characteristic:hex, so hi is 6869 and yo is 796F, in
        // the order sent.
        assertEquals("[" + BlePeripheral.DATA_WRITE + ":6869, " + BlePeripheral.DATA_WRITE + ":796F]", device.received.toString());

        // a lost link reaches the callbacks as a connection error
        device.powerOff();
        assertTrue(Host.runUntil(() -> first.contains("disconnected"), 2000));
        // changed hi and changed yo arrive after enableNotification and carry the written values;
        // the lost link reports error code 8 before disconnected.
        assertEquals("[connected, discovered, changed hi, changed yo, read yo, mtu 185, error 8, disconnected]", first.toString());
        assertEquals(first, second);
        // LeProxy is a shared instance, so the callbacks are removed to keep them out of later
        // tests.
        proxy.removeCallback(one);
        proxy.removeCallback(two);
    }
}
