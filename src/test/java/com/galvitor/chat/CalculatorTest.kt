/*
 * Drives the calculator screen through TestApp: launch starts MainActivity, type presses keys by
 * their labels, and display reads the result line. The tests cover the start-up state, arithmetic,
 * error texts, the editing keys and two skins. A skin is switched by writing its preference and
 * building a fresh activity.
 */
package com.galvitor.chat

import android.app.NotificationManager
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.galvitor.chat.TestApp.display
import com.galvitor.chat.TestApp.type
import com.galvitor.chat.security.SecureStorage
import com.galvitor.chat.ui.calculator.skins.CalculatorSkins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalculatorTest {

    @Test
    fun appStartsInNightModeWithChannelsAndDefaultSkin() {
        val activity = TestApp.launch()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        val channels = activity.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        assertEquals(setOf(CalcChatApplication.CHANNEL_DM, CalcChatApplication.CHANNEL_ROOM, CalcChatApplication.CHANNEL_SECURITY), channels.toSet())
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        assertEquals(CalculatorSkins.MATERIAL_DARK.backgroundColor, (root.background as ColorDrawable).color)
        assertEquals("0", display(activity))
    }

    @Test
    fun calculates() {
        val activity = TestApp.launch()
        // Traced: 12+30 gives 42, ×2 continues from that result to 84, and a digit after = starts
        // a new number, so 7= shows 7.
        type(activity, "12+30=")
        assertEquals("42", display(activity))
        type(activity, "×2=")
        assertEquals("84", display(activity))
        type(activity, "7=")
        assertEquals("7", display(activity))
        // Multiplication and division bind first: 2 + 12 − 0.25 = 13.75. ± negates the entry,
        // which is shown with the minus sign, and % divides by 100.
        type(activity, "C2+3×4−1÷4=")
        assertEquals("13.75", display(activity))
        type(activity, "C5±×3=")
        assertEquals("−15", display(activity))
        type(activity, "C50%=")
        assertEquals("0.5", display(activity))
    }

    @Test
    fun divisionByZeroAndBadInputShowTheirTexts() {
        val activity = TestApp.launch()
        // Division by zero and an operator with no right operand each show a string resource, not
        // a number.
        type(activity, "1÷0=")
        assertEquals(activity.getString(R.string.calc_infinity), display(activity))
        type(activity, "C1+=")
        assertEquals(activity.getString(R.string.calc_error), display(activity))
    }

    @Test
    fun clearAndBackspace() {
        val activity = TestApp.launch()
        type(activity, "123⌫")
        assertEquals("12", display(activity))
        type(activity, "C")
        assertEquals("0", display(activity))
    }

    @Test
    fun scientificSkinHasItsRowsAndOperations() {
        val activity = launchInSkin("SCIENTIFIC")
        // sin opens a parenthesis that 30) closes. The sine of 30 is 0.5, so the angle is taken in
        // degrees.
        TestApp.click(activity, "sin")
        type(activity, "30)=")
        assertEquals("0.5", display(activity))
        type(activity, "C2^10=")
        assertEquals("1024", display(activity))
        // x² squares the 3 typed before it, so √81 + 9 = 18.
        type(activity, "C√81)+3")
        TestApp.click(activity, "x²")
        type(activity, "=")
        assertEquals("18", display(activity))
        type(activity, "Cπ=")
        assertTrue(display(activity).startsWith("3.14159"))
    }

    @Test
    fun retroSkinUsesMonospaceDisplayAndItsColours() {
        val activity = launchInSkin("RETRO_LCD")
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        // The display is the root layout's first child.
        val screen = root.getChildAt(0) as TextView
        assertEquals(Typeface.MONOSPACE, screen.typeface)
        assertEquals(CalculatorSkins.RETRO_LCD.displayTextColor, screen.currentTextColor)
        assertEquals(CalculatorSkins.RETRO_LCD.backgroundColor, (root.background as ColorDrawable).color)
    }

    private fun launchInSkin(skin: String): MainActivity {
        val activity = TestApp.launch()
        // commit writes synchronously, so the skin is stored before the second activity reads it
        // on creation.
        SecureStorage.getEncryptedPrefs(activity).edit().putString("skin", skin).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }
}
