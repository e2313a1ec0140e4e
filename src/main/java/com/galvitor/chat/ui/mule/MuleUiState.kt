package com.galvitor.chat.ui.mule

import com.galvitor.chat.dtn.LoadingPhase
import com.galvitor.chat.dtn.LoadingProgress
import com.galvitor.chat.dtn.MuleLifetimeStats
import com.galvitor.chat.dtn.MuleRunStats
import com.galvitor.chat.zone.ZoneHash

/**
 * UI state for the Mule Dashboard screen.
 */
data class MuleUiState(
    val isActive: Boolean = false,
    val destinationZones: List<ZoneHash> = emptyList(),
    val loadedMessageCount: Int = 0,
    val loadingProgress: LoadingProgress? = null,
    val currentRunStats: MuleRunStats = MuleRunStats(),
    val lifetimeStats: MuleLifetimeStats = MuleLifetimeStats()
) {
    /**
     * Check if a loading task is currently in progress.
     */
    val isLoading: Boolean
        get() = loadingProgress?.phase == LoadingPhase.LOADING ||
                loadingProgress?.phase == LoadingPhase.QUERYING
    
    /**
     * Check if the last operation resulted in an error.
     */
    val hasError: Boolean
        get() = loadingProgress?.phase == LoadingPhase.ERROR
    
    /**
     * Get the error message if there is one.
     */
    val errorMessage: String?
        get() = loadingProgress?.error
}
