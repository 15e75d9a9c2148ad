/*
 * A TextView that builds up log messages one line each, coloured by android.util.Log level, and
 * scrolls within its own bounds.
 */
package com.norvevik.leui.widget

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.method.ScrollingMovementMethod
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.util.Log
import androidx.appcompat.widget.AppCompatTextView

/**
 * A scrolling log: one line a message, coloured by its android.util.Log level.
 */
class LogView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    init {
        movementMethod = ScrollingMovementMethod()
    }

    /**
     * Bands levels by the Log constants: ERROR and above, ASSERT included, share one colour, WARN
     * and INFO each have their own, and VERBOSE and DEBUG fall to dark grey. For example, WARN
     * fails the first test and matches the second.
     */
    fun append(level: Int, msg: String) {
        val color = when {
            level >= Log.ERROR -> Color.rgb(198, 40, 40)
            level >= Log.WARN -> Color.rgb(230, 81, 0)
            level >= Log.INFO -> Color.rgb(46, 125, 50)
            else -> Color.DKGRAY
        }
        val line = SpannableString(msg + "\n")
        // The span covers the message and its newline; EXCLUSIVE_EXCLUSIVE keeps text appended
        // later from taking this colour.
        line.setSpan(ForegroundColorSpan(color), 0, line.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Resolves to TextView.append(CharSequence), not this method, so the styled line is added
        // after the existing text.
        append(line)
    }
}
