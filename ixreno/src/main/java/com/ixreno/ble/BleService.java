/*
 * Manages BLE GATT connections, keyed by device address, as a bound Android service. connect opens
 * a link with connectGatt and records it in gatts and states; a direct connection also gets a
 * timeout posted on the main looper. gattCallback then either marks the link connected, cancels
 * the timeout and queues service discovery, or on an error or disconnect keeps the entry as
 * connecting for autoConnect or closes it. Reads, writes, MTU requests and CCCD writes are wrapped
 * as GattTask lambdas and posted to the task thread, and each GATT response callback clears
 * waitingForResponse. Every event goes to the binder's callback first, then to each added one in
 * the order they were added.
 */
package com.ixreno.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.ixreno.ble.constants.BleUUIDS;
import com.ixreno.ble.util.GattUtil;
import com.ixreno.gatt.GattAttributes;
import com.ixreno.gatt.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps GATT connections by device address and runs their operations one at a time through a
 * {@link GattTaskHandler}. Every event goes to the binder's callback and to each added one.
 */
public class BleService extends Service {
    private static final String TAG = "BleService";
    /**
     * A connection without autoConnect that is not made in this time is given up.
     */
    private static final long CONNECT_TIMEOUT = 10000;

    /**
     * Set while a task's response is awaited: GattTaskHandler holds the next task until it clears.
     */
    volatile boolean waitingForResponse;

    /**
     * Main-looper handler that only carries the connect timeouts, so they run on the main thread
     * rather than on the Bluetooth callback thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One GATT object per address, from a successful connectGatt until close; gattCallback closes
     * and ignores any callback from a GATT object that is not the one stored here.
     */
    private final Map<String, BluetoothGatt> gatts = new ConcurrentHashMap<>();
    /**
     * Last known profile state per address; a missing entry reads as STATE_DISCONNECTED in
     * getConnectionState, and close removes it.
     */
    private final Map<String, Integer> states = new ConcurrentHashMap<>();
    /**
     * Whether a lost link should wait for the system to reconnect; disconnect sets it to false so
     * the next disconnection closes the link instead.
     */
    private final Map<String, Boolean> autoConnects = new ConcurrentHashMap<>();
    /**
     * Pending timeout runnable per address, kept so cancelTimeout can take it off the handler once
     * the link connects or is closed.
     */
    private final Map<String, Runnable> timeouts = new ConcurrentHashMap<>();
    /**
     * Copy-on-write so that adding or removing a callback from any thread never disturbs a list
     * being copied for dispatch.
     */
    private final List<BleCallBack> callBacks = new CopyOnWriteArrayList<>();
    /**
     * Set by LocalBinder.getService; a later bind replaces it rather than adding a second
     * receiver.
     */
    private BleCallBack binderCallBack;
    private BluetoothAdapter adapter;
    /**
     * Created and started in onCreate, so every method that posts a task needs onCreate to have
     * run first.
     */
    private GattTaskHandler taskHandler;

    public class LocalBinder extends Binder {
        /**
         * The service, with callBack as the receiver of all its events.
         */
        public BleService getService(BleCallBack callBack) {
            // Stored during the bind call, so the receiver is in place before the caller holds the
            // service and can start a connection.
            binderCallBack = callBack;
            return BleService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        taskHandler = new GattTaskHandler(this);
        // The thread starts here but builds its handler a moment later, which is why post retries.
        taskHandler.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quits the task thread's looper before closing the GATT objects that its queued tasks
        // refer to.
        taskHandler.quitLooper();
        // Each GATT object is closed here without the disconnect call that close(address) makes
        // first.
        for (BluetoothGatt gatt : gatts.values()) {
            gatt.close();
        }
        gatts.clear();
        states.clear();
    }

    /**
     * False when the device has no Bluetooth.
     */
    public boolean initialize() {
        // Both getSystemService and getAdapter can return null, and either case makes this return
        // false.
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        return adapter != null;
    }

    /**
     * This service has no codec: data is handed on as it came.
     */
    public void setDecode(boolean decode) {
    }

    public void addBleCallBack(BleCallBack callBack) {
        // A callback already in the list is not added a second time.
        if (!callBacks.contains(callBack)) {
            callBacks.add(callBack);
        }
    }

    public void removeBleCallBack(BleCallBack callBack) {
        callBacks.remove(callBack);
    }

    /**
     * Snapshot for one dispatch: the binder's callback first, then the added ones in order.
     * Dispatching over a copy means a callback that removes itself does not change who gets the
     * current event.
     */
    private List<BleCallBack> callBacks() {
        List<BleCallBack> list = new ArrayList<>();
        if (binderCallBack != null) {
            list.add(binderCallBack);
        }
        list.addAll(callBacks);
        return list;
    }

    /**
     * Starts a connection; true when it is under way or already made. With autoConnect the
     * system connects whenever the device is in range, and keeps doing so after a disconnect
     * until autoConnect is turned off.
     */
    public boolean connect(final String address, boolean autoConnect) {
        // checkBluetoothAddress accepts only the upper-case colon form such as
        // "00:11:22:33:44:55"; any other address returns false before any state changes.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        // A link that is already connected is kept as it is, and the autoConnect argument is then
        // ignored.
        if (getConnectionState(address) == BluetoothProfile.STATE_CONNECTED) {
            return true;
        }
        // An earlier link or attempt to the same address is closed first, so one address has at
        // most one open BluetoothGatt, and late callbacks from the old one fail the identity
        // check.
        close(address);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        BluetoothGatt gatt = device.connectGatt(this, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
        // connectGatt can return null; nothing has been recorded at that point and the caller gets
        // false.
        if (gatt == null) {
            return false;
        }
        gatts.put(address, gatt);
        // Marked connecting at once, so getBluetoothGatt keeps returning null until the connected
        // callback arrives.
        states.put(address, BluetoothProfile.STATE_CONNECTING);
        autoConnects.put(address, autoConnect);
        // Only a direct connection gets a deadline; an autoConnect attempt may wait for the device
        // to come into range for as long as it takes.
        if (!autoConnect) {
            Runnable timeout = new Runnable() {
                @Override
                public void run() {
                    // Removed first, so that the cancelTimeout inside close finds nothing left to
                    // cancel.
                    timeouts.remove(address);
                    Log.w(TAG, "connect timeout: " + address);
                    close(address);
                    for (BleCallBack cb : callBacks()) {
                        cb.onConnectTimeout(address);
                    }
                }
            };
            timeouts.put(address, timeout);
            // With CONNECT_TIMEOUT at 10000, a call at t=0 that has had no connected callback by
            // t=10 s is closed and reported through onConnectTimeout.
            handler.postDelayed(timeout, CONNECT_TIMEOUT);
        }
        return true;
    }

    public void setAutoConnect(String address, boolean autoConnect) {
        // Only changes what happens at the next disconnection; it neither starts nor stops a
        // connection.
        autoConnects.put(address, autoConnect);
    }

    /**
     * Disconnects, or gives up a connection under way.
     */
    public void disconnect(String address) {
        BluetoothGatt gatt = gatts.get(address);
        if (gatt == null) {
            // For an unknown address nothing is done, and its autoConnects flag is left alone.
            return;
        }
        // Cleared before disconnecting, so that onConnectionStateChange closes the link instead of
        // marking it connecting again.
        autoConnects.put(address, false);
        // A connected link is asked to disconnect and is cleaned up in the callback. An attempt
        // still under way is closed at once, which also cancels its timeout, and no onDisconnected
        // is sent for it.
        if (getConnectionState(address) == BluetoothProfile.STATE_CONNECTED) {
            gatt.disconnect();
        } else {
            close(address);
        }
    }

    private void cancelTimeout(String address) {
        Runnable timeout = timeouts.remove(address);
        if (timeout != null) {
            handler.removeCallbacks(timeout);
        }
    }

    /**
     * Removes the timeout, the GATT object and the state of one address, leaving only its
     * autoConnects flag; it does nothing for an unknown address.
     */
    private void close(String address) {
        cancelTimeout(address);
        BluetoothGatt gatt = gatts.remove(address);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        states.remove(address);
    }

    public int getConnectionState(String address) {
        Integer state = states.get(address);
        return state == null ? BluetoothProfile.STATE_DISCONNECTED : state;
    }

    /**
     * Null unless the device is connected.
     */
    public BluetoothGatt getBluetoothGatt(String address) {
        // Also null while the link is still connecting, so no operation can be queued before the
        // connected callback.
        return getConnectionState(address) == BluetoothProfile.STATE_CONNECTED ? gatts.get(address) : null;
    }

    /**
     * Offers the task to the task thread every 10 ms, up to 100 times (about one second), while
     * the thread is alive. Returns false if the thread never accepted it or has ended.
     */
    private boolean post(GattTask task) {
        // the task thread takes a moment after its start to make its handler
        for (int i = 0; i < 100 && taskHandler.isAlive(); i++) {
            if (taskHandler.postTask(task)) {
                return true;
            }
            SystemClock.sleep(10);
        }
        return false;
    }

    public boolean requestMtu(String address, final int mtu) {
        final BluetoothGatt gatt = getBluetoothGatt(address);
        // The lambda is the GattTask, so requestMtu's result tells the task thread whether a
        // response is to be awaited.
        return gatt != null && post(() -> gatt.requestMtu(mtu));
    }

    /**
     * Turns notifications on or off here and queues the write of the characteristic's CCCD;
     * false when the characteristic can't notify.
     */
    public boolean setCharacteristicNotification(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final boolean enable) {
        if (gatt == null || characteristic == null) {
            return false;
        }
        // Without the standard 0x2902 descriptor the device cannot be told to notify, so this
        // returns false before anything is changed.
        final BluetoothGattDescriptor cccd = characteristic.getDescriptor(GattAttributes.Client_Characteristic_Configuration);
        // This call only routes notifications locally; the descriptor write queued below is what
        // asks the device to send them.
        if (cccd == null || !gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        return post(() -> {
            // The value is set inside the task, so an earlier queued write to the same descriptor
            // still sends its own value when it runs.
            cccd.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(cccd);
        });
    }

    /**
     * Writes value to the default characteristic, {@link BleUUIDS#CHARACTERS}[0].
     */
    public boolean send(String address, byte[] value, boolean encode) {
        BluetoothGatt gatt = getBluetoothGatt(address);
        // GattUtil returns null for a null gatt, so a device that is not connected gets false from
        // the overload below.
        return send(gatt, GattUtil.getGattCharacteristic(gatt, BleUUIDS.PRIMARY_SERVICE, BleUUIDS.CHARACTERS[0]), value, encode);
    }

    /**
     * Queues the write of value. This service has no codec: value is sent as it is.
     */
    public boolean send(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value, boolean encode) {
        if (gatt == null || characteristic == null || value == null) {
            return false;
        }
        return post(() -> {
            // The value is set when the task runs, so each queued send of a shared characteristic
            // carries its own bytes: with "one" and then "two" queued, the first write sends
            // "one".
            characteristic.setValue(value);
            return gatt.writeCharacteristic(characteristic);
        });
    }

    public boolean read(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        // Nothing is queued unless both gatt and characteristic are non-null.
        return gatt != null && characteristic != null && post(() -> gatt.readCharacteristic(characteristic));
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            // A callback from a GATT object that is no longer stored, after a close or a newer
            // connect, closes that object and is otherwise ignored.
            if (gatts.get(address) != gatt) {
                // a connection that was given up
                gatt.close();
                return;
            }
            // Any change of state ends the wait for a pending response, since a lost link will not
            // answer it.
            waitingForResponse = false;
            // The error is reported before the state is handled, so with status 8 receivers get
            // "error 8" and then "disconnected".
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "onConnectionStateChange() - " + address + " error: " + Status.getDescription(status));
                for (BleCallBack cb : callBacks()) {
                    cb.onConnectionError(address, status, newState);
                }
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                cancelTimeout(address);
                states.put(address, BluetoothProfile.STATE_CONNECTED);
                for (BleCallBack cb : callBacks()) {
                    cb.onConnected(address);
                }
                // Discovery goes through the queue like any other operation, and its answer in
                // onServicesDiscovered clears the wait.
                post(gatt::discoverServices);
            } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                // with autoConnect the system reconnects by itself
                if (Boolean.TRUE.equals(autoConnects.get(address))) {
                    // The GATT object stays open and the state goes back to connecting, so
                    // getBluetoothGatt returns null until the next connected callback.
                    states.put(address, BluetoothProfile.STATE_CONNECTING);
                } else {
                    // A direct connection is closed, which removes its state so that it reads as
                    // STATE_DISCONNECTED.
                    close(address);
                }
                // onDisconnected is sent in both cases, whether the link waits for a reconnect or
                // is closed.
                for (BleCallBack cb : callBacks()) {
                    cb.onDisconnected(address);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The wait is cleared whatever the status, and the status is not passed on to
            // receivers.
            waitingForResponse = false;
            for (BleCallBack cb : callBacks()) {
                cb.onServicesDiscovered(gatt.getDevice().getAddress());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            waitingForResponse = false;
            for (BleCallBack cb : callBacks()) {
                cb.onCharacteristicRead(gatt.getDevice().getAddress(), characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            waitingForResponse = false;
            for (BleCallBack cb : callBacks()) {
                cb.onCharacteristicWrite(gatt.getDevice().getAddress(), characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // A notification is not the answer to a queued task, so it leaves waitingForResponse
            // as it is.
            for (BleCallBack cb : callBacks()) {
                cb.onCharacteristicChanged(gatt.getDevice().getAddress(), characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            waitingForResponse = false;
            for (BleCallBack cb : callBacks()) {
                cb.onDescriptorWrite(gatt.getDevice().getAddress(), descriptor, status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            waitingForResponse = false;
            for (BleCallBack cb : callBacks()) {
                cb.onMtuChanged(gatt.getDevice().getAddress(), mtu, status);
            }
        }

        @Override
        public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
            // Connection parameter updates are not answers to a task either, and they do not touch
            // the wait.
            for (BleCallBack cb : callBacks()) {
                cb.onConnectionUpdated(gatt.getDevice().getAddress(), interval, latency, timeout, status);
            }
        }
    };
}
