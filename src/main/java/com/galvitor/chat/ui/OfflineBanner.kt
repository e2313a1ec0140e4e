/*
 * Builds an orange banner, hidden at first, with an antenna glyph and bold black text about unsent
 * messages. setVisible switches between VISIBLE and GONE, so a hidden banner takes no layout
 * space. setQueuedCount rewrites the text whether or not the banner is showing, so callers can
 * keep the count current in either state.
 */
package com.galvitor.chat.ui

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Banner shown when device is offline with queued message count.
 */
class OfflineBanner(context: Context) : LinearLayout(context) {

    private val textView: TextView

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.parseColor("#FFA500"))  // Orange
        setPadding(dpToPx(8), dpToPx(6), dpToPx(8), dpToPx(6))
        // Starts GONE, so nothing appears until setVisible(true) is called.
        visibility = GONE

        val icon = TextView(context).apply {
            text = "📡"
            textSize = 14f
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                marginEnd = dpToPx(8)
            }
        }
        addView(icon)

        textView = TextView(context).apply {
            text = "Offline - messages will send when connected"
            setTextColor(Color.BLACK)
            textSize = 12f
            setTypeface(null, android.graphics.Typeface.BOLD)
        }
        addView(textView)
    }

    fun setVisible(visible: Boolean) {
        visibility = if (visible) VISIBLE else GONE
    }

    fun setQueuedCount(count: Int) {
        // e.g. a count of 1 gives "Offline - 1 message queued" and 3 gives "Offline - 3 messages
        // queued". Zero or any negative count falls back to the same default text set in init.
        textView.text = if (count > 0) {
            "Offline - $count message${if (count > 1) "s" else ""} queued"
        } else {
            "Offline - messages will send when connected"
        }
    }

    /**
     * Converts dp to whole pixels by truncation, using this view's own resources.
     */
    private fun dpToPx(dp: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics
    ).toInt()
}
