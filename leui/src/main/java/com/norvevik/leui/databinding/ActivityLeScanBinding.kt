/*
 * Holds the pull-to-refresh container and the device RecyclerView of the scan layout, each looked
 * up by id from root when the binding is built.
 */
package com.norvevik.leui.databinding

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.norvevik.leui.R

/**
 * The binding of layout activity_le_scan.
 */
class ActivityLeScanBinding(val root: View) {
    val refreshLayout: SwipeRefreshLayout = root.findViewById(R.id.refreshLayout)
    val deviceListView: RecyclerView = root.findViewById(R.id.deviceListView)
}
