/*
 * Runs a Bluetooth LE scan screen. On creation it binds BleService, registers a receiver for
 * adapter state changes and starts a scan through LeScanner.requestScan. That request's callback
 * either starts scanning or shows prompts for a missing permission, location service or Bluetooth.
 * Scan results go through onFilterDevice into DeviceAdapter on the UI thread, and pull-to-refresh
 * clears the list and scans again. The receiver rescans once Bluetooth turns on, and onDestroy
 * unbinds and unregisters what onCreate set up.
 */
package com.norvevik.leui

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixreno.ble.BleService
import com.ixreno.ble.scan.LeScanResult
import com.ixreno.ble.scan.LeScanner
import com.ixreno.ble.scan.OnLeScanListener
import com.ixreno.ble.scan.ScanPermissionRequest
import com.ixreno.ble.scan.ScanRequestCallback
import com.norvevik.leui.adapter.DeviceAdapter
import com.norvevik.leui.databinding.ActivityLeScanBinding
import com.norvevik.leui.entity.LEDevice
import com.norvevik.leui.listeners.OnDeviceClickListener

/**
 * Open so a subclass can override filtering, click handling and startDeviceActivity.
 */
open class ScanActivity : AppCompatActivity(), OnLeScanListener, OnDeviceClickListener {

    /**
     * Assigned in onCreate before the first scanDevice call, because scan callbacks and the sort
     * menu both read it.
     */
    private lateinit var mDeviceAdapter: DeviceAdapter
    /**
     * Nullable and cleared in onDestroy, so the safe calls in late callbacks do nothing once the
     * view is gone.
     */
    private var binding: ActivityLeScanBinding? = null

    companion object {
        private const val TAG = "ScanActivity"
        /**
         * Tags the permission request made by requestScan; the same code comes back through
         * onRequestPermissionsResult.
         */
        private const val REQ_BLUETOOTH_SCAN = 12
    }

    /**
     * onFilterDevice 是 [OnLeScanListener] 接口的方法，用于过滤蓝牙设备。将返回 true 的设备添加到 [mDeviceAdapter] 中通过 [RecyclerView] 展示出来。
     */
    override fun onFilterDevice(scanResult: LeScanResult): Boolean = true

    /**
     * 扫描开始回调
     */
    override fun onScanStart() {}

    /**
     * 扫描到蓝牙设备回调
     *
     * @param scanResult 结果参数
     */
    override fun onLeScan(scanResult: LeScanResult) {
        // The default filter returns true, so every result is listed unless a subclass narrows it.
        if (onFilterDevice(scanResult)) {
            // The adapter is only changed on the UI thread; runOnUiThread runs the block at once
            // if already there and posts it otherwise.
            runOnUiThread { mDeviceAdapter.addDevice(LEDevice(scanResult)) }
        }
    }

    /**
     * 扫描停止回调
     */
    override fun onScanStop() {
        // Ends the spinner shown by a pull-to-refresh.
        runOnUiThread { binding?.refreshLayout?.isRefreshing = false }
    }

    /**
     * 扫描失败回调
     *
     * @param error 失败原因
     */
    override fun onScanFailed(error: Int) {
        Log.e(TAG, "onScanFailed() - error=$error")
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // OnDeviceClickListener 接口的实现
    /////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 当点击列表项目时被调用
     *
     * @param device 被点击的设备
     */
    override fun onDeviceClick(device: LEDevice) {

    }

    private val mConn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Hands the bound binder to the LeProxy instance; a null binder is ignored.
            service?.let { LeProxy.instance.setService(it) }
        }

        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    private val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED == intent.action) {
                // Defaults to STATE_OFF, so an intent without the extra never starts a scan.
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)
                // 蓝牙已开启
                if (state == BluetoothAdapter.STATE_ON) {
                    // Finishes the onBluetoothDisabled path: once the user enables Bluetooth,
                    // scanning resumes without another pull.
                    scanDevice()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_le_scan)
        val binding = DataBindingUtil.setContentView<ActivityLeScanBinding>(this, R.layout.activity_le_scan)

        binding.refreshLayout.setOnRefreshListener {
            // Clears the list first so it shows only devices from the new scan.
            mDeviceAdapter.clear()
            // 重新扫描
            scanDevice()
        }
        // 设备列表项目
        mDeviceAdapter = DeviceAdapter(this, this)
        // 初始化 RecyclerView
        binding.deviceListView.layoutManager = LinearLayoutManager(this)
        binding.deviceListView.adapter = mDeviceAdapter

        // The local binding is kept in the field for use by callbacks, the menu and onDestroy.
        this.binding = binding

        // 注册广播监听蓝牙状态
        registerReceiver(mReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))

        // BIND_AUTO_CREATE starts the service if needed; the connection arrives later, and the
        // scan below does not wait for it.
        bindService(Intent(this, BleService::class.java), mConn, Context.BIND_AUTO_CREATE)

        // 进入页面就开始扫描设备
        scanDevice()
    }

    /**
     * 进行扫描，扫描前的检测并请求相应权限
     */
    private fun scanDevice() {
        val context = this
        // Each override below handles one outcome that LeScanner reports for this request.
        LeScanner.requestScan(context, REQ_BLUETOOTH_SCAN, object : ScanRequestCallback {
            override fun onReady() {
                // 权限都已准备就绪后，开始扫描
                LeScanner.startScan(context)
            }

            // If request is null, Proceed only closes the dialog.
            override fun shouldShowPermissionRationale(request: ScanPermissionRequest?) {
                // 显示权限说明，点击继续后通过 ScanPermissionRequest.proceed() 继续请求
                showPermissionRationale { _, _ -> request?.proceed() }
            }

            // Proceed opens the app details screen, where the user can grant the permission by
            // hand.
            override fun onPermissionDenied() {
                // 权限申请被拒绝后，可引导用户到应用详情界面开启权限
                showPermissionRationale { _, _ ->
                    LeScanner.startAppDetailsActivity(context)
                }
            }

            // Cancel starts nothing; a later pull-to-refresh checks again.
            override fun onLocationServiceDisabled() {
                // 位置服务未开启
                AlertDialog.Builder(context).setCancelable(false)
                    .setMessage(R.string.scan_tips_location_service_disabled)
                    .setPositiveButton(R.string.to_enable) { _, _ -> LeScanner.requestEnableLocation(context) }
                    .setNegativeButton(R.string.cancel) { _, _ -> }.show()
            }

            override fun onBluetoothDisabled() {
                // 蓝牙未开启时，等待广播通知蓝牙状态后回调 onReady 方法，代码中有请求系统开启蓝牙对应广播接收器
                LeScanner.requestEnableBluetooth(context)
            }
        })
    }

    /**
     * 跳转到设备详情
     *
     * @param device 设备
     * @param cl 跳转目标类
     */
    open fun startDeviceActivity(device: LEDevice, cl: Class<*>) {
        // The target activity receives the label name and address under the LEDevice extra keys.
        val intent = Intent(this, cl)
        intent.putExtra(LEDevice.EXTRA_NAME, device.getLabelName(this))
        intent.putExtra(LEDevice.EXTRA_ADDRESS, device.address)
        startActivity(intent)
    }

    /**
     * 创建选项菜单
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.scan, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * 选项菜单被选择时
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the action bar's up button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        } else if (item.itemId == R.id.menu_sort) {
            // Sorts only a non-empty list, then scrolls to the top so the first sorted entry is
            // visible.
            if (mDeviceAdapter.itemCount > 0) {
                mDeviceAdapter.sort()
                binding?.deviceListView?.scrollToPosition(0)
            }
            return true
        } else if (item.itemId == R.id.menu_settings) {
            LeScanner.startAppDetailsActivity(this)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()

        // These calls undo the bindService and registerReceiver calls in onCreate;
        // unregisterReceiver throws if the receiver is not registered.
        unbindService(mConn)

        // 取消注册蓝牙状态的广播监听
        unregisterReceiver(mReceiver)
        binding = null
    }

    /**
     * 显示权限说明
     *
     * @param listener 点击权限后继续使用（重新请求权限）后的监听器
     */
    fun showPermissionRationale(listener: DialogInterface.OnClickListener) {
        Log.e(TAG, "showPermissionRationale()")
        // Android 12 (S) and later use the BLUETOOTH_SCAN permission for scanning, while earlier
        // versions need location permission, so the message follows the API level.
        val msg = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            R.string.no_bluetooth_scan_permission
        } else {
            R.string.scan_tips_no_location_permission
        }
        // The dialog can't be cancelled; the negative button passes a null listener, so it only
        // dismisses.
        AlertDialog.Builder(this).setCancelable(false).setMessage(msg)
            .setPositiveButton(R.string.proceed, listener).setNegativeButton(R.string.cancel, null).show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Forwards the result so LeScanner can handle the answer to its REQ_BLUETOOTH_SCAN
        // request.
        LeScanner.onRequestPermissionsResult(this, requestCode, permissions, grantResults)

    }
}
