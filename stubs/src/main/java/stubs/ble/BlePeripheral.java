/*
 * STAND-IN: a BLE peripheral for Robolectric's Bluetooth shadows, in place of a real device, for the
 * tests and the app's start in Robolectric. It advertises (name, service UUIDs) to running scans,
 * accepts connections, serves its GATT services and answers writes, reads, CCCD writes and MTU
 * requests from what it receives. Like a phone's Bluetooth stack, it delivers every callback later on
 * the main looper, one connection interval after the call that caused it, never inside that call.
 */
package stubs.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BlePeripheral {
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The data service: what is written to DATA_WRITE is notified back on DATA_NOTIFY, and read
     * from DATA_WRITE.
     */
    public static final UUID DATA_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA_WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA_NOTIFY = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * Status of a disconnection by the peer (GATT_CONN_TERMINATE_PEER_USER) and of a lost link
     * (GATT_CONN_TIMEOUT).
     */
    public static final int PEER_TERMINATED = 19;
    public static final int LINK_LOST = 8;
    private static final int MAX_MTU = 247;
    private static final long ADVERTISING_INTERVAL_MS = 500;
    private static final long CONNECTION_INTERVAL_MS = 10;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String address;
    private final String name;
    private final int rssi;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private boolean on;
    /**
     * The central's connection and its callback, while connected.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCallback central;
    private int disconnectStatus;
    /**
     * The negotiated MTU.
     */
    protected int mtu = 23;
    /**
     * Every value written to this peripheral, in order, as "uuid:HEX".
     */
    public final List<String> received = new ArrayList<>();

    public BlePeripheral(String address, String name, int rssi) {
        this.address = address;
        this.name = name;
        this.rssi = rssi;
        BluetoothGattService data = addService(DATA_SERVICE);
        addCharacteristic(data, DATA_WRITE, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        addCharacteristic(data, DATA_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    /**
     * Runs r one connection interval from now.
     */
    protected void later(Runnable r) {
        handler.postDelayed(r, CONNECTION_INTERVAL_MS);
    }

    public String getAddress() {
        return address;
    }

    public boolean isConnected() {
        return gatt != null;
    }

    /**
     * The 32-bit value at offset, least significant byte first.
     */
    protected static int uint32(byte[] value, int offset) {
        return (value[offset] & 0xFF) | (value[offset + 1] & 0xFF) << 8 | (value[offset + 2] & 0xFF) << 16 | (value[offset + 3] & 0xFF) << 24;
    }

    protected BluetoothGattService addService(UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    protected BluetoothGattCharacteristic addCharacteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
        return c;
    }

    protected BluetoothGattCharacteristic characteristic(UUID service, UUID uuid) {
        for (BluetoothGattService s : services) {
            if (s.getUuid().equals(service)) {
                return s.getCharacteristic(uuid);
            }
        }
        return null;
    }

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Starts advertising and taking connections.
     */
    public void powerOn() {
        on = true;
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
        handler.removeCallbacks(advertise);
        handler.post(advertise);
    }

    /**
     * Stops advertising; a connection is lost as when the device goes out of range.
     */
    public void powerOff() {
        on = false;
        handler.removeCallbacks(advertise);
        disconnect(LINK_LOST);
    }

    /**
     * Ends the connection from this side; the central sees the given status.
     */
    public void disconnect(int status) {
        final BluetoothGatt connected = gatt;
        if (connected != null) {
            disconnectStatus = status;
            later(() -> shadowOf(connected).notifyDisconnection(address));
        }
    }

    /**
     * A connectable advertisement to every running scan, while not connected.
     */
    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
            if (on && gatt == null && scanner != null) {
                ScanResult result = new ScanResult(adapter().getRemoteDevice(address), 1, 1, 0, 255, 127, rssi, 0,
                        ScanRecord.parseFromBytes(advertisingData()), SystemClock.elapsedRealtimeNanos());
                for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            handler.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    /**
     * Flags, the complete local name (if it has one), and the 16-bit and 128-bit service UUIDs.
     */
    public byte[] advertisingData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeStructure(out, 0x01, new byte[]{0x06});
        if (name != null) {
            writeStructure(out, 0x09, name.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream short16 = new ByteArrayOutputStream();
        ByteArrayOutputStream long128 = new ByteArrayOutputStream();
        for (BluetoothGattService s : services) {
            UUID u = s.getUuid();
            long msb = u.getMostSignificantBits();
            if (u.getLeastSignificantBits() == DATA_SERVICE.getLeastSignificantBits() && (msb & 0xFFFF0000FFFFFFFFL) == 0x1000L) {
                short16.write((int) (msb >> 32));
                short16.write((int) (msb >> 40));
            } else {
                // least significant byte first
                for (int i = 0; i < 16; i++) {
                    long128.write((int) ((i < 8 ? u.getLeastSignificantBits() : msb) >> (8 * (i % 8))));
                }
            }
        }
        writeStructure(out, 0x03, short16.toByteArray());
        writeStructure(out, 0x07, long128.toByteArray());
        return out.toByteArray();
    }

    /**
     * One [length, type, data] structure; none for empty data.
     */
    private static void writeStructure(ByteArrayOutputStream out, int type, byte[] data) {
        if (data.length > 0) {
            out.write(data.length + 1);
            out.write(type);
            out.write(data, 0, data.length);
        }
    }

    /**
     * Robolectric's connectGatt hands the new connection here: its callback is put behind a Link,
     * and the peripheral's services made discoverable.
     */
    private void attach(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.setGattCallback(new Link(shadow.getGattCallback()));
        for (BluetoothGattService s : services) {
            shadow.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                if (c.getDescriptor(CCCD) != null) {
                    shadow.allowCharacteristicNotification(c);
                }
            }
        }
        if (on) {
            later(() -> {
                if (on && gatt == null) {
                    shadow.notifyConnection(address);
                }
            });
        }
    }

    /**
     * Notifies value on c, if the central has turned its notifications on.
     */
    public void notify(BluetoothGattCharacteristic c, byte[] value) {
        final BluetoothGatt connected = gatt;
        final BluetoothGattCallback callback = central;
        BluetoothGattDescriptor cccd = c.getDescriptor(CCCD);
        if (connected != null && cccd != null && Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.getValue())) {
            later(() -> {
                c.setValue(value);
                callback.onCharacteristicChanged(connected, c);
            });
        }
    }

    /**
     * A value written by the central. The write's callback follows what this posts.
     */
    protected void onWrite(BluetoothGattCharacteristic c, byte[] value) {
        if (DATA_WRITE.equals(c.getUuid())) {
            notify(characteristic(DATA_SERVICE, DATA_NOTIFY), value);
        }
    }

    private static String hex(byte[] value) {
        StringBuilder sb = new StringBuilder();
        for (byte b : value) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Sits between Robolectric's BluetoothGatt shadow, which calls back inside each call, and the
     * central's callback: the peripheral acts on each operation, then the callback is posted.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                gatt = g;
                central = app;
                mtu = 23;
            } else if (g == gatt) {
                gatt = null;
                status = disconnectStatus;
                disconnectStatus = 0;
                // a new connection starts with notifications off
                for (BluetoothGattService s : services) {
                    for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                        if (c.getDescriptor(CCCD) != null) {
                            c.getDescriptor(CCCD).setValue(null);
                        }
                    }
                }
            }
            final int s = status;
            later(() -> app.onConnectionStateChange(g, s, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            received.add(c.getUuid() + ":" + hex(value));
            onWrite(c, value);
            later(() -> app.onCharacteristicWrite(g, c, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            later(() -> app.onCharacteristicRead(g, c, value, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            later(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int requested, int status) {
            mtu = Math.min(requested, MAX_MTU);
            final int negotiated = mtu;
            later(() -> app.onMtuChanged(g, negotiated, status));
        }
    }
}
