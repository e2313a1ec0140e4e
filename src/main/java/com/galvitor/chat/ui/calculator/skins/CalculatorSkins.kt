/*
 * Builds eight fixed CalculatorSkin instances once, when the object is first used, each pairing
 * one CalculatorSkinType with its colors, corner radius and elevation, plus font sizes and row
 * flags where a skin sets them; any parameter a skin omits takes CalculatorSkin's default. Each
 * color is written as a hex literal too large for Int, so it is a Long, and toInt() keeps its low
 * 32 bits, which gives a negative Int. Lookups reach the skins in three ways: getSkin maps a type
 * to its skin, getAllSkins lists them, and fromString parses a name and then goes through getSkin.
 * Every call returns the same skin references held by this object.
 */
package com.galvitor.chat.ui.calculator.skins

/**
 * Holds all predefined calculator skins.
 */
object CalculatorSkins {
    
    /**
     * Material Dark skin - default dark theme.
     */
    val MATERIAL_DARK = CalculatorSkin(
        type = CalculatorSkinType.MATERIAL_DARK,
        backgroundColor = 0xFF121212.toInt(),
        displayBackgroundColor = 0xFF1E1E1E.toInt(),
        displayTextColor = 0xFFFFFFFF.toInt(),
        numberButtonColor = 0xFF2D2D2D.toInt(),
        numberButtonTextColor = 0xFFFFFFFF.toInt(),
        operatorButtonColor = 0xFFFF9800.toInt(),
        operatorButtonTextColor = 0xFFFFFFFF.toInt(),
        specialButtonColor = 0xFF424242.toInt(),
        specialButtonTextColor = 0xFFFFFFFF.toInt(),
        equalsButtonColor = 0xFFFF5722.toInt(),
        equalsButtonTextColor = 0xFFFFFFFF.toInt(),
        buttonCornerRadius = 12f,
        buttonElevation = 4f
    )
    
    /**
     * Material Light skin - default light theme.
     */
    val MATERIAL_LIGHT = CalculatorSkin(
        type = CalculatorSkinType.MATERIAL_LIGHT,
        backgroundColor = 0xFFFAFAFA.toInt(),
        displayBackgroundColor = 0xFFFFFFFF.toInt(),
        displayTextColor = 0xFF212121.toInt(),
        numberButtonColor = 0xFFFFFFFF.toInt(),
        numberButtonTextColor = 0xFF212121.toInt(),
        operatorButtonColor = 0xFF2196F3.toInt(),
        operatorButtonTextColor = 0xFFFFFFFF.toInt(),
        specialButtonColor = 0xFFE0E0E0.toInt(),
        specialButtonTextColor = 0xFF424242.toInt(),
        equalsButtonColor = 0xFF4CAF50.toInt(),
        equalsButtonTextColor = 0xFFFFFFFF.toInt(),
        buttonCornerRadius = 12f,
        buttonElevation = 2f
    )
    
    /**
     * iOS style skin - Apple-inspired design.
     */
    val IOS_STYLE = CalculatorSkin(
        type = CalculatorSkinType.IOS_STYLE,
        backgroundColor = 0xFF000000.toInt(),
        displayBackgroundColor = 0xFF000000.toInt(),
        displayTextColor = 0xFFFFFFFF.toInt(),
        numberButtonColor = 0xFF333333.toInt(),
        numberButtonTextColor = 0xFFFFFFFF.toInt(),
        operatorButtonColor = 0xFFFF9500.toInt(),
        operatorButtonTextColor = 0xFFFFFFFF.toInt(),
        specialButtonColor = 0xFFA5A5A5.toInt(),
        specialButtonTextColor = 0xFF000000.toInt(),
        equalsButtonColor = 0xFFFF9500.toInt(),
        equalsButtonTextColor = 0xFFFFFFFF.toInt(),
        displayFontSize = 72f,
        buttonFontSize = 32f,
        buttonCornerRadius = 100f,
        buttonElevation = 0f
    )
    
    /**
     * Samsung style skin - Samsung-inspired design.
     */
    val SAMSUNG_STYLE = CalculatorSkin(
        type = CalculatorSkinType.SAMSUNG_STYLE,
        backgroundColor = 0xFF1A1A1A.toInt(),
        displayBackgroundColor = 0xFF1A1A1A.toInt(),
        displayTextColor = 0xFFFFFFFF.toInt(),
        numberButtonColor = 0xFF2B2B2B.toInt(),
        numberButtonTextColor = 0xFFFFFFFF.toInt(),
        operatorButtonColor = 0xFF4285F4.toInt(),
        operatorButtonTextColor = 0xFFFFFFFF.toInt(),
        specialButtonColor = 0xFF3C3C3C.toInt(),
        specialButtonTextColor = 0xFF4285F4.toInt(),
        equalsButtonColor = 0xFF4285F4.toInt(),
        equalsButtonTextColor = 0xFFFFFFFF.toInt(),
        buttonCornerRadius = 16f,
        buttonElevation = 0f
    )
    
    /**
     * Retro LCD skin - classic green LCD display.
     */
    val RETRO_LCD = CalculatorSkin(
        type = CalculatorSkinType.RETRO_LCD,
        backgroundColor = 0xFFB8C4B8.toInt(),
        displayBackgroundColor = 0xFF9CA892.toInt(),
        displayTextColor = 0xFF2D3B2D.toInt(),
        numberButtonColor = 0xFF4A4A4A.toInt(),
        numberButtonTextColor = 0xFFFFFFFF.toInt(),
        operatorButtonColor = 0xFF6B6B6B.toInt(),
        operatorButtonTextColor = 0xFFFFFFFF.toInt(),
        specialButtonColor = 0xFF8B4513.toInt(),
        specialButtonTextColor = 0xFFFFFFFF.toInt(),
        equalsButtonColor = 0xFF2E7D32.toInt(),
        equalsButtonTextColor = 0xFFFFFFFF.toInt(),
        displayFontSize = 40f,
        useMonospaceDisplay = true,
        buttonCornerRadius = 4f,
        buttonElevation = 4f
    )
    
    /**
     * Scientific skin - blue themed scientific calculator.
     */
    val SCIENTIFIC = CalculatorSkin(
        type = CalculatorSkinType.SCIENTIFIC,
        backgroundColor = 0xFF1A237E.toInt(),
        displayBackgroundColor = 0xFF0D47A1.toInt(),
        displayTextColor = 0xFF90CAF9.toInt(),
        numberButtonColor = 0xFF283593.toInt(),
        numberButtonTextColor = 0xFFFFFFFF.toInt(),
        operatorButtonColor = 0xFF5C6BC0.toInt(),
        operatorButtonTextColor = 0xFFFFFFFF.toInt(),
        specialButtonColor = 0xFF3949AB.toInt(),
        specialButtonTextColor = 0xFFE8EAF6.toInt(),
        equalsButtonColor = 0xFFFF7043.toInt(),
        equalsButtonTextColor = 0xFFFFFFFF.toInt(),
        buttonFontSize = 18f,
        buttonCornerRadius = 6f,
        buttonElevation = 2f,
        showScientificRow = true,
        showMemoryRow = true
    )
    
    /**
     * Minimalist skin - clean and simple design.
     */
    val MINIMALIST = CalculatorSkin(
        type = CalculatorSkinType.MINIMALIST,
        backgroundColor = 0xFFFFFFFF.toInt(),
        displayBackgroundColor = 0xFFFFFFFF.toInt(),
        displayTextColor = 0xFF000000.toInt(),
        numberButtonColor = 0xFFFFFFFF.toInt(),
        numberButtonTextColor = 0xFF000000.toInt(),
        operatorButtonColor = 0xFFFFFFFF.toInt(),
        operatorButtonTextColor = 0xFF007AFF.toInt(),
        specialButtonColor = 0xFFFFFFFF.toInt(),
        specialButtonTextColor = 0xFF8E8E93.toInt(),
        equalsButtonColor = 0xFFFFFFFF.toInt(),
        equalsButtonTextColor = 0xFF007AFF.toInt(),
        displayFontSize = 56f,
        buttonFontSize = 28f,
        buttonCornerRadius = 0f,
        buttonElevation = 0f
    )
    
    /**
     * High Contrast skin - accessibility focused design.
     */
    val HIGH_CONTRAST = CalculatorSkin(
        type = CalculatorSkinType.HIGH_CONTRAST,
        backgroundColor = 0xFF000000.toInt(),
        displayBackgroundColor = 0xFF000000.toInt(),
        displayTextColor = 0xFFFFFF00.toInt(),
        numberButtonColor = 0xFF000000.toInt(),
        numberButtonTextColor = 0xFFFFFF00.toInt(),
        operatorButtonColor = 0xFF000000.toInt(),
        operatorButtonTextColor = 0xFF00FFFF.toInt(),
        specialButtonColor = 0xFF000000.toInt(),
        specialButtonTextColor = 0xFFFFFFFF.toInt(),
        equalsButtonColor = 0xFFFFFF00.toInt(),
        equalsButtonTextColor = 0xFF000000.toInt(),
        displayFontSize = 56f,
        buttonFontSize = 28f,
        buttonCornerRadius = 4f,
        buttonElevation = 0f
    )
    
    /**
     * Get a skin by its type.
     */
    fun getSkin(type: CalculatorSkinType): CalculatorSkin {
        // This when is used as an expression and has no else branch, so it must be exhaustive:
        // CalculatorSkinType has exactly these eight constants. Adding a constant stops
        // compilation until a branch is added here. Adding a skin without a new constant cannot
        // happen through this method.
        return when (type) {
            CalculatorSkinType.MATERIAL_DARK -> MATERIAL_DARK
            CalculatorSkinType.MATERIAL_LIGHT -> MATERIAL_LIGHT
            CalculatorSkinType.IOS_STYLE -> IOS_STYLE
            CalculatorSkinType.SAMSUNG_STYLE -> SAMSUNG_STYLE
            CalculatorSkinType.RETRO_LCD -> RETRO_LCD
            CalculatorSkinType.SCIENTIFIC -> SCIENTIFIC
            CalculatorSkinType.MINIMALIST -> MINIMALIST
            // Each branch returns the stored val rather than building a new skin, so repeated
            // lookups of one type yield the same reference.
            CalculatorSkinType.HIGH_CONTRAST -> HIGH_CONTRAST
        }
    }
    
    /**
     * Get all available skins.
     */
    fun getAllSkins(): List<CalculatorSkin> {
        // A new list is built on each call, holding the eight skins in the order they are
        // declared. Index 0 is MATERIAL_DARK and index 7 is HIGH_CONTRAST. Nothing ties this list
        // to the enum, so a new skin must be added here by hand as well as in getSkin.
        return listOf(
            MATERIAL_DARK,
            MATERIAL_LIGHT,
            IOS_STYLE,
            SAMSUNG_STYLE,
            RETRO_LCD,
            SCIENTIFIC,
            MINIMALIST,
            HIGH_CONTRAST
        )
    }
    
    /**
     * Get skin from string name.
     */
    fun fromString(name: String): CalculatorSkin {
        // valueOf needs the exact constant name, case included. For example, "RETRO_LCD" yields
        // the retro skin, while "retro_lcd", "Retro LCD" or a name with extra spaces makes valueOf
        // throw IllegalArgumentException.
        return try {
            // getSkin cannot fail once valueOf has returned a constant, so the only exception that
            // can reach the catch comes from parsing the name.
            getSkin(CalculatorSkinType.valueOf(name))
        } catch (e: Exception) {
            // Every failed parse, whatever the reason, returns the same dark material skin.
            // Callers therefore always get a usable skin but cannot tell a bad name from a stored
            // "MATERIAL_DARK".
            MATERIAL_DARK // Default fallback
        }
    }
}
