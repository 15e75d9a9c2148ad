package com.norvevik.leui

import android.Manifest
import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixreno.ble.BleService
import com.ixreno.ble.scan.LeScanResult
import com.ixreno.ble.scan.LeScanner
import com.ixreno.ble.scan.OnLeScanListener
import com.norvevik.leui.adapter.DeviceAdapter
import com.norvevik.leui.entity.LEDevice
import com.norvevik.leui.listeners.OnDeviceClickListener
import kotlinx.android.synthetic.main.activity_le_scan.*
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

@RuntimePermissions
class ScanActivity : AppCompatActivity(), OnLeScanListener, OnDeviceClickListener {
    private lateinit var mDeviceAdapter: DeviceAdapter
    private val mConn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        }

        override fun onServiceDisconnected(name: ComponentName?) {
        }
    }

    override fun onLeScan(scanResult: LeScanResult) {
        if (onFilterDevice(scanResult))
            // The adapter is only touched on the UI thread, whichever thread delivers the scan
            // result.
            runOnUiThread { mDeviceAdapter.addDevice(LEDevice(scanResult)) }
    }

    override fun onScanStart() {
        // do nothing
    }

    override fun onScanStop() {
        // Ends the pull-to-refresh spinner whether the scan stopped normally or early.
        runOnUiThread { refreshLayout?.isRefreshing = false }
    }

    override fun onScanFailed(error: Int) {
        Log.e(TAG, "onScanFailed() - error=$error")
    }

    /**
     * Every result is accepted; returning false here keeps a device out of the list.
     */
    override fun onFilterDevice(scanResult: LeScanResult): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_le_scan)

        refreshLayout.setOnRefreshListener {
            // Old results are dropped before rescanning, so the list shows only devices from the
            // new scan.
            mDeviceAdapter.clear()
            scanDeviceWithPermissionCheck()
        }

        mDeviceAdapter = DeviceAdapter(this, this)
        deviceListView.layoutManager = LinearLayoutManager(this)
        deviceListView.adapter = mDeviceAdapter

        // just bind the service, not need to start it manually.
        bindService(Intent(this, BleService::class.java), mConn, BIND_AUTO_CREATE)
    }

    override fun onDeviceClick(device: LEDevice) {}

    fun startDeviceActivity(device: LEDevice, cl: Class<*>) {
        val intent = Intent(this, cl)
        intent.putExtra("EXTRA_NAME", device.getLabelName(this))
        intent.putExtra("EXTRA_ADDRESS", device.address)
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.scan, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            item.itemId == android.R.id.home -> {
                onBackPressed()
                return true
            }
            item.itemId == R.id.menu_sort -> {
                // Sorting an empty list is skipped; after sorting the list returns to the top.
                if (mDeviceAdapter.itemCount > 0) {
                    mDeviceAdapter.sort()
                    deviceListView.scrollToPosition(0)
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    @SuppressLint("NoDelegateOnResumeDetector")
    override fun onResume() {
        super.onResume()
        // Scanning restarts on every resume, including the return from location settings or the
        // app details screen, so no result callback is needed for those screens.
        scanDeviceWithPermissionCheck()
    }

    override fun onDestroy() {
        super.onDestroy()
        unbindService(mConn)
    }

    @NeedsPermission(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    )
    fun scanDevice() {
        // On API 23 and above, scanning needs the location service on as well as the permission.
        // Without it the scan is not started; onResume retries it when the user comes back from
        // the settings screen.
        if (Build.VERSION.SDK_INT >= 23 && !LeScanner.isLocationEnabled(this)) {
            AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.scan_tips_location_service_disabled)
                .setPositiveButton(R.string.to_enable) { _, _ -> LeScanner.requestEnableLocation(this) }
                .setNegativeButton(R.string.cancel) { _, _ -> }.show()
            return
        }
        LeScanner.startScan(this)
    }

    @OnShowRationale(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    )
    /**
     * Cancel makes the dispatcher call onLocationDenied; proceed asks for the permissions again.
     */
    fun showRationaleForLocation(request: PermissionRequest) {
        Log.e(TAG, "showRationaleForLocation()")
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setMessage(R.string.scan_tips_no_location_permission)
            .setPositiveButton(R.string.proceed) { _, _ -> request.proceed() }
            .setNegativeButton(R.string.cancel) { _, _ -> request.cancel() }.show()
    }

    @OnPermissionDenied(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    )
    fun onLocationDenied() {
        Log.e(TAG, "onLocationDenied()")
    }

    @OnNeverAskAgain(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    )
    /**
     * The system will no longer prompt, so the permission can only be granted from the app details
     * screen.
     */
    fun onLocationNeverAskAgain() {
        Log.e(TAG, "onLocationNeverAskAgain()")
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setMessage(R.string.scan_tips_no_location_permission)
            .setPositiveButton(R.string.to_enable) { _, _ ->
                LeScanner.startAppDetailsActivity(this)
            }
            .setNegativeButton(R.string.cancel) { _, _ -> }.show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // NOTE: delegate the permission handling to generated function
        ScanActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults)
    }

    companion object {
        private const val TAG = "ScanActivity"
    }
}
