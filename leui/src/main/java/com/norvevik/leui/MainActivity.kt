package com.norvevik.leui

import com.norvevik.leui.entity.LEDevice

/**
 * The launcher: the scan screen, where a tap on a device opens its device screen.
 */
class MainActivity : ScanActivity() {

    override fun onDeviceClick(device: LEDevice) {
        startDeviceActivity(device, DeviceActivity::class.java)
    }
}
