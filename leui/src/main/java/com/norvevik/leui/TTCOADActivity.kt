/*
 * Runs a firmware update on one connected device. onCreate reads the OAD type and address from the
 * intent, builds the proxy, restores the saved image path and reset command, and registers the BLE
 * callback, so every button handler can use mOADProxy and mAddress. The start button calls
 * prepare, and the listener's onPrepared starts programming at once. Progress, finish and
 * interruption come back through the listener and are posted to the view model. The BLE callback
 * tracks the connection and whether the reset service exists, and onDestroy releases the proxy and
 * removes the callback.
 */
package com.norvevik.leui

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.WindowManager
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager

import com.ixreno.api.DataUtil
import com.ixreno.ble.BleCallBack
import com.ixreno.ble.oad.OADListener
import com.ixreno.ble.oad.OADManager
import com.ixreno.ble.oad.OADProxy
import com.ixreno.ble.oad.OADStatus
import com.ixreno.ble.oad.OADType
import com.ixreno.ble.util.GattUtil
import com.ixreno.gatt.GattAttributes
import com.norvevik.leui.databinding.ActivityTtcOadBinding
import com.norvevik.leui.entity.LEDevice

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.launch

private const val TAG = "TTCOADActivity"
/**
 * Preference keys that keep the last picked image path and reset command across launches of this
 * screen.
 */
private const val KEY_FILE_PATH = "com.norvevik.leui.KEY_OAD_FILE_PATH"
private const val KEY_RESET_CMD = "com.norvevik.leui.KEY_RESET_CMD"
/**
 * Carries a Serializable OADType; startMe sets it and onCreate casts it back.
 */
const val EXTRA_OAD_TYPE = "com.norvevik.leui.EXTRA_OAD_TYPE"

/**
 * BLE OAD (firmware update) screen for a connected device.
 */
class TTCOADActivity : AppCompatActivity() {

    private var binding: ActivityTtcOadBinding? = null

    /**
     * Both are set in onCreate, and every later use relies on that having run.
     */
    private lateinit var mOADProxy: OADProxy
    private lateinit var mAddress: String

    private val viewModel: TTCOADViewModel by viewModels()

    /**
     * Null when nothing was saved under the key yet.
     */
    private fun getSavedString(key: String) = PreferenceManager.getDefaultSharedPreferences(this).getString(key, null)

    private fun saveString(key: String, path: String?) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(key, path).apply()
    }

    // ble callback
    private val mBleCallBack = object : BleCallBack() {

        // The device counts as connected only once its services are discovered, because the reset
        // service check needs them; postValue is used because these events arrive on the Bluetooth
        // thread.
        override fun onServicesDiscovered(mac: String) {
            addLog("Connected", Log.ERROR)
            viewModel.isConnected.postValue(true)
            viewModel.isContainsResetService.postValue(isContainsResetService(mac))
        }

        override fun onDisconnected(mac: String) {
            viewModel.isConnected.postValue(false)
            addLog("Disconnected", Log.ERROR)
        }

        // Only writes to the reset characteristic are logged, at INFO on GATT_SUCCESS and at ERROR
        // otherwise; a null characteristic gives the text "null", which matches nothing.
        override fun onCharacteristicWrite(mac: String?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            val cUUID = characteristic?.uuid.toString()
            val value = characteristic?.value
            if (GattAttributes.TI_Reset.toString() == cUUID) {
                addLog("Write reset command: ${DataUtil.byteArrayToHex(value)}", if (BluetoothGatt.GATT_SUCCESS == status) Log.INFO else Log.ERROR)
            }
        }

        override fun onMtuChanged(mac: String?, mtu: Int, status: Int) {
            addLog("mtu=$mtu, status=$status")
        }

        override fun onConnectionUpdated(mac: String?, interval: Int, latency: Int, timeout: Int, status: Int) {
            addLog("interval=$interval, latency=$latency, timeout=$timeout, status=$status")
        }

    }

    /**
     * False when the service has no gatt for the address or the gatt lacks the reset service.
     */
    private fun isContainsResetService(mac: String): Boolean {
        val gatt = LeProxy.instance.service?.getBluetoothGatt(mac)
        return gatt?.getService(GattAttributes.TI_Reset_Service) != null
    }

    @SuppressLint("MissingPermission")
    private fun writeResetCmd(cmd: String?) {
        // The command is saved before parsing, so text that is not hex is remembered as typed.
        saveString(KEY_RESET_CMD, cmd)
        // hex command, or the raw text bytes if it isn't valid hex
        val data = try {
            // Spaces are stripped, so " 0a 1B " gives {0x0A, 0x1B}, while "reset" has an odd
            // length, throws, and is sent as its raw bytes; a null command makes both branches
            // yield null.
            DataUtil.hexToByteArray(cmd?.trim()?.replace(" ", ""))
        } catch (ex: Exception) {
            cmd?.toByteArray()
        }
        // With no gatt or no reset characteristic nothing is written and nothing is logged.
        LeProxy.instance.service?.getBluetoothGatt(mAddress)?.apply {
            val ch = GattUtil.getGattCharacteristic(this, GattAttributes.TI_Reset_Service,
                    GattAttributes.TI_Reset)
            ch?.let {
                it.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                it.value = data
                writeCharacteristic(it)
            }
        }
    }

    /**
     * Registered in onCreate, before the picker button can launch it.
     */
    private lateinit var activityResultLauncher: ActivityResultLauncher<Array<String>>

    // proxy listener
    private val mOADListener = object : OADListener {

        override fun onPrepared(mac: String) {
            // Programming starts with no further user step, and isProgramming is read right after
            // so the button reflects whether the proxy actually entered programming.
            mOADProxy.startProgramming(30)
            viewModel.isProgramming.postValue(mOADProxy.isProgramming)
        }

        override fun onInterrupted(mac: String, iBytes: Int, nBytes: Int, milliseconds: Long) {
            addLog("Interrupted", Log.ERROR)
            viewModel.isProgramming.postValue(false)
        }

        override fun onProgressChanged(mac: String, iBytes: Int, nBytes: Int, milliseconds: Long) {
            updateProgress(iBytes, nBytes, milliseconds)
        }

        override fun onBlockWrite(value: ByteArray) {
            addLog("TX " + DataUtil.byteArrayToHex(value))
        }

        override fun onFinished(mac: String, nBytes: Int, milliseconds: Long) {
            updateProgress(nBytes, nBytes, milliseconds)
            viewModel.isProgramming.postValue(false)
        }

        // SUCCESS is logged at INFO and any other status at DEBUG.
        override fun onStatusChange(mac: String, status: Int) {
            addLog(OADStatus.getMessage(status), if (status == OADStatus.SUCCESS) Log.INFO else Log.DEBUG)
        }

    }

    /**
     * The picked path is only sent when the view model finds the file; flag false means neither an
     * asset image nor a forced reset.
     */
    private fun startOAD() {
        if (viewModel.isFileExists()) {
            mOADProxy.prepare(mAddress, viewModel.filepath.value, false)
        } else {
            Toast.makeText(this, R.string.oad_please_select_file, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Appending goes through viewModelScope so logs from Bluetooth-thread callbacks reach the view
     * on the main thread; after onDestroy clears binding nothing is logged.
     */
    private fun addLog(msg: String, type: Int = Log.DEBUG) {
        binding?.logView?.apply {
            viewModel.viewModelScope.launch {
                append(type, msg)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 不允许锁屏
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // toolbar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // set binding
        binding = DataBindingUtil.setContentView(this, R.layout.activity_ttc_oad)
        binding?.vm = viewModel
        binding?.lifecycleOwner = this
        // button
        binding?.btnStart?.setOnClickListener {
            // The click arrives on the main thread, so the value is set directly rather than
            // posted.
            if (viewModel.isProgramming.value == true) {
                mOADProxy.stopProgramming()
                viewModel.isProgramming.value = false
            } else {
                startOAD()
            }
        }
        binding?.ivSelectFile?.setOnClickListener {
            val mimeTypes = arrayOf("application/octet-stream")
            activityResultLauncher.launch(mimeTypes)
        }
        binding?.btnReset?.setOnClickListener {
            val cmd = viewModel.resetCmd.value
            writeResetCmd(cmd)
        }
        binding?.edtResetCMD?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        // OADProxy
        // Both extras are required, and a missing one throws here. startMe always sets both.
        val type = intent.getSerializableExtra(EXTRA_OAD_TYPE) as OADType
        // The proxy gets the shared service and this screen's listener; onDestroy releases it.
        mOADProxy = OADManager.getOADProxy(LeProxy.instance.service, mOADListener, type)
        mAddress = intent.getStringExtra(LEDevice.EXTRA_ADDRESS)!!
        supportActionBar?.title = type.toString()
        // vm
        viewModel.resetCmd.value = getSavedString(KEY_RESET_CMD)
        viewModel.updateFilePath(getSavedString(KEY_FILE_PATH))
        // Seeded from the current state so the screen is right before any callback arrives.
        viewModel.isConnected.value = LeProxy.instance.isConnected(mAddress)
        viewModel.isContainsResetService.value = isContainsResetService(mAddress)
        // ble callback
        LeProxy.instance.addCallback(mBleCallBack)
        // copy the picked file into the app's external files dir
        activityResultLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            uri?.let {
                // A picked document is copied into the app's external files dir under its display
                // name, and that copy's path is saved and used for the update.
                contentResolver.openInputStream(uri)?.use { inputStream ->
                    getFileName(this, uri)?.let {
                        val baseDir = getExternalFilesDir(null)!!
                        val saveFile = File(baseDir, it)
                        // A display name such as "../x.bin" resolves outside baseDir and is
                        // skipped without copying or saving.
                        if (!saveFile.canonicalPath.startsWith(baseDir.canonicalPath + File.separator)) {
                            return@let
                        }
                        val savePath = saveFile.absolutePath
                        // save file
                        FileOutputStream(savePath).use { outputStream ->
                            inputStream.copyTo(outputStream)
                        }
                        viewModel.updateFilePath(savePath)
                        saveString(KEY_FILE_PATH, savePath)
                    }
                }
            }
        }
    }

    /**
     * Null when the provider returns no cursor, no row or no display name column.
     */
    private fun getFileName(context: Context, uri: Uri): String? {
        var filename: String? = null
        context.contentResolver.query(uri, null, null, null, null)?.apply {
            if (moveToFirst()) {
                val columnIndex = getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (columnIndex > -1) {
                    filename = getString(columnIndex)
                    Log.i(TAG, "文件名称 $filename")
                }
            }
            close()
        }
        return filename
    }

    private fun updateProgress(iBytes: Int, nBytes: Int, milliseconds: Long) {
        // For example 512 of 2048 bytes gives 25.
        val p: Int = (iBytes * 100.0 / nBytes).toInt()
        viewModel.progress.postValue(p)
        viewModel.updateTime(milliseconds)
    }

    override fun onDestroy() {
        super.onDestroy()
        // close 常亮
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        binding = null
        // The proxy stops receiving service callbacks, and the BLE callback is removed next, so no
        // event reaches this screen after it is gone.
        mOADProxy.release()
        // 移除 ble callback
        LeProxy.instance.removeCallback(mBleCallBack)
    }

    companion object {
        /**
         * Sets both extras that onCreate requires.
         */
        fun startMe(activity: Activity, mac: String, type: OADType) {
            val intent = Intent(activity, TTCOADActivity::class.java)
            intent.putExtra(EXTRA_OAD_TYPE, type)
            intent.putExtra(LEDevice.EXTRA_ADDRESS, mac)
            activity.startActivity(intent)
        }
    }

}
