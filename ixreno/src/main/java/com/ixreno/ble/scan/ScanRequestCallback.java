package com.ixreno.ble.scan;

/**
 * The outcome of {@link LeScanner#requestScan}: one of these is called.
 */
public interface ScanRequestCallback {

    /**
     * Permissions, location service and Bluetooth are all ready: a scan can start.
     */
    void onReady();

    /**
     * A permission is missing and the user should be told why before it is asked for again with
     * {@link ScanPermissionRequest#proceed()}.
     */
    void shouldShowPermissionRationale(ScanPermissionRequest request);

    void onPermissionDenied();

    void onLocationServiceDisabled();

    /**
     * Bluetooth is off.
     */
    void onBluetoothDisabled();
}
