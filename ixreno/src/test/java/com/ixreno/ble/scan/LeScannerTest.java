/*
 * Robolectric tests for LeScanner's scan and its checks before a scan. The listener and the
 * callback below record each call they get as a string in the shared events list, and each test
 * drives LeScanner and then compares the order of that list. setUp turns the default Bluetooth
 * adapter on and builds a fresh activity before each test. tearDown stops any scan, so one test's
 * scan cannot run on into the next. Permissions are granted per test through grant.
 */
package com.ixreno.ble.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.Host;
import stubs.ble.BlePeripheral;

@RunWith(RobolectricTestRunner.class)
public class LeScannerTest {
    /**
     * These are requested together and in this order, and the permission test compares the
     * requested array against them element by element.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
    /**
     * JUnit creates a new instance for each test, so every test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    private final OnLeScanListener listener = new OnLeScanListener() {
        public void onScanStart() {
            events.add("start");
        }

        public void onLeScan(LeScanResult result) {
            events.add("scan " + result.getDevice().getAddress() + " " + result.getLeScanRecord().getLocalName()
                    + " " + result.getRssi() + " " + result.getLeScanRecord().getServiceUuids());
        }

        // Nothing is recorded here, so a scan failure shows up only as an expected event that
        // never appears.
        public void onScanFailed(int errorCode) {
        }

        public void onScanStop() {
            events.add("stop");
        }
    };

    private final ScanRequestCallback callback = new ScanRequestCallback() {
        public void onReady() {
            events.add("ready");
        }

        public void shouldShowPermissionRationale(ScanPermissionRequest request) {
            events.add("rationale");
            // The callback proceeds at once, so a rationale still leads to a permission request
            // without any user step.
            request.proceed();
        }

        public void onPermissionDenied() {
            events.add("denied");
        }

        public void onLocationServiceDisabled() {
            events.add("location off");
        }

        public void onBluetoothDisabled() {
            events.add("bluetooth off");
        }
    };

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        LeScanner.stopScan();
    }

    private void grant() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    @Test
    public void advertisingDeviceReachesListenerAndScanStopsAfterFiveSeconds() {
        grant();
        new BlePeripheral("00:11:22:33:44:55", "Thermo", -61).powerOn();
        LeScanner.startScan(listener);
        // The loop runs until stop is recorded or 6000 ms pass, which leaves one second beyond the
        // five-second scan the test expects.
        Host.runUntil(() -> events.contains("stop"), 6000);
        assertEquals("start", events.get(0));
        // The expected text is built the same way as in onLeScan: address, local name, RSSI of
        // -61, then the service UUID list in brackets.
        assertEquals("scan 00:11:22:33:44:55 Thermo -61 [" + BlePeripheral.DATA_SERVICE + "]", events.get(1));
        assertEquals("stop", events.get(events.size() - 1));
    }

    @Test
    public void requestScanAsksForMissingPermissionThenGoesOnWhenGranted() {
        LeScanner.requestScan(activity, 7, callback);
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The first reply denies both permissions (-1) and yields denied. The reply with code 8
        // adds no event because it does not match request code 7. The last reply grants both (0)
        // and yields ready.
        LeScanner.onRequestPermissionsResult(activity, 7, PERMISSIONS, new int[]{-1, -1});
        grant();
        LeScanner.onRequestPermissionsResult(activity, 8, PERMISSIONS, new int[]{0, 0});
        LeScanner.onRequestPermissionsResult(activity, 7, PERMISSIONS, new int[]{0, 0});
        assertEquals("[denied, ready]", events.toString());
    }

    @Test
    public void requestScanShowsRationaleBeforeAskingAgain() {
        // Only BLUETOOTH_SCAN is marked, and that is enough for rationale to be reported before
        // any request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN, true);
        LeScanner.requestScan(activity, 7, callback);
        assertEquals("[rationale]", events.toString());
        // This request comes from the callback's proceed call.
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void requestScanReportsLocationOffThenBluetoothOffThenReady() {
        grant();
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LeScanner.requestScan(activity, 7, callback);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        LeScanner.requestScan(activity, 7, callback);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LeScanner.requestScan(activity, 7, callback);
        // Each call reports a single event, and only the third call, with location and Bluetooth
        // both on, reaches onReady.
        assertEquals("[location off, bluetooth off, ready]", events.toString());
        // No permission dialog opens because grant ran before the first call.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
