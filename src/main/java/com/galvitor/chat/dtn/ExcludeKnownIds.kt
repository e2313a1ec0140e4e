package com.galvitor.chat.dtn

// True for ids that are not in the given set
internal class ExcludeKnownIds(private val allIds: Set<String>) : (String) -> Boolean {
    /**
     * Usable as a filter predicate; with an empty set every id passes.
     */
    override fun invoke(it: String): Boolean {
        return it !in allIds
    }
}
