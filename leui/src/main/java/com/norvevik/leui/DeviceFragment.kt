package com.norvevik.leui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.ixreno.ble.oad.OADType
import com.norvevik.leui.entity.LEDevice

/**
 * The device screen's content: a button for each OAD type, opening the OAD screen for the device
 * given as EXTRA_ADDRESS.
 */
open class DeviceFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val address = arguments?.getString(LEDevice.EXTRA_ADDRESS) ?: ""
        val layout = LinearLayout(inflater.context)
        layout.orientation = LinearLayout.VERTICAL
        for (type in OADType.values()) {
            val button = Button(inflater.context)
            button.text = "OAD: $type"
            button.setOnClickListener { TTCOADActivity.startMe(requireActivity(), address, type) }
            layout.addView(button)
        }
        return layout
    }
}
