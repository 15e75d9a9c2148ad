/*
 * Shows scanned Bluetooth LE devices in a RecyclerView, one row per device address. Callers add
 * devices with addDevice, reorder them with sort and empty the list with clear, and each change
 * that alters the list redraws every row. Each bound row shows a signal icon and value, a name,
 * the address and a service count. A tap passes the device to the optional listener, and a long
 * press opens a dialog with the raw advertisement bytes.
 */
package com.norvevik.leui.adapter

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.ixreno.api.DataUtil
import com.ixreno.utils.DimensUtil
import com.norvevik.leui.R
import com.norvevik.leui.entity.LEDevice
import com.norvevik.leui.listeners.OnDeviceClickListener

class DeviceAdapter(
    private val activity: AppCompatActivity,
    private val listener: OnDeviceClickListener? = null
) : RecyclerView.Adapter<DeviceAdapter.MyHolder>() {
    /**
     * LEDevice equality is by address, so this list holds at most one entry per address and keeps
     * the first instance that was added.
     */
    private val mDeviceList = ArrayList<LEDevice>()

    fun addDevice(device: LEDevice) {
        // contains uses LEDevice.equals, so a later scan of an address already listed is dropped
        // and the old RSSI stays on screen.
        if (!mDeviceList.contains(device)) {
            mDeviceList.add(device)
            notifyDataSetChanged()
        }
    }

    fun sort() {
        if (mDeviceList.isNotEmpty()) {
            // Uses LEDevice.compareTo, so the strongest RSSI comes first.
            mDeviceList.sort()
            notifyDataSetChanged()
        }
    }

    fun clear() {
        if (mDeviceList.isNotEmpty()) {
            mDeviceList.clear()
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return mDeviceList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        // Inflating with a null parent drops the root layout params, so they are set by hand below
        // to full screen width and content height.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_device_list, null)
        val width = DimensUtil.getScreenWidth(parent.context)
        val height = ViewGroup.LayoutParams.WRAP_CONTENT
        view.layoutParams = ViewGroup.LayoutParams(width, height)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val leDevice = mDeviceList[position]
        // A record with no service UUIDs counts as 0.
        val serviceCount = leDevice.scanRecord.serviceUuids?.size ?: 0
        holder.ivRssi.setImageResource(getImageByRssi(leDevice.rssi))
        // DISAPPEARED_RSSI is shown as "--" rather than as -127.
        holder.tvRssi.text = if (leDevice.rssi == LEDevice.DISAPPEARED_RSSI) "--" else "${leDevice.rssi}"
        holder.tvDeviceName.text = leDevice.getLabelName(activity)
        holder.tvDeviceAddress.text = leDevice.address
        holder.tvDeviceType.text = getDeviceType(leDevice.type)
        holder.tvServiceCount.text = "$serviceCount service"

        // Holders are recycled, so both listeners are set again on each bind and capture the
        // device bound at that moment.
        holder.itemLayout.setOnClickListener {
            listener?.onDeviceClick(leDevice)
        }
        holder.itemLayout.setOnLongClickListener {
            showAdvDetails(leDevice)
            // Returning true consumes the long press, so the click listener does not also fire.
            true
        }
    }

    private fun showAdvDetails(device: LEDevice) {
        // The dialog shows the address, then the scan record bytes as hex in brackets, then the
        // device's toString, which is the scan record's text.
        val msg = "Address: ${device.address}\n" +
                "\n" +
                "[${DataUtil.byteArrayToHex(device.scanRecord.bytes)}]" +
                "\n\n" +
                "$device"

        AlertDialog.Builder(activity)
            .setMessage(msg)
            .setPositiveButton("Close", null)
            .show()
    }

    /**
     * Thresholds are checked from strongest down and the first match wins. For example, -65 fails
     * > -60 and passes > -70, giving rssi_4, and -100 gives rssi_1.
     */
    private fun getImageByRssi(rssi: Int): Int {
        return when {
            rssi > -60 -> R.mipmap.rssi_5
            rssi > -70 -> R.mipmap.rssi_4
            rssi > -80 -> R.mipmap.rssi_3
            rssi > -90 -> R.mipmap.rssi_2
            rssi > LEDevice.DISAPPEARED_RSSI -> R.mipmap.rssi_1
            else -> R.mipmap.rssi_0
        }
    }

    private fun getDeviceType(type: Int): String {
        return when {
            type == BluetoothDevice.DEVICE_TYPE_CLASSIC -> "Classic"
            type == BluetoothDevice.DEVICE_TYPE_LE -> "LE"
            // Any other value, including the unknown-type constant, becomes "Unknown Type".
            type == BluetoothDevice.DEVICE_TYPE_DUAL -> "Dual"
            else -> "Unknown Type"
        }
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        val itemLayout: LinearLayout = view.findViewById(R.id.itemLayout)
        val ivRssi: ImageView = view.findViewById(R.id.device_rssi_img)
        val tvRssi: TextView = view.findViewById(R.id.device_rssi_txt)
        val tvDeviceName: TextView = view.findViewById(R.id.device_name)
        val tvDeviceAddress: TextView = view.findViewById(R.id.device_address)
        val tvDeviceType: TextView = view.findViewById(R.id.device_type)
        val tvServiceCount: TextView = view.findViewById(R.id.service_count)
        val checkBox: CheckBox = view.findViewById(R.id.check_state)

        init {
            // Every row hides the type label, even though onBindViewHolder still sets its text.
            tvDeviceType.visibility = View.GONE
        }
    }
}
