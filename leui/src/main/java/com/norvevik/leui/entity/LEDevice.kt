/*
 * Wraps one scan result and copies its name, address, type, RSSI and advertisement record when it
 * is built. Two devices are equal when their addresses match, which is how the adapter drops
 * duplicates, and ordering puts the strongest RSSI first.
 */
package com.norvevik.leui.entity

import android.content.Context

import com.ixreno.ble.LeScanRecord
import com.ixreno.ble.scan.LeScanResult
import com.norvevik.leui.R

class LEDevice(scanResult: LeScanResult) : Comparable<LEDevice> {
    companion object {
        const val EXTRA_NAME = "EXTRA_NAME"
        const val EXTRA_ADDRESS = "EXTRA_ADDRESS"
        const val DISAPPEARED_RSSI = -127   //RSSI indicating device scanning disappeared
    }

    var name: String? = null
    val address: String
    val type: Int
    var rssi: Int
    val scanRecord: LeScanRecord

    init {
        // Prefers the system device name and falls back to the advertised local name. It stays
        // null if neither is present.
        name = scanResult.device.name ?: scanResult.leScanRecord.localName
        address = scanResult.device.address
        type = scanResult.device.type
        rssi = scanResult.rssi
        scanRecord = scanResult.leScanRecord
    }

    fun getLabelName(context: Context): String {
        return name ?: context.getString(R.string.unknown_device)
    }

    override fun toString(): String {
        return scanRecord.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (other is LEDevice) {
            // Only the address is compared, so two scans of one device with different RSSI are
            // equal.
            return other.address == address
        }

        return false
    }

    override fun compareTo(other: LEDevice): Int {
        // Subtracting this way gives descending RSSI. For this = -50 and other = -80 the result is
        // -30, so this sorts first.
        return other.rssi - this.rssi
    }
}
