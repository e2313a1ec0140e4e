/*
 * Shows a message's delivery state as a single coloured glyph, right-aligned in small text.
 */
package com.galvitor.chat.ui

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

/**
 * Shows delivery status for a message.
 */
class DeliveryStatusView @JvmOverloads constructor(
    context: Context
) : TextView(context) {

    enum class Status {
        SENDING,        // ⏳
        SENT,          // ✓
        DELIVERED,     // ✓✓
        QUEUED_DTN,    // 📬 (will send via DTN)
        FAILED         // ✕
    }
    
    init {
        textSize = 10f
        gravity = Gravity.END
    }
    
    /**
     * Each Status maps to exactly one glyph and one colour, and a later call replaces both; until
     * the first call the view shows no text.
     */
    fun setStatus(status: Status) {
        val (icon, color) = when (status) {
            Status.SENDING -> "⏳" to Color.GRAY
            Status.SENT -> "✓" to Color.parseColor("#888888")
            Status.DELIVERED -> "✓✓" to Color.parseColor("#4CAF50")
            Status.QUEUED_DTN -> "📬" to Color.parseColor("#FFA500")
            Status.FAILED -> "✕" to Color.RED
        }
        text = icon
        setTextColor(color)
    }
}
