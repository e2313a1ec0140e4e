/*
 * Displays a mailbox glyph, a count of carried messages and a small green dot that pulses while an
 * exchange is in progress. A DtnStatus arrives through setStatus, or through bindToFlow, which
 * collects a StateFlow and posts each value to the UI thread. Either way the value is stored, and
 * updateUI rebuilds all three children from it.
 */
package com.galvitor.chat.ui

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.galvitor.chat.messenger.DtnStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Shows DTN status: carrying count and sync activity.
 */
class DtnStatusIndicator @JvmOverloads constructor(
    context: Context
) : LinearLayout(context) {

    private val iconView: TextView
    private val textView: TextView
    private val syncIndicator: View
    
    /**
     * Zero counts and no exchange, so the updateUI call in init shows the empty mailbox, "No
     * messages" and a hidden dot.
     */
    private var currentStatus: DtnStatus = DtnStatus(0, 0, false)
    
    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4))
        
        // Icon
        iconView = TextView(context).apply {
            text = "📬"
            textSize = 14f
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                marginEnd = dpToPx(4)
            }
        }
        addView(iconView)
        
        // Text
        textView = TextView(context).apply {
            setTextColor(Color.parseColor("#AAAAAA"))
            textSize = 11f
            text = "No messages"
        }
        addView(textView)
        
        // Sync indicator (animated dot)
        syncIndicator = View(context).apply {
            val size = dpToPx(6)
            layoutParams = LayoutParams(size, size).apply {
                marginStart = dpToPx(6)
            }
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setColor(Color.parseColor("#4CAF50"))
            }
            visibility = View.GONE
        }
        addView(syncIndicator)
        
        updateUI()
    }
    
    /**
     * Update the status display.
     */
    fun setStatus(status: DtnStatus) {
        currentStatus = status
        updateUI()
    }
    
    /**
     * Bind to a StateFlow of DTN status.
     */
    fun bindToFlow(
        scope: CoroutineScope,
        statusFlow: StateFlow<DtnStatus>
    ) {
        // Collection runs in the caller's scope until that scope is cancelled; because a StateFlow
        // always holds a value, the current status is shown as soon as collection starts.
        scope.launch {
            statusFlow.collect { status ->
                post {
                    setStatus(status)
                }
            }
        }
    }
    
    private fun updateUI() {
        val count = currentStatus.carryingCount
        
        // Update text
        textView.text = when {
            count == 0 -> "No messages"
            count == 1 -> "Carrying 1 message"
            else -> "Carrying $count messages"
        }
        
        // Update icon
        iconView.text = when {
            count == 0 -> "📭"
            currentStatus.pendingForMe > 0 -> "📬" // Has mail for me
            else -> "📫" // Carrying for others
        }
        
        // Update sync indicator
        if (currentStatus.isExchanging) {
            syncIndicator.visibility = View.VISIBLE
            // Simple pulse animation
            syncIndicator.animate()
                .alpha(0.3f)
                .setDuration(500)
                .withEndAction {
                    syncIndicator.animate()
                        .alpha(1f)
                        .setDuration(500)
                        .start()
                }
                .start()
        } else {
            // GONE rather than INVISIBLE, so the hidden dot takes no room at the end of the row.
            syncIndicator.visibility = View.GONE
            syncIndicator.clearAnimation()
        }
    }
    
    /**
     * Same dp-to-pixel conversion as in ConnectionStatusIndicator: density scaling followed by
     * truncation, so 6 dp at density 1.5 is exactly 9 px.
     */
    private fun dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            resources.displayMetrics
        ).toInt()
    }
}
