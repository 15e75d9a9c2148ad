package com.norvevik.leui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A tip bar that fades in with its text.
 */
class AnimTips(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    private val hideTask = Runnable { visibility = GONE }

    /**
     * Shows the text; with autoHide the tip goes again after [HIDE_DELAY_MS].
     */
    fun show(textRes: Int, autoHide: Boolean) {
        removeCallbacks(hideTask)
        setText(textRes)
        alpha = 0f
        visibility = VISIBLE
        animate().alpha(1f).start()
        if (autoHide) {
            postDelayed(hideTask, HIDE_DELAY_MS)
        }
    }

    companion object {
        const val HIDE_DELAY_MS = 2000L
    }
}
