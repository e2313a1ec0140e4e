package com.galvitor.chat.dtn

/**
 * ttlHours 168 is 7 × 24; each spreadFactor lies between 0 and 1.
 */
enum class Priority(val ttlHours: Int, val spreadFactor: Float) {
    EMERGENCY(168, 1.0f),  // 7 días, spread siempre
    URGENT(72, 0.5f),       // 3 días, 50% spread
    NORMAL(48, 0.2f),       // 2 días, 20% spread
    LOW(12, 0.05f)          // 12 horas, 5% spread
}
