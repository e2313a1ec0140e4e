/*
 * Checks the three codes the calculator reacts to after setup: the passcode, the kill code and the
 * decoy code. Each test sets up the app through TestApp, builds a fresh MainActivity and types
 * digits ending in "=". It then reads the screen, the repository state and the service or activity
 * the app stopped or started.
 */
package com.galvitor.chat

import com.galvitor.chat.TestApp.display
import com.galvitor.chat.TestApp.screen
import com.galvitor.chat.TestApp.type
import com.galvitor.chat.data.AppDatabase
import com.galvitor.chat.data.ChatRepository
import com.galvitor.chat.security.SecureStorage
import com.galvitor.chat.service.MeshForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CodesTest {

    /**
     * Runs guided setup with kill code "000" and an optional decoy, then builds a new MainActivity
     * so the calculator reads the stored codes; returns it paired with the passcode that runSetup
     * picked.
     */
    private fun afterSetup(decoy: String? = null): Pair<MainActivity, String> {
        TestApp.launch()
        val passcode = TestApp.runSetup(killCode = "000", decoy = decoy)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get() to passcode
    }

    @Test
    fun passcodeUnlocksAndOtherNumbersCalculate() {
        val (main, passcode) = afterSetup()
        // A number that matches no code is simply evaluated, so the display reads back the same
        // digits.
        type(main, "123456=")
        assertEquals("123456", display(main))
        // "C" clears the previous result first, so the passcode goes into an empty display instead
        // of being appended to 123456.
        type(main, "C$passcode=")
        // The equals button vanishing from the screen shows the activity has left the calculator.
        TestApp.waitFor { !screen(main).contains(main.getString(R.string.btn_equals)) }
        assertTrue(ChatRepository.isInitialized())
    }

    @Test
    fun killCodeWipesEverything() {
        // unlock goes through setup and the passcode, so the repository and its database exist
        // before the kill code is typed.
        TestApp.unlock(killCode = "000")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.databaseList().contains(AppDatabase.DATABASE_NAME))
        // An extra preference written just before the wipe is checked afterwards, to show the
        // whole preferences file is cleared and not only the keys setup wrote.
        main.getSharedPreferences(CalcChatApplication.PREFS_NAME, 0).edit().putString("x", "y").commit()
        type(main, "000=")
        assertFalse(ChatRepository.isInitialized())
        // The wipe must stop the mesh foreground service; the shadow records the stop request.
        assertEquals(MeshForegroundService::class.java.name, shadowOf(main.application).nextStoppedService.component!!.className)
        assertFalse(main.databaseList().contains(AppDatabase.DATABASE_NAME))
        assertFalse(SecureStorage.isSetupComplete(main))
        assertEquals(null, SecureStorage.getSalt(main))
        assertEquals(null, main.getSharedPreferences(CalcChatApplication.PREFS_NAME, 0).getString("x", null))
        // a fresh calculator, and setup is needed again
        assertEquals("0", display(main))
        // With the setup state gone, the setup trigger works again, so the app is back to its
        // first-run behaviour.
        type(main, "31337=")
        assertEquals(SetupActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun decoyCodeShowsTheNotes() {
        // This decoy has six digits and differs from the passcode and the kill code, as setup
        // requires.
        val (main, _) = afterSetup(decoy = "246810")
        type(main, "246810=")
        val texts = screen(main)
        assertTrue(texts.contains(main.getString(R.string.decoy_note_shopping)))
        assertTrue(texts.contains(main.getString(R.string.decoy_note_todo_content)))
        // The notes replace the calculator, so its equals button must no longer be visible.
        assertFalse(texts.contains(main.getString(R.string.btn_equals)))
    }
}
