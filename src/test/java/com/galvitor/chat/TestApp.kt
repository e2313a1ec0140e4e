/*
 * Drives the app's screens as a user would, finding views by visible text and pressing them. It
 * also keeps the unlocked activity controller between calls so it can be torn down later. launch
 * resets shared singletons and installs the in-memory key store. runSetup clicks through
 * SetupActivity and returns the suggested passcode, and unlock adds typing that passcode. Each
 * click idles the main looper. waitFor also idles while it polls, because posted work and
 * background results show on screen only after the looper runs.
 */
package com.galvitor.chat

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.galvitor.chat.data.ChatRepository
import com.galvitor.chat.stubs.InMemoryKeyStoreProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Drives the app's own screens the way a user does: keys, buttons and dialogs. */
object TestApp {

    /** The unlocked activity of the current test; its screen's collectors end when it is destroyed. */
    var unlocked: org.robolectric.android.controller.ActivityController<MainActivity>? = null

    /**
     * Call this first in each test: it clears the repository singleton and installs the key store
     * before any activity uses them.
     */
    fun launch(): MainActivity {
        // app singletons outlive a test in Robolectric's sandbox
        ChatRepository.clear()
        InMemoryKeyStoreProvider.install()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Collects the texts of visible TextViews, depth-first; Buttons and EditTexts are TextViews,
     * so their labels and contents are included.
     */
    fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> if (view.visibility == View.VISIBLE) listOf(view.text.toString()) else emptyList()
        else -> emptyList()
    }

    fun screen(activity: Activity): List<String> = texts(activity.window.decorView)

    /**
     * Skips a hidden view and everything under it, and returns the first visible Button,
     * depth-first, whose label equals the text exactly.
     */
    private fun find(view: View, text: String): View? = when {
        view.visibility != View.VISIBLE -> null
        view is Button && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    fun click(activity: Activity, text: String) {
        // When nothing matches, the error lists the screen's texts, showing what was there
        // instead.
        val view = find(activity.window.decorView, text) ?: error("no '$text' on screen: ${screen(activity)}")
        view.performClick()
        // Runs what the click posted to the main thread before the next step reads the screen.
        ShadowLooper.idleMainLooper()
    }

    /** Presses calculator keys; each character is one key label ("C", "⌫" and "=" included). */
    fun type(activity: Activity, keys: String) = keys.forEach { click(activity, it.toString()) }

    /**
     * The display is found by its accessibility description rather than its text, which changes
     * with every key.
     */
    fun display(activity: Activity): String =
        find(activity.window.decorView) { it.contentDescription == activity.getString(R.string.a11y_calculator_display) }
            .let { (it as TextView).text.toString() }

    /**
     * Unlike the Button search, this one also matches hidden views.
     */
    private fun find(view: View, match: (View) -> Boolean): View? = when {
        match(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), match) }
        else -> null
    }

    /** Runs setup, relaunches the calculator and types the passcode: the repository opens. */
    fun unlock(killCode: String = "911", decoy: String? = null): MainActivity {
        launch()
        val passcode = runSetup(killCode = killCode, decoy = decoy)
        // The activity built after setup reads the stored codes; its controller is kept in
        // unlocked so MeshHarness.close can tear it down.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        unlocked = controller
        val main = controller.get()
        type(main, "$passcode=")
        // Unlocked means the repository is open and no "=" key is left on screen.
        waitFor { ChatRepository.isInitialized() && screen(main).none { it == "=" } }
        return main
    }

    fun launchedContext(): android.content.Context = org.robolectric.RuntimeEnvironment.getApplication()

    /**
     * Polls every 20 ms, idling the main looper between checks, and fails with "timed out" after
     * the timeout, one minute by default.
     */
    fun waitFor(timeoutMs: Long = 60_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /** Answers the open dialog: types into its field and presses its positive button. */
    fun answerDialog(text: String) {
        // Only the latest dialog is answered, so it must be the one the last click opened.
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        findEdit(dialog.window!!.decorView)!!.setText(text)
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun findEdit(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEdit(view.getChildAt(it)) }
        else -> null
    }

    /** Waits for the activity to start the next one (setup finishes on the IO dispatcher). */
    fun nextStarted(activity: Activity, timeoutMs: Long = 20_000): Intent {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            // Reading the recorded intent consumes it, so a later call sees the following start.
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        error("no activity started")
    }

    /**
     * Runs the whole guided setup on SetupActivity with the suggested passcode. Returns the passcode.
     */
    fun runSetup(killCode: String = "911", decoy: String? = null, nickname: String = "Anonymous", skinLabel: String = "Dark"): String {
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        click(setup, setup.getString(R.string.setup_understand))
        click(setup, "English")
        // Read from the screen before the suggestion is accepted, while the passcode page still
        // shows it.
        val passcode = setup.userPasscodeSuggested()
        click(setup, setup.getString(R.string.setup_passcode_use_suggested))
        // The passcode must be confirmed twice.
        repeat(2) { confirm(setup, passcode) }
        // The default "911" is taken with the keep button; any other kill code goes through the
        // customize dialog.
        if (killCode == "911") click(setup, setup.getString(R.string.setup_kill_keep))
        else { click(setup, setup.getString(R.string.setup_kill_customize)); answerDialog(killCode) }
        if (decoy == null) click(setup, setup.getString(R.string.setup_decoy_skip))
        else { click(setup, setup.getString(R.string.setup_decoy_setup)); answerDialog(decoy) }
        // The first visible field on this page takes the nickname.
        visibleEdit(setup.window.decorView)!!.setText(nickname)
        click(setup, setup.getString(R.string.action_continue))
        click(setup, skinLabel)
        click(setup, setup.getString(R.string.setup_complete_confirm))
        // Setup starts the next activity only after its background work ends, so this waits for
        // that start.
        nextStarted(setup)
        return passcode
    }

    fun confirm(setup: SetupActivity, code: String) {
        visibleEdit(setup.window.decorView)!!.setText(code)
        click(setup, setup.getString(R.string.action_continue))
    }

    fun screenEdits(activity: Activity): List<EditText> {
        val found = mutableListOf<EditText>()
        fun walk(view: View) {
            if (view is EditText && view.visibility == View.VISIBLE) found.add(view)
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity.window.decorView)
        return found
    }

    /** The text field on screen. */
    fun screenEdit(activity: Activity): EditText = visibleEdit(activity.window.decorView)!!

    /**
     * Returns the first visible EditText, depth-first, skipping hidden subtrees.
     */
    private fun visibleEdit(view: View): EditText? = when {
        view.visibility != View.VISIBLE -> null
        view is EditText -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { visibleEdit(view.getChildAt(it)) }
        else -> null
    }

    /** The suggested passcode as the passcode screen shows it ("4 8 2 ..."). */
    private fun SetupActivity.userPasscodeSuggested(): String =
        screen(this).first { it.matches(Regex("(\\d )+\\d")) }.replace(" ", "")
}
