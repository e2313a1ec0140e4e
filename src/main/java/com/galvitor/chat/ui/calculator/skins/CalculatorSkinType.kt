/*
 * Names the eight calculator skins that a CalculatorSkin's type can take.
 */
package com.galvitor.chat.ui.calculator.skins

enum class CalculatorSkinType {
    MATERIAL_DARK,
    MATERIAL_LIGHT,
    IOS_STYLE,
    SAMSUNG_STYLE,
    RETRO_LCD,
    SCIENTIFIC,
    MINIMALIST,
    HIGH_CONTRAST
}
