/*
 * Covers the guided setup screen: when it opens, what it stores and which codes it refuses. Setup
 * is driven with TestApp's click and dialog helpers. Results are read from the encrypted
 * preferences, toasts and screen texts. Stored codes are compared as hashes made with the stored
 * salt, and the plain passcode must not appear among the preference values.
 */
package com.galvitor.chat

import com.galvitor.chat.TestApp.answerDialog
import com.galvitor.chat.TestApp.click
import com.galvitor.chat.TestApp.screen
import com.galvitor.chat.security.SecureStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SetupTest {

    @Test
    fun setupTriggerOpensSetupOnlyBeforeSetup() {
        // On a fresh install the calculator shows first, with setup not yet complete.
        val activity = TestApp.launch()
        TestApp.type(activity, "31337=")
        // Before setup, the trigger opens SetupActivity instead of being evaluated.
        assertEquals(SetupActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun guidedSetupStoresEverythingAndOpensTheChosenSkin() {
        val main = TestApp.launch()
        // A custom kill code, a decoy, a nickname and the retro skin are chosen, so none of the
        // stored values is a default.
        val passcode = TestApp.runSetup(killCode = "000", decoy = "246810", nickname = "Rook", skinLabel = main.getString(R.string.skin_retro))
        val prefs = SecureStorage.getEncryptedPrefs(main)
        val salt = SecureStorage.getSalt(main)!!
        // Each code is stored only as its salted hash, so the expected values are recomputed with
        // the same salt.
        assertEquals(SecureStorage.hashPasscode(passcode, salt), prefs.getString("passcode_hash", null))
        assertEquals(SecureStorage.hashPasscode("000", salt), prefs.getString("kill_code_hash", null))
        assertEquals(SecureStorage.hashPasscode("246810", salt), prefs.getString("decoy_code_hash", null))
        assertEquals("Rook", prefs.getString("nickname", null))
        // The skin is stored under its internal name, not the label shown in the list.
        assertEquals("RETRO_LCD", prefs.getString("skin", null))
        assertTrue(SecureStorage.isSetupComplete(main))
        // No preference value may be the passcode in plain text.
        assertFalse(prefs.all.values.any { it == passcode })

        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = next.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0)
        // The colour on the content root shows the new activity applied the stored retro skin.
        assertEquals(0xFFB8C4B8.toInt(), (root.background as android.graphics.drawable.ColorDrawable).color)
        // after setup the trigger is just a number
        TestApp.type(next, "31337=")
        assertEquals("31337", TestApp.display(next))
        // Nothing is started, so after setup the number was evaluated, not taken as a trigger.
        assertEquals(null, shadowOf(next).nextStartedActivity)
    }

    @Test
    fun setupRefusesBadCodes() {
        TestApp.launch()
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        // Steps through the warning and language pages to reach the passcode choice.
        click(setup, setup.getString(R.string.setup_understand))
        click(setup, "English")

        click(setup, setup.getString(R.string.setup_passcode_create_own))
        // Five digits fall below the six-digit minimum, so a toast appears and the suggested
        // passcode is still offered.
        answerDialog("12345")
        assertEquals("Passcode must be at least 6 digits", ShadowToast.getTextOfLatestToast())
        assertTrue(screen(setup).contains(setup.getString(R.string.setup_passcode_use_suggested)))

        click(setup, setup.getString(R.string.setup_passcode_create_own))
        answerDialog("123456")
        // one match, then a mismatch: the pair starts over
        TestApp.confirm(setup, "123456")
        TestApp.confirm(setup, "654321")
        assertEquals(setup.getString(R.string.setup_confirm_mismatch), ShadowToast.getTextOfLatestToast())
        assertTrue(screen(setup).any { it.endsWith("(1/2)") })
        TestApp.confirm(setup, "123456")
        TestApp.confirm(setup, "123456")

        click(setup, setup.getString(R.string.setup_kill_customize))
        // The kill code may not equal the passcode.
        answerDialog("123456")
        assertEquals("Kill code must be different from passcode", ShadowToast.getTextOfLatestToast())
        click(setup, setup.getString(R.string.setup_kill_customize))
        answerDialog("000")

        // A decoy is refused if it equals the passcode or the kill code, or has fewer than six
        // digits.
        for (bad in listOf("123456", "000", "12345")) {
            click(setup, setup.getString(R.string.setup_decoy_setup))
            answerDialog(bad)
            assertEquals("Decoy must be 6+ digits and different from other codes", ShadowToast.getTextOfLatestToast())
        }
        click(setup, setup.getString(R.string.setup_decoy_setup))
        answerDialog("777777")
        // An accepted decoy moves setup on to the identity page.
        assertTrue(screen(setup).any { it.contains(setup.getString(R.string.setup_identity_title)) })
    }
}
