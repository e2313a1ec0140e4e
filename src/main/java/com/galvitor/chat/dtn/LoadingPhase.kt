package com.galvitor.chat.dtn

/**
 * Phase of a loading operation.
 */
enum class LoadingPhase {
    /**
     * Declaration order sets ordinal and compareTo results, so reordering entries changes
     * comparisons.
     */
    QUERYING,
    LOADING,
    COMPLETE,
    ERROR
}
