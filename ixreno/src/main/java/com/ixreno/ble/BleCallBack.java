package com.ixreno.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * The events of {@link BleService}, each by the device's address; override those of interest.
 * They arrive on the Bluetooth callback thread.
 */
public abstract class BleCallBack {

    public void onConnected(String address) {
    }

    /**
     * A connection without autoConnect was not made in time and is given up.
     */
    public void onConnectTimeout(String address) {
    }

    /**
     * The connection failed or was lost with an error: see {@link com.ixreno.gatt.Status}.
     */
    public void onConnectionError(String address, int error, int newState) {
    }

    public void onDisconnected(String address) {
    }

    public void onServicesDiscovered(String address) {
    }

    public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {
    }

    public void onCharacteristicRead(String address, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicWrite(String address, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onDescriptorWrite(String address, BluetoothGattDescriptor descriptor, int status) {
    }

    public void onMtuChanged(String address, int mtu, int status) {
    }

    public void onConnectionUpdated(String address, int interval, int latency, int timeout, int status) {
    }
}
