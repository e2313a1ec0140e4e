/*
 * Holds one calculator look as an immutable value: a skin type tag, colors for the background, the
 * display and four button groups, font sizes, button geometry, extra-row toggles and
 * touch-feedback flags.
 */
package com.galvitor.chat.ui.calculator.skins

/**
 * Only the type and eleven color ints lack defaults; as a data class it compares by value, and
 * copy() derives variants.
 */
data class CalculatorSkin(
    val type: CalculatorSkinType,
    val backgroundColor: Int,
    val displayBackgroundColor: Int,
    val displayTextColor: Int,
    val numberButtonColor: Int,
    val numberButtonTextColor: Int,
    val operatorButtonColor: Int,
    val operatorButtonTextColor: Int,
    val specialButtonColor: Int,
    val specialButtonTextColor: Int,
    val equalsButtonColor: Int,
    val equalsButtonTextColor: Int,
    val displayFontSize: Float = 48f,
    val buttonFontSize: Float = 24f,
    val useMonospaceDisplay: Boolean = false,
    val buttonCornerRadius: Float = 8f,
    val buttonElevation: Float = 2f,
    val buttonSpacing: Float = 4f,
    val showScientificRow: Boolean = false,
    val showMemoryRow: Boolean = false,
    val useRippleEffect: Boolean = true,
    val useHapticFeedback: Boolean = true
)
