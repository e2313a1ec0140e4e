package com.galvitor.chat.zone

/**
 * Opaque zone identifier (hex-encoded hash).
 * 
 * Note: Each level (metro/district/neighborhood) uses a different hash length.
 */
@JvmInline
value class ZoneHash(val hash: String) {
    init {
        require(hash.isNotEmpty()) { "Zone hash cannot be empty" }
    }
    val value: String get() = hash

    override fun toString(): String = hash
}
