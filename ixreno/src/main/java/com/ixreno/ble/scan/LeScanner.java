/*
 * Wraps Android BLE scanning in a lazily created singleton reached through static methods, plus
 * helpers that check and request what a scan needs. startScan installs one OnLeScanListener and
 * starts a scan through the pre-Lollipop LeScanCallback or the Lollipop BluetoothLeScanner, chosen
 * by API level; results, start, stop and failures go to that listener. A scanning flag makes a
 * second start do nothing, and a task on the main-thread handler stops each scan after five
 * seconds unless stopScan comes first. requestScan and onRequestPermissionsResult work as a pair:
 * the first records the callback and request code, and the second uses them to resume the checks
 * after the permission dialog.
 */
package com.ixreno.ble.scan;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import java.util.List;

/**
 * Covers the deprecated pre-Lollipop startLeScan and stopLeScan calls.
 */
@SuppressWarnings("deprecation")
public final class LeScanner {
    /**
     * Request code for the enable-Bluetooth screen; the user's answer reaches the activity's
     * onActivityResult with this value.
     */
    public static final int REQUEST_ENABLE_BT = 233;

    /**
     * Created on first use by getInstance and kept from then on, so scan state, listener and
     * request callback are shared by all callers.
     */
    private static LeScanner instance;
    /**
     * Set when a scan starts and cleared when it stops; it makes a second start, and a stop with
     * no scan running, do nothing.
     */
    private boolean scanning;
    /**
     * Bound to the main looper, so the auto-stop runs on the main thread whatever thread started
     * the scan.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One listener at a time: each startScan replaces it, so a newer caller takes over the results
     * of a scan already running.
     */
    private OnLeScanListener listener;
    /**
     * The last requestScan's callback and request code, for the permission result.
     */
    private ScanRequestCallback requestCallback;
    private int requestCode;

    /**
     * 默认扫描5秒后自动停止
     */
    private Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            scan(false);
        }
    };

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (listener != null) {
                listener.onLeScan(new LeScanResult(device, rssi, scanRecord));
            }
        }
    };
    /**
     * Null below Lollipop, where only leScanCallback is used.
     */
    private LollipopScanCallback scanCallback;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class LollipopScanCallback extends ScanCallback {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            Log.d("LeScanner", "onScanResult() - " + result.getDevice() + " [" + result.getDevice().getName() + "]");
            if (listener != null) {
                ScanRecord record = result.getScanRecord();
                // Results without a scan record are logged but not passed on.
                if (record != null) {
                    listener.onLeScan(new LeScanResult(result.getDevice(), result.getRssi(), record.getBytes()));
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // With the report delay of 0 used below, results come through onScanResult, so batches
            // are only logged.
            super.onBatchScanResults(results);
            Log.i("LeScanner", "onBatchScanResults() - " + results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            switch (errorCode) {
                case SCAN_FAILED_ALREADY_STARTED:
                    Log.e("LeScanner", "SCAN_FAILED_ALREADY_STARTED");
                    break;
                case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    Log.e("LeScanner", "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED");
                    break;
                case SCAN_FAILED_FEATURE_UNSUPPORTED:
                    Log.e("LeScanner", "SCAN_FAILED_FEATURE_UNSUPPORTED");
                    break;
                case SCAN_FAILED_INTERNAL_ERROR:
                    Log.e("LeScanner", "SCAN_FAILED_INTERNAL_ERROR");
                    break;
                default:
                    Log.e("LeScanner", "onScanFailed() - unknown error: " + errorCode);
            }
            // scanning is left set here, so a later start is ignored until stopScan or the timeout
            // runs.
            if (listener != null) {
                listener.onScanFailed(errorCode);
            }
        }
    }

    private LeScanner() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanCallback = new LollipopScanCallback();
        }
    }

    private void scan(boolean enable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            scanPreLollipop(enable);
        } else {
            scanLollipop(enable);
        }
    }

    private void scanPreLollipop(boolean enable) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A start with Bluetooth off does nothing and calls no listener; the stop task is posted
        // first so every started scan has a timeout.
        if (enable && adapter.isEnabled() && !scanning) {
            scanning = true;
            handler.postDelayed(stopScanTask, 5000);
            adapter.startLeScan(leScanCallback);
            if (listener != null) {
                listener.onScanStart();
            }
        }
        if (!enable && scanning) {
            // Removing the pending task keeps it from cutting short a scan started within the next
            // five seconds.
            handler.removeCallbacks(stopScanTask);
            adapter.stopLeScan(leScanCallback);
            scanning = false;
            if (listener != null) {
                listener.onScanStop();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void scanLollipop(boolean enable) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (enable && adapter.isEnabled() && !scanning) {
            scanning = true;
            handler.postDelayed(stopScanTask, 5000);
            // No filters, balanced mode and a report delay of 0, so each advertisement is
            // delivered one at a time to onScanResult.
            adapter.getBluetoothLeScanner().startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).setReportDelay(0).build(), scanCallback);
            if (listener != null) {
                listener.onScanStart();
            }
        }
        if (!enable && scanning) {
            handler.removeCallbacks(stopScanTask);
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            // The scanner can be null when the adapter is off; the flag is still cleared and
            // onScanStop still fires.
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
            scanning = false;
            if (listener != null) {
                listener.onScanStop();
            }
        }
    }

    private static LeScanner getInstance() {
        if (instance == null) {
            instance = new LeScanner();
        }
        return instance;
    }

    public static void startScan(OnLeScanListener listener) {
        // The listener is set before the scan starts so onScanStart reaches it.
        getInstance().listener = listener;
        getInstance().scan(true);
    }

    /**
     * 调用扫描结束操作，在app退出、无需继续扫描、连接上设备时调用
     */
    public static void stopScan() {
        // Does nothing when no scan is running.
        getInstance().scan(false);
    }

    public static boolean isLocationEnabled(@NonNull Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts: a device with network location alone reports disabled.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Fine location only; hasLocationPermission accepts coarse location as well.
     */
    public static boolean hasFineLocationPermission(@NonNull Context context) {
        return PermissionChecker.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
    }

    public static boolean hasLocationPermission(@NonNull Context context) {
        boolean hasFineLocationPermission = PermissionChecker.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
        boolean hasCoarseLocationPermission = PermissionChecker.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
        return hasFineLocationPermission || hasCoarseLocationPermission;
    }

    public static void requestEnableBluetooth(@NonNull Activity activity) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    public static void requestEnableLocation(@NonNull Activity activity) {
        Intent enableLocationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // No result comes back from the settings screen, so isLocationEnabled has to be checked
        // again on return.
        activity.startActivity(enableLocationIntent);
    }

    public static void startAppDetailsActivity(@NonNull Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI points the settings screen at this app, where denied permissions can be
        // granted by hand.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /**
     * Bluetooth scan and connect from Android 12 on, location before.
     */
    private static boolean hasScanPermission(@NonNull Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PermissionChecker.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PermissionChecker.PERMISSION_GRANTED
                    && PermissionChecker.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PermissionChecker.PERMISSION_GRANTED;
        }
        return hasLocationPermission(context);
    }

    /**
     * Checks, in order, the scan permissions (asking for them, after a rationale where the system
     * advises one), the location service and Bluetooth, and calls the callback with the first
     * that is missing, or onReady. The permission result is to be handed to
     * {@link #onRequestPermissionsResult}.
     */
    public static void requestScan(@NonNull final Activity activity, final int requestCode, @NonNull ScanRequestCallback callback) {
        // Stored before any check so onRequestPermissionsResult can resume this request; a later
        // requestScan replaces both.
        getInstance().requestCallback = callback;
        getInstance().requestCode = requestCode;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!hasScanPermission(activity)) {
            // The permissions asked for match what hasScanPermission checks, chosen by the same
            // SDK test.
            final String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                    : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            ScanPermissionRequest request = new ScanPermissionRequest() {
                @Override
                public void proceed() {
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                }
            };
            // A rationale is offered if any permission needs one; the callback then decides
            // whether to call proceed, which opens the system dialog.
            boolean rationale = false;
            for (String permission : permissions) {
                rationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
            if (rationale) {
                callback.shouldShowPermissionRationale(request);
            } else {
                request.proceed();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isLocationEnabled(activity)) {
            callback.onLocationServiceDisabled();
        } else if (adapter == null || !adapter.isEnabled()) {
            callback.onBluetoothDisabled();
        } else {
            callback.onReady();
        }
    }

    /**
     * With the permissions now granted, requestScan's checks go on; else onPermissionDenied. A
     * result for another request code is ignored.
     */
    public static void onRequestPermissionsResult(@NonNull Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        ScanRequestCallback callback = getInstance().requestCallback;
        // With no stored request, or a result for a different code, nothing is called.
        if (callback == null || requestCode != getInstance().requestCode) {
            return;
        }
        if (hasScanPermission(activity)) {
            // This call stores the callback and code again, so a further permission result still
            // reaches the same callback.
            requestScan(activity, requestCode, callback);
        } else {
            callback.onPermissionDenied();
        }
    }
}
