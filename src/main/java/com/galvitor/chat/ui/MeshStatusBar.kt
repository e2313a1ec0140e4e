/*
 * Builds a horizontal dark status bar in code: a connection indicator that takes all spare width,
 * a thin divider, a DTN indicator sized to its content, and a tappable sync glyph at the end.
 * Callers push state through update, which passes the connection status and local peer count to
 * one indicator and the DTN status to the other. Taps on the glyph go to onSyncClick. All spacing
 * goes through dpToPx, so it scales with screen density.
 */
package com.galvitor.chat.ui

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.galvitor.chat.messenger.ConnectionStatus
import com.galvitor.chat.messenger.DtnStatus

/**
 * Mesh status bar showing connection status, DTN status, and a sync button.
 */
class MeshStatusBar(context: Context) : LinearLayout(context) {

    /**
     * The click listener reads this at tap time rather than at construction, so it can be assigned
     * at any point after creation. While it is null, taps do nothing.
     */
    var onSyncClick: (() -> Unit)? = null

    val connectionIndicator: ConnectionStatusIndicator
    val dtnIndicator: DtnStatusIndicator
    private val syncButton: TextView

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(Color.parseColor("#2D2D2D"))
        setPadding(dpToPx(8), dpToPx(6), dpToPx(8), dpToPx(6))

        // Connection status (left side)
        connectionIndicator = ConnectionStatusIndicator(context)
        // A width of 0 with weight 1 makes this indicator absorb the leftover width, which pushes
        // the divider, DTN indicator and sync glyph to the right edge.
        addView(connectionIndicator, LayoutParams(
            0,
            LayoutParams.WRAP_CONTENT,
            1f
        ))

        // Divider
        addView(View(context).apply {
            layoutParams = LayoutParams(dpToPx(1), dpToPx(16)).apply {
                marginStart = dpToPx(8)
                marginEnd = dpToPx(8)
            }
            setBackgroundColor(Color.parseColor("#444444"))
        })

        // DTN status (center)
        dtnIndicator = DtnStatusIndicator(context)
        addView(dtnIndicator, LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ))

        // Sync button (right side)
        syncButton = TextView(context).apply {
            text = "🔄"
            textSize = 16f
            setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4))
            setOnClickListener { onSyncClick?.invoke() }
            isClickable = true
            isFocusable = true
        }
        addView(syncButton)
    }

    /**
     * Has no effect on the bar's own views; all displayed state lives in the two indicators.
     */
    fun update(connectionStatus: ConnectionStatus, localPeers: Int, dtnStatus: DtnStatus) {
        connectionIndicator.setStatus(connectionStatus, localPeers)
        dtnIndicator.setStatus(dtnStatus)
    }

    /**
     * Truncates rather than rounds; e.g. 8 dp at density 2.625 gives 21.0, so 21, and 6 dp at 1.5
     * gives 9.
     */
    private fun dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            resources.displayMetrics
        ).toInt()
    }
}
