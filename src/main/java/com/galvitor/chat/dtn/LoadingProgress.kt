/*
 * Snapshot of a loading operation: its phase, current and total counts, and optional error text.
 */
package com.galvitor.chat.dtn

data class LoadingProgress(
    val phase: LoadingPhase,
    val current: Int,
    val total: Int,
    val error: String? = null
)
