/*
 * Holds a title, description and callback, and builds a new card view on each createView call. The
 * card is a vertical layout with a rounded dark background, a bold white title, a grey description
 * and a green Allow button that runs onRequest. It attaches nothing to any parent, so the caller
 * must add the returned view. Two calls give two independent views that share the same callback.
 */
package com.galvitor.chat.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Helper class for creating inline permission request cards.
 */
class PermissionCard(
    private val context: Context,
    private val title: String,
    private val description: String,
    private val onRequest: () -> Unit
) {

    fun createView(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#2D2D2D"))
            setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12))

            // Make it a card with rounded corners
            val bg = GradientDrawable().apply {
                setColor(Color.parseColor("#2D2D2D"))
                // GradientDrawable takes its radius in raw pixels, so 8 dp is converted first.
                cornerRadius = dpToPx(8).toFloat()
            }
            background = bg

            // Title
            addView(TextView(context).apply {
                text = title
                setTextColor(Color.WHITE)
                textSize = 16f
                setTypeface(null, android.graphics.Typeface.BOLD)
            })

            // Description
            addView(TextView(context).apply {
                text = description
                setTextColor(Color.parseColor("#AAAAAA"))
                textSize = 13f
                // The top and bottom padding inside the description spaces it away from both the
                // title and the button.
                setPadding(0, dpToPx(8), 0, dpToPx(12))
            })

            // Request button
            addView(Button(context).apply {
                text = "Allow"
                setBackgroundColor(Color.parseColor("#4CAF50"))
                setTextColor(Color.WHITE)
                // Every tap invokes onRequest; the card neither hides nor disables itself
                // afterwards.
                setOnClickListener { onRequest() }
            })
        }
    }

    /**
     * Reads density from the constructor's context, because this helper class is not itself a View
     * and has no resources of its own.
     */
    private fun dpToPx(dp: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics
    ).toInt()
}
