/*
 * Checks the scan screen the app launches into: listing, sorting, refreshing, the settings and
 * long-press actions, and the dialogs for a missing permission, disabled location and disabled
 * Bluetooth. The two peripherals differ in name and RSSI: Far is named and weak at -85, while near
 * has no name and is strong at -55. The scan helper powers devices on, launches the app, and lets
 * 5200 ms pass before the list is read. rows renders each visible row as name, address, RSSI text
 * and service count joined by spaces, so a whole list is checked as one string.
 */
package com.norvevik.leui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixreno.api.DataUtil;
import com.ixreno.ble.scan.LeScanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubs.Host;
import stubs.ble.BlePeripheral;
import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    /**
     * Both Bluetooth permissions are denied together in the permission test.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
    private final BlePeripheral far = new BlePeripheral("00:00:00:00:00:0F", "Far", -85);
    /**
     * A null name is shown as unknown device in the rows.
     */
    private final BlePeripheral near = new BlePeripheral("00:00:00:00:00:01", null, -55);

    @Before
    public void setUp() throws Exception {
        AppHost.prepareHost();
        AppHost.bindableService();
    }

    @After
    public void tearDown() {
        LeScanner.stopScan();
    }

    private static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.deviceListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.device_name)).getText() + " " + ((TextView) row.findViewById(R.id.device_address)).getText()
                    + " " + ((TextView) row.findViewById(R.id.device_rssi_txt)).getText() + " " + ((TextView) row.findViewById(R.id.service_count)).getText());
        }
        return rows;
    }

    private static Activity scan(BlePeripheral... devices) throws Exception {
        for (BlePeripheral device : devices) {
            device.powerOn();
        }
        Activity activity = AppHost.launch();
        // The condition never holds, so runUntil simply advances the full 5200 ms; the first test
        // then expects the refresh spinner to have stopped.
        Host.runUntil(() -> false, 5200);
        return activity;
    }

    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the button click posted before the test inspects
        // its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void appStartsOnScanScreenListingEachAdvertisingDeviceOnce() throws Exception {
        Activity activity = scan(far, near);
        assertTrue(activity instanceof MainActivity);
        assertEquals("LE UI", activity.getTitle().toString());
        // Unsorted, Far is listed before near, and each peripheral reports one service.
        assertEquals("[Far 00:00:00:00:00:0F -85 1 service, unknown device 00:00:00:00:00:01 -55 1 service]", rows(activity).toString());
        ImageView icon = ((RecyclerView) activity.findViewById(R.id.deviceListView)).getChildAt(0).findViewById(R.id.device_rssi_img);
        // The -85 row uses the rssi_2 icon, checked through the resource id the drawable was
        // created from.
        assertEquals(R.mipmap.rssi_2, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.refreshLayout)).isRefreshing());
    }

    @Test
    public void sortOrdersByRssiAndPullToRefreshRescans() throws Exception {
        Activity activity = scan(far, near);
        shadowOf(activity).clickMenuItem(R.id.menu_sort);
        Host.runUntil(() -> false, 100);
        // Sorting puts the stronger -55 row first.
        assertEquals("[unknown device 00:00:00:00:00:01 -55 1 service, Far 00:00:00:00:00:0F -85 1 service]", rows(activity).toString());

        far.powerOff();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refreshLayout);
        // SwipeRefreshLayout has no public way to fire its listener, so the test reads the private
        // mListener field and calls onRefresh as a pull would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        Host.runUntil(() -> false, 5200);
        // The rescan rebuilds the list, so the powered-off Far row is gone and only near remains.
        assertEquals("[unknown device 00:00:00:00:00:01 -55 1 service]", rows(activity).toString());
    }

    @Test
    public void settingsOpensAppDetailsAndLongPressShowsAdvertisingBytes() throws Exception {
        Activity activity = scan(far);
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The settings item opens this app's details page through a package: URI.
        assertEquals("package:com.norvevik.leui", details.getDataString());

        ((RecyclerView) activity.findViewById(R.id.deviceListView)).getChildAt(0).findViewById(R.id.itemLayout).performLongClick();
        // The long-press dialog starts with the address, a blank line, and the hex of the
        // advertising data in brackets.
        assertTrue(dialogMessage().startsWith("Address: 00:00:00:00:00:0F\n\n[" + DataUtil.byteArrayToHex(far.advertisingData()) + "]"));
    }

    @Test
    public void missingPermissionShowsRationaleThenDenialLeadsToAppDetails() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        // With the rationale flag set for BLUETOOTH_SCAN, launching shows the rationale dialog
        // before any request is made.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN, true);
        Activity activity = AppHost.launch();
        String rationale = activity.getString(R.string.no_bluetooth_scan_permission);
        assertEquals(rationale, dialogMessage());
        clickPositive();
        // The positive button requests the permissions with request code 12.
        assertEquals(12, shadowOf(activity).getLastRequestedPermission().requestCode);

        // -1 is PackageManager.PERMISSION_DENIED for both permissions; the denial shows the
        // rationale again, and its positive button now opens app details instead of asking again.
        activity.onRequestPermissionsResult(12, PERMISSIONS, new int[]{-1, -1});
        assertEquals(rationale, dialogMessage());
        clickPositive();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void locationOffShowsItsDialog() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the screen shows the location dialog, whose button opens location
        // settings.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Activity activity = AppHost.launch();
        assertEquals(activity.getString(R.string.scan_tips_location_service_disabled), dialogMessage());
        clickPositive();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void bluetoothOffIsRequestedAndStateOnRescans() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity activity = scan(far);
        // The enable request is started for a result, and nothing is listed while Bluetooth is
        // off.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertTrue(rows(activity).isEmpty());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The STATE_ON broadcast triggers the rescan, and Far appears within 1000 ms.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Host.runUntil(() -> false, 1000);
        assertEquals("[Far 00:00:00:00:00:0F -85 1 service]", rows(activity).toString());
    }
}
