package com.ixreno.ble.scan;

public interface OnLeScanListener {

    void onScanStart();

    void onLeScan(LeScanResult result);

    void onScanFailed(int errorCode);

    void onScanStop();

    /**
     * Whether a result is to be kept; every result is by default.
     */
    default boolean onFilterDevice(LeScanResult result) {
        return true;
    }
}
