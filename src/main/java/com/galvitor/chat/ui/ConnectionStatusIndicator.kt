/*
 * Renders a connection state as a round coloured dot followed by a short label in a horizontal
 * row. Callers either push a state with setStatus, or hand bindToFlow a StateFlow whose emissions
 * are posted to the UI thread and then passed to setStatus. The status and peer count are kept in
 * fields so that updateUI can redraw both children from them. updateUI depends on the dot and text
 * views that init builds first.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Shows connection status as a coloured dot and a label.
 */
class ConnectionStatusIndicator @JvmOverloads constructor(
    context: Context
) : LinearLayout(context) {

    private val dotView: View
    private val textView: TextView
    
    /**
     * Starts as OFFLINE with no peers, so the updateUI call at the end of init replaces the
     * placeholder text with the offline label.
     */
    private var currentStatus: ConnectionStatus = ConnectionStatus.OFFLINE
    private var localPeerCount: Int = 0
    
    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4))
        
        // Status dot
        dotView = View(context).apply {
            val size = dpToPx(8)
            layoutParams = LayoutParams(size, size).apply {
                marginEnd = dpToPx(6)
            }
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setColor(Color.RED)
            }
        }
        addView(dotView)
        
        // Status text
        textView = TextView(context).apply {
            setTextColor(Color.WHITE)
            textSize = 11f
            text = "Offline"
        }
        addView(textView)
        
        updateUI()
    }
    
    /**
     * Update connection status.
     */
    fun setStatus(status: ConnectionStatus, localPeers: Int = 0) {
        currentStatus = status
        localPeerCount = localPeers
        updateUI()
    }
    
    /**
     * The peer count is read inside the posted block, so it is sampled when the UI thread runs
     * that block and only when the status flow emits; a changed count with an unchanged status
     * does not redraw.
     */
    fun bindToFlow(
        scope: CoroutineScope,
        statusFlow: StateFlow<ConnectionStatus>,
        getPeerCount: () -> Int
    ) {
        scope.launch {
            statusFlow.collect { status ->
                post {
                    setStatus(status, getPeerCount())
                }
            }
        }
    }
    
    private fun updateUI() {
        // Peer wording for CONNECTED_LOCAL: 0 peers gives "Local only (local)", 1 gives "Local
        // only (1 peer)" and 3 gives "Local only (3 peers)"; CONNECTED_FULL with 2 peers gives
        // "Connected (Relay + 2 local)".
        val (color, text) = when (currentStatus) {
            ConnectionStatus.OFFLINE -> Color.RED to "Offline (DTN only)"
            ConnectionStatus.CONNECTING -> Color.YELLOW to "Connecting..."
            ConnectionStatus.CONNECTED_RELAY -> 
                Color.GREEN to "Connected (Relay)"
            ConnectionStatus.CONNECTED_LOCAL -> 
                Color.parseColor("#FFA500") to "Local only (${if (localPeerCount > 0) "$localPeerCount peer${if (localPeerCount > 1) "s" else ""}" else "local"})"
            ConnectionStatus.CONNECTED_FULL -> 
                Color.GREEN to "Connected (Relay ${if (localPeerCount > 0) "+ $localPeerCount local" else ""})"
        }
        
        (dotView.background as? android.graphics.drawable.GradientDrawable)?.setColor(color)
        textView.text = text
    }
    
    /**
     * Scales density-independent pixels by the display density and truncates, e.g. 8 dp at density
     * 2.625 is 21.0 px, while 6 dp is 15.75 px, cut to 15.
     */
    private fun dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            resources.displayMetrics
        ).toInt()
    }
}
