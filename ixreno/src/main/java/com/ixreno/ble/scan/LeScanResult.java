/*
 * Holds one scan callback's device, RSSI and advertisement, parsing the raw record once when it is
 * built; a null record gives an empty LeScanRecord.
 */
package com.ixreno.ble.scan;

import android.bluetooth.BluetoothDevice;

import com.ixreno.ble.LeScanRecord;

/**
 * One advertisement seen by a scan.
 */
public class LeScanResult {
    private final BluetoothDevice device;
    private final int rssi;
    private final LeScanRecord leScanRecord;

    public LeScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        // Parsed here once, so every getter call returns the same LeScanRecord.
        this.leScanRecord = new LeScanRecord(scanRecord);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    public LeScanRecord getLeScanRecord() {
        return leScanRecord;
    }
}
