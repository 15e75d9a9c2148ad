/*
 * Callback that hands over the LEDevice that was clicked.
 */
package com.norvevik.leui.listeners

import com.norvevik.leui.entity.LEDevice

interface OnDeviceClickListener {
    fun onDeviceClick(device: LEDevice)
}
