/*
 * Runs a nine-screen first-run wizard inside one activity. Every screen is built once as a
 * full-size LinearLayout, and all of them are stacked in a single FrameLayout; showStep hides them
 * all and then reveals the one for the current index. Each screen's buttons write the user's
 * choice into the state fields and call showStep with the next index, so language, passcode, kill
 * code, optional decoy, nickname and skin fill in strictly in step order, while the back key
 * lowers the index by one. The kill-switch screen opens only after the passcode has been typed
 * back correctly PASSCODE_CONFIRM_COUNT times in a row. The last screen starts a coroutine that
 * runs completeSetup on the IO dispatcher and then replaces the whole task with MainActivity.
 */
package com.galvitor.chat

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.galvitor.chat.security.SecureStorage
import com.galvitor.chat.ui.calculator.skins.CalculatorSkinType
import com.galvitor.chat.ui.calculator.skins.CalculatorSkins
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * SETUP ACTIVITY: Noob-Proof Guided Setup
 *
 * Flow:
 * 1. Warning (No Recovery)
 * 2. Language Selection
 * 3. Secure Passcode
 * 4. Double Confirmation
 * 5. Kill Switch
 * 6. Decoy Passcode (Optional)
 * 7. Identity
 * 8. Appearance
 * 9. Completion
 */
class SetupActivity : AppCompatActivity() {

    /**
     * Index from 0 to 8 of the screen now showing. Only showStep assigns it, and onBackPressed
     * reads it to pick the previous screen.
     */
    private var currentStep = 0

    // State
    internal var selectedLanguage: String = "en"
    /**
     * The suggestion must be set before buildUI runs, because createPasscodeStep copies it into a
     * TextView once at build time and never refreshes that view.
     */
    private var generatedPasscode: String = ""
    /**
     * Holds either the copied suggestion or a custom code from the dialog. The confirm check, the
     * kill-code and decoy dialogs, and the final screen all compare against or display this value.
     */
    internal var userPasscode: String = ""
    /**
     * Counts consecutive correct entries on the confirm screen. It is reset to zero when a
     * passcode is picked, on every entry into step 3, and on any mismatch.
     */
    private var confirmationCount = 0
    /**
     * Starts at the application default. The keep button writes the default back, so returning to
     * step 4 and keeping it discards an earlier custom value.
     */
    internal var killCode: String = CalcChatApplication.DEFAULT_KILL_CODE
    /**
     * Null means no decoy. The skip button sets null again, even if a decoy was accepted on an
     * earlier pass through step 5.
     */
    internal var decoyCode: String? = null
    /**
     * Read from nicknameInput only when Continue is tapped on step 6; until then it keeps this
     * initial value.
     */
    internal var nickname: String = "Anonymous"
    /**
     * Overwritten only by a tap on one of the skin buttons in step 7.
     */
    internal var selectedSkin: CalculatorSkinType = CalculatorSkinType.MATERIAL_DARK

    // UI References
    private lateinit var containerWarning: LinearLayout
    /**
     * Each container is built once in buildUI and stays attached for the life of the activity;
     * only its visibility changes.
     */
    private lateinit var containerLanguage: LinearLayout
    private lateinit var containerPasscode: LinearLayout
    private lateinit var containerConfirm: LinearLayout
    private lateinit var containerKillSwitch: LinearLayout
    private lateinit var containerDecoy: LinearLayout
    private lateinit var containerIdentity: LinearLayout
    private lateinit var containerSkin: LinearLayout
    private lateinit var containerComplete: LinearLayout

    /**
     * These view fields are assigned as side effects inside the create*Step builders, so they
     * exist only after buildUI has run. updateConfirmUI, verifyConfirmation, the identity Continue
     * button and updateCompleteUI all depend on that.
     */
    private lateinit var confirmTitle: TextView
    private lateinit var confirmInput: EditText
    private lateinit var nicknameInput: EditText
    private lateinit var completePasscodeDisplay: TextView
    private lateinit var colorPreview: View

    /**
     * The scope uses the Main dispatcher, so launched blocks touch views directly. Its
     * SupervisorJob keeps a failed child from cancelling the scope itself. The scope is not tied
     * to the lifecycle on its own, so onDestroy cancels it by hand.
     */
    private val scope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.Dispatchers.Main + kotlinx.coroutines.SupervisorJob()
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window's content, including the passcode shown on steps 2 and 8,
        // out of screenshots and non-secure displays. It is set before any content view exists.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        // onCreate ignores savedInstanceState, so a recreated activity asks for a new suggestion,
        // rebuilds every view, and starts again at step 0 with the field defaults.
        generatedPasscode = SecureStorage.generateSecurePasscode(8)

        // The order is required: showStep writes to the lateinit containers, which exist only once
        // buildUI has assigned them.
        buildUI()
        showStep(0)
    }

    /**
     * Every create*Step returns a MATCH_PARENT layout, so the nine containers overlap exactly
     * inside the FrameLayout, and only visibility decides which one is seen.
     */
    private fun buildUI() {
        val root = FrameLayout(this)
        root.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        // 0xFF121212 is larger than Int.MAX_VALUE, so Kotlin types the literal as Long. toInt
        // keeps the low 32 bits, giving the negative Int that Android reads as an opaque ARGB
        // color. Every color literal in this class follows the same pattern.
        root.setBackgroundColor(0xFF121212.toInt())

        // Create each step container
        containerWarning = createWarningStep()
        containerLanguage = createLanguageStep()
        containerPasscode = createPasscodeStep()
        containerConfirm = createConfirmStep()
        containerKillSwitch = createKillSwitchStep()
        containerDecoy = createDecoyStep()
        containerIdentity = createIdentityStep()
        containerSkin = createSkinStep()
        containerComplete = createCompleteStep()

        // Everything starts hidden so that nothing shows before showStep(0) picks the first
        // screen.
        listOf(
            containerWarning, containerLanguage, containerPasscode, containerConfirm,
            containerKillSwitch, containerDecoy, containerIdentity, containerSkin, containerComplete
        ).forEach {
            it.visibility = View.GONE
            root.addView(it)
        }

        setContentView(root)
    }

    /**
     * Hides all nine containers and then reveals one. An index outside 0 to 8 matches no branch,
     * so it leaves every screen hidden while still being stored in currentStep.
     */
    private fun showStep(step: Int) {
        currentStep = step

        listOf(
            containerWarning, containerLanguage, containerPasscode, containerConfirm,
            containerKillSwitch, containerDecoy, containerIdentity, containerSkin, containerComplete
        ).forEach { it.visibility = View.GONE }

        // Only steps 3 and 8 show values chosen during the wizard, so only they refresh their
        // views here; the other screens stay as they were built.
        when (step) {
            0 -> containerWarning.visibility = View.VISIBLE
            1 -> containerLanguage.visibility = View.VISIBLE
            2 -> containerPasscode.visibility = View.VISIBLE
            // Each visit, also back from the next step, starts the two confirmations over, and the
            // title and input are refreshed.
            3 -> {
                containerConfirm.visibility = View.VISIBLE
                confirmationCount = 0
                updateConfirmUI()
            }
            4 -> containerKillSwitch.visibility = View.VISIBLE
            5 -> containerDecoy.visibility = View.VISIBLE
            6 -> containerIdentity.visibility = View.VISIBLE
            7 -> containerSkin.visibility = View.VISIBLE
            // The final screen reads userPasscode at display time, so it always shows the code
            // that was just confirmed.
            8 -> {
                containerComplete.visibility = View.VISIBLE
                updateCompleteUI()
            }
        }
    }

    // ========================================================================
    // STEP 0: WARNING
    // ========================================================================

    private fun createWarningStep() = LinearLayout(this).apply {
        // Lays out the no-recovery warning: an icon, a title, four bullet lines and a bottom
        // button that is the only way forward from step 0.
        orientation = LinearLayout.VERTICAL
        // setPadding takes raw pixels, not dp, so this spacing, like every padding and margin in
        // this class, looks different across screen densities.
        setPadding(48, 100, 48, 48)
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        // Warning icon
        val iconText = TextView(context).apply {
            text = "⚠️"
            textSize = 64f
            gravity = android.view.Gravity.CENTER
        }
        addView(iconText)

        // Title
        val title = TextView(context).apply {
            text = getString(R.string.setup_warning_title)
            textSize = 24f
            setTextColor(0xFFFFFFFF.toInt())
            gravity = android.view.Gravity.CENTER
            setPadding(0, 32, 0, 32)
        }
        addView(title)

        // Warning points
        val warnings = listOf(
            R.string.setup_warning_1,
            R.string.setup_warning_2,
            R.string.setup_warning_3,
            R.string.setup_warning_4
        )
        // Each of the four string resources becomes its own line with a bullet prefix, in list
        // order.
        warnings.forEach { resId ->
            val point = TextView(context).apply {
                text = "• ${getString(resId)}"
                textSize = 16f
                setTextColor(0xFFCCCCCC.toInt())
                setPadding(0, 8, 0, 8)
            }
            addView(point)
        }

        // Spacer
        addView(View(context).apply {
            // A spacer with height 0 and weight 1 takes all the leftover vertical space, which
            // pushes the button to the bottom of the screen.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
            )
        })

        // Button
        val btn = Button(context).apply {
            text = getString(R.string.setup_understand)
            setBackgroundColor(0xFFFF5722.toInt())
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 18f
            setPadding(32, 24, 32, 24)
            setOnClickListener { showStep(1) }
        }
        addView(btn)
    }

    // ========================================================================
    // STEP 1: LANGUAGE
    // ========================================================================

    private fun createLanguageStep(): LinearLayout {
        // Pairs a stored language code with its name written in that language. Only the code
        // reaches selectedLanguage.
        val languages = listOf(
            "en" to "English",
            "es" to "Español",
            "fr" to "Français",
            "pt" to "Português",
            "ar" to "العربية",
            "hi" to "हिन्दी",
            "bn" to "বাংলা",
            "ru" to "Русский",
            "ja" to "日本語",
            "zh" to "中文",
            "he" to "עברית",
            "tr" to "Türkçe"
        )

        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 80, 48, 48)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )

            addView(TextView(context).apply {
                text = "🌍 ${getString(R.string.setup_language_title)}"
                textSize = 24f
                setTextColor(0xFFFFFFFF.toInt())
                gravity = android.view.Gravity.CENTER
                setPadding(0, 0, 0, 32)
            })

            // Giving the ScrollView height 0 and weight 1 lets it fill the space under the title,
            // so a long list scrolls instead of pushing past the screen.
            val scrollView = ScrollView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
                )
            }

            val langContainer = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
            }

            languages.forEach { (code, name) ->
                val btn = Button(context).apply {
                    text = name
                    textSize = 18f
                    // The highlight is decided once, when buildUI runs, while selectedLanguage
                    // still holds its initial value. Later choices do not recolor any button.
                    setBackgroundColor(if (code == selectedLanguage) 0xFF4CAF50.toInt() else 0xFF333333.toInt())
                    setTextColor(0xFFFFFFFF.toInt())
                    setPadding(24, 16, 24, 16)
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { setMargins(0, 8, 0, 8) }
                    // A single tap both records the language and moves on; there is no separate
                    // confirm action.
                    setOnClickListener {
                        selectedLanguage = code
                        showStep(2)
                    }
                }
                langContainer.addView(btn)
            }

            scrollView.addView(langContainer)
            addView(scrollView)
        }
    }

    // ========================================================================
    // STEP 2: PASSCODE
    // ========================================================================

    private fun createPasscodeStep() = LinearLayout(this).apply {
        // Offers the generated code or a custom one. Either path resets the confirmation count and
        // opens step 3.
        orientation = LinearLayout.VERTICAL
        setPadding(48, 80, 48, 48)
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        addView(TextView(context).apply {
            text = "🔐 ${getString(R.string.setup_passcode_title)}"
            textSize = 24f
            setTextColor(0xFFFFFFFF.toInt())
            gravity = android.view.Gravity.CENTER
            setPadding(0, 0, 0, 16)
        })

        addView(TextView(context).apply {
            text = getString(R.string.setup_passcode_subtitle)
            textSize = 14f
            setTextColor(0xFFAAAAAA.toInt())
            gravity = android.view.Gravity.CENTER
            setPadding(0, 0, 0, 32)
        })

        addView(TextView(context).apply {
            text = getString(R.string.setup_passcode_suggested)
            textSize = 16f
            setTextColor(0xFFCCCCCC.toInt())
            gravity = android.view.Gravity.CENTER
        })

        addView(TextView(context).apply {
            // Spaces the characters out to make them easier to read; for example, "12345678" is
            // shown as "1 2 3 4 5 6 7 8".
            text = generatedPasscode.toCharArray().joinToString(" ")
            textSize = 32f
            setTextColor(0xFF4CAF50.toInt())
            gravity = android.view.Gravity.CENTER
            // A monospaced font gives every digit the same width, which keeps the spaced-out code
            // aligned.
            typeface = android.graphics.Typeface.MONOSPACE
            setPadding(0, 24, 0, 24)
            setBackgroundColor(0xFF1E1E1E.toInt())
        })

        addView(Button(context).apply {
            text = getString(R.string.setup_passcode_use_suggested)
            textSize = 16f
            setBackgroundColor(0xFF4CAF50.toInt())
            setTextColor(0xFFFFFFFF.toInt())
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 32, 0, 16) }
            // The confirmation count is cleared here as well as in showStep(3), so a fresh
            // passcode always needs the full run of confirmations.
            setOnClickListener {
                userPasscode = generatedPasscode
                confirmationCount = 0
                showStep(3)
            }
        })

        addView(Button(context).apply {
            text = getString(R.string.setup_passcode_create_own)
            textSize = 16f
            setBackgroundColor(0xFF333333.toInt())
            setTextColor(0xFFFFFFFF.toInt())
            setOnClickListener { showCustomPasscodeDialog() }
        })

        addView(TextView(context).apply {
            text = "\n" + getString(R.string.setup_passcode_minimum) + "\n" +
                    getString(R.string.setup_passcode_recommended)
            textSize = 12f
            setTextColor(0xFF888888.toInt())
            gravity = android.view.Gravity.CENTER
            setPadding(0, 32, 0, 0)
        })
    }

    /**
     * Asks for a custom numeric passcode. The numeric input type limits the soft keyboard; it does
     * not validate the text.
     */
    private fun showCustomPasscodeDialog() {
        val input = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            hint = "Enter 6+ digit passcode"
            setTextColor(0xFFFFFFFF.toInt())
            setHintTextColor(0xFF888888.toInt())
        }

        // The AlertDialog closes on either button, so a rejected code means the user has to tap
        // Create again to reopen the dialog.
        android.app.AlertDialog.Builder(this)
            .setTitle("Create Your Passcode")
            .setView(input)
            .setPositiveButton("Use This") { _, _ ->
                val code = input.text.toString()
                // Only the length is checked. For example, if MIN_PASSCODE_LENGTH were 6, "12345"
                // would be rejected with a toast and the wizard would stay on step 2, while
                // "123456" would become userPasscode and open step 3.
                if (code.length >= CalcChatApplication.MIN_PASSCODE_LENGTH) {
                    userPasscode = code
                    confirmationCount = 0
                    showStep(3)
                } else {
                    Toast.makeText(this, "Passcode must be at least 6 digits", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ========================================================================
    // STEP 3: DOUBLE CONFIRMATION
    // ========================================================================

    private fun createConfirmStep() = LinearLayout(this).apply {
        // Builds the confirm screen once. Its title and input are the shared fields that
        // updateConfirmUI rewrites and verifyConfirmation reads.
        orientation = LinearLayout.VERTICAL
        setPadding(48, 80, 48, 48)
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        confirmTitle = TextView(context).apply {
            textSize = 24f
            setTextColor(0xFFFFFFFF.toInt())
            gravity = android.view.Gravity.CENTER
            setPadding(0, 0, 0, 32)
        }
        addView(confirmTitle)

        addView(TextView(context).apply {
            text = getString(R.string.setup_confirm_instruction)
            textSize = 14f
            setTextColor(0xFFAAAAAA.toInt())
            gravity = android.view.Gravity.CENTER
            setPadding(0, 0, 0, 32)
        })

        confirmInput = EditText(context).apply {
            // The password variation masks the typed digits, so the user must recall the passcode
            // rather than copy what they see.
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
            textSize = 32f
            setTextColor(0xFFFFFFFF.toInt())
            gravity = android.view.Gravity.CENTER
            setBackgroundColor(0xFF1E1E1E.toInt())
            setPadding(24, 24, 24, 24)
        }
        addView(confirmInput)

        addView(View(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
            )
        })

        addView(Button(context).apply {
            text = getString(R.string.action_continue)
            textSize = 18f
            setBackgroundColor(0xFF4CAF50.toInt())
            setTextColor(0xFFFFFFFF.toInt())
            // Each tap checks exactly one entry; the input is cleared after every check.
            setOnClickListener { verifyConfirmation() }
        })
    }

    /**
     * The title shows the next attempt number. For example, if PASSCODE_CONFIRM_COUNT is 2, it
     * reads (1/2) at first and (2/2) after one correct entry. Clearing the input makes every
     * attempt start from an empty field.
     */
    private fun updateConfirmUI() {
        confirmTitle.text = "✓ ${getString(R.string.setup_confirm_title)} (${confirmationCount + 1}/${CalcChatApplication.PASSCODE_CONFIRM_COUNT})"
        confirmInput.setText("")
    }

    /**
     * Compares the entry with userPasscode as exact strings. With a required count of 2, the
     * sequence correct, wrong, correct, correct goes 1, 0, 1, 2, and only that final 2 opens step
     * 4, because any mismatch sets the count back to zero and the correct entries must be
     * consecutive.
     */
    private fun verifyConfirmation() {
        val entered = confirmInput.text.toString()
        if (entered == userPasscode) {
            confirmationCount++
            if (confirmationCount >= CalcChatApplication.PASSCODE_CONFIRM_COUNT) {
                // Reaching the required count moves straight to the kill-switch step without a
                // success toast.
                showStep(4)
            } else {
                Toast.makeText(this, getString(R.string.setup_confirm_success), Toast.LENGTH_SHORT).show()
                updateConfirmUI()
            }
        } else {
            Toast.makeText(this, getString(R.string.setup_confirm_mismatch), Toast.LENGTH_LONG).show()
            confirmationCount = 0
            updateConfirmUI()
        }
    }

    // ========================================================================
    // STEP 4: KILL SWITCH
    // ========================================================================

    private fun createKillSwitchStep() = LinearLayout(this).apply {
        // Lets the user keep the default kill code or set a custom one; both paths then open step
        // 5.
        orientation = LinearLayout.VERTICAL
        setPadding(48, 80, 48, 48)
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        addView(TextView(context).apply {
            text = "🚨 ${getString(R.string.setup_kill_title)}"
            textSize = 24f
            setTextColor(0xFFFF5722.toInt())
            gravity = android.view.Gravity.CENTER
            setPadding(0, 0, 0, 16)
        })

        addView(TextView(context).apply {
            text = getString(R.string.setup_kill_subtitle)
            textSize = 16f
            setTextColor(0xFFCCCCCC.toInt())
            gravity = android.view.Gravity.CENTER
            setPadding(0, 0, 0, 32)
        })

        addView(TextView(context).apply {
            text = getString(R.string.setup_kill_default)
            textSize = 20f
            setTextColor(0xFFFF5722.toInt())
            gravity = android.view.Gravity.CENTER
            setPadding(0, 16, 0, 32)
        })

        addView(Button(context).apply {
            text = getString(R.string.setup_kill_keep)
            textSize = 16f
            setBackgroundColor(0xFFFF5722.toInt())
            setTextColor(0xFFFFFFFF.toInt())
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 16, 0, 16) }
            // This also undoes a custom code chosen on an earlier pass through this step.
            setOnClickListener {
                killCode = CalcChatApplication.DEFAULT_KILL_CODE
                showStep(5)
            }
        })

        addView(Button(context).apply {
            text = getString(R.string.setup_kill_customize)
            textSize = 16f
            setBackgroundColor(0xFF333333.toInt())
            setTextColor(0xFFFFFFFF.toInt())
            setOnClickListener { showCustomKillCodeDialog() }
        })

        addView(TextView(context).apply {
            text = "\n⚠️ ${getString(R.string.setup_kill_warning)}"
            textSize = 14f
            setTextColor(0xFFFF5722.toInt())
            gravity = android.view.Gravity.CENTER
            setPadding(0, 32, 0, 0)
        })
    }

    /**
     * Accepts a custom numeric kill code. Unlike the passcode and decoy dialogs, it sets no
     * minimum length.
     */
    private fun showCustomKillCodeDialog() {
        val input = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            hint = "Enter kill code (e.g., 000)"
            setTextColor(0xFFFFFFFF.toInt())
        }

        android.app.AlertDialog.Builder(this)
            .setTitle("Custom Kill Code")
            .setView(input)
            .setPositiveButton("Use This") { _, _ ->
                val code = input.text.toString()
                // Rejects an empty entry and an entry equal to the passcode. For example, with
                // passcode "123456", "000" is accepted, while "" and "123456" only show a toast
                // and leave the wizard on step 4.
                if (code.isNotEmpty() && code != userPasscode) {
                    killCode = code
                    showStep(5)
                } else {
                    Toast.makeText(this, "Kill code must be different from passcode", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ========================================================================
    // STEP 5: DECOY PASSCODE
    // ========================================================================

    private fun createDecoyStep() = LinearLayout(this).apply {
        // The decoy is optional: one button opens a dialog to set it, the other skips it. Either
        // way the wizard goes to step 6 once a decoy is accepted or skipped.
        orientation = LinearLayout.VERTICAL
        setPadding(48, 80, 48, 48)
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        addView(TextView(context).apply {
            text = "🎭 ${getString(R.string.setup_decoy_title)}"
            textSize = 24f
            setTextColor(0xFFFFFFFF.toInt())
            gravity = android.view.Gravity.CENTER
            setPadding(0, 0, 0, 16)
        })

        addView(TextView(context).apply {
            text = getString(R.string.setup_decoy_subtitle)
            textSize = 16f
            setTextColor(0xFFCCCCCC.toInt())
            gravity = android.view.Gravity.CENTER
            setPadding(0, 0, 0, 16)
        })

        addView(TextView(context).apply {
            text = getString(R.string.setup_decoy_description)
            textSize = 14f
            setTextColor(0xFF888888.toInt())
            gravity = android.view.Gravity.CENTER
            setPadding(0, 0, 0, 32)
        })

        addView(View(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
            )
        })

        addView(Button(context).apply {
            text = getString(R.string.setup_decoy_setup)
            textSize = 16f
            setBackgroundColor(0xFF9C27B0.toInt())
            setTextColor(0xFFFFFFFF.toInt())
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 16, 0, 16) }
            // On acceptance, the dialog is the only place decoyCode is set to a non-null value.
            setOnClickListener { showDecoySetupDialog() }
        })

        addView(Button(context).apply {
            text = getString(R.string.setup_decoy_skip)
            textSize = 16f
            setBackgroundColor(0xFF333333.toInt())
            setTextColor(0xFFFFFFFF.toInt())
            // Clearing here means skipping always wins over any decoy set earlier in the same
            // session.
            setOnClickListener {
                decoyCode = null
                showStep(6)
            }
        })
    }

    private fun showDecoySetupDialog() {
        val input = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            hint = "Enter decoy passcode"
            setTextColor(0xFFFFFFFF.toInt())
        }

        android.app.AlertDialog.Builder(this)
            .setTitle("Decoy Passcode")
            .setMessage("This code will show innocent fake content instead of your real chats.")
            .setView(input)
            .setPositiveButton("Set Decoy") { _, _ ->
                val code = input.text.toString()
                // All three conditions must hold. For example, with passcode "123456" and kill
                // code "000": "654321" is accepted; "123456" fails the passcode check; "000" fails
                // both the length check and the kill-code check.
                if (code.length >= CalcChatApplication.MIN_PASSCODE_LENGTH && code != userPasscode && code != killCode) {
                    decoyCode = code
                    showStep(6)
                } else {
                    Toast.makeText(this, "Decoy must be 6+ digits and different from other codes", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ========================================================================
    // STEP 6: IDENTITY
    // ========================================================================

    private fun createIdentityStep() = LinearLayout(this).apply {
        // Collects the nickname. The value is read into the nickname field only when Continue is
        // tapped, so the text typed here doesn't reach the field on its own.
        orientation = LinearLayout.VERTICAL
        setPadding(48, 80, 48, 48)
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        addView(TextView(context).apply {
            text = "👤 ${getString(R.string.setup_identity_title)}"
            textSize = 24f
            setTextColor(0xFFFFFFFF.toInt())
            gravity = android.view.Gravity.CENTER
            setPadding(0, 0, 0, 16)
        })

        addView(TextView(context).apply {
            text = getString(R.string.setup_identity_subtitle)
            textSize = 14f
            setTextColor(0xFFAAAAAA.toInt())
            gravity = android.view.Gravity.CENTER
            setPadding(0, 0, 0, 32)
        })

        nicknameInput = EditText(context).apply {
            hint = getString(R.string.setup_identity_nickname_hint)
            textSize = 20f
            setTextColor(0xFFFFFFFF.toInt())
            setHintTextColor(0xFF888888.toInt())
            setBackgroundColor(0xFF1E1E1E.toInt())
            setPadding(24, 24, 24, 24)
            // Prefilling the same value as the field default means an untouched input gives the
            // same nickname as clearing it.
            setText("Anonymous")
        }
        addView(nicknameInput)

        addView(TextView(context).apply {
            text = "\n" + getString(R.string.setup_identity_color)
            textSize = 14f
            setTextColor(0xFFAAAAAA.toInt())
            setPadding(0, 32, 0, 8)
        })

        // A fixed 100 by 100 pixel square; nothing in this class changes its color after it is
        // built.
        colorPreview = View(context).apply {
            layoutParams = LinearLayout.LayoutParams(100, 100)
            setBackgroundColor(0xFF4CAF50.toInt())
        }
        addView(colorPreview)

        addView(View(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
            )
        })

        addView(Button(context).apply {
            text = getString(R.string.action_continue)
            textSize = 18f
            setBackgroundColor(0xFF4CAF50.toInt())
            setTextColor(0xFFFFFFFF.toInt())
            setOnClickListener {
                // Only a truly empty string falls back to "Anonymous"; a nickname made only of
                // spaces is kept as typed.
                nickname = nicknameInput.text.toString().ifEmpty { "Anonymous" }
                showStep(7)
            }
        })
    }

    // ========================================================================
    // STEP 7: APPEARANCE
    // ========================================================================

    private fun createSkinStep() = LinearLayout(this).apply {
        // Lists every skin as a button drawn in that skin's own colors, so the list works as a
        // preview. A tap records the skin and opens the final screen.
        orientation = LinearLayout.VERTICAL
        setPadding(48, 80, 48, 48)
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        addView(TextView(context).apply {
            text = "🎨 ${getString(R.string.setup_skin_title)}"
            textSize = 24f
            setTextColor(0xFFFFFFFF.toInt())
            gravity = android.view.Gravity.CENTER
            setPadding(0, 0, 0, 32)
        })

        val scrollView = ScrollView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
            )
        }

        val skinContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }

        // Pairs each skin type with its localized label; the list order is the order shown on
        // screen.
        val skins = listOf(
            CalculatorSkinType.MATERIAL_DARK to getString(R.string.skin_material_dark),
            CalculatorSkinType.MATERIAL_LIGHT to getString(R.string.skin_material_light),
            CalculatorSkinType.IOS_STYLE to getString(R.string.skin_ios),
            CalculatorSkinType.SAMSUNG_STYLE to getString(R.string.skin_samsung),
            CalculatorSkinType.RETRO_LCD to getString(R.string.skin_retro),
            CalculatorSkinType.SCIENTIFIC to getString(R.string.skin_scientific),
            CalculatorSkinType.MINIMALIST to getString(R.string.skin_minimalist),
            CalculatorSkinType.HIGH_CONTRAST to getString(R.string.skin_high_contrast)
        )

        skins.forEach { (type, name) ->
            val skin = CalculatorSkins.getSkin(type)
            val btn = Button(context).apply {
                text = name
                textSize = 16f
                setBackgroundColor(skin.backgroundColor)
                setTextColor(skin.displayTextColor)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 8, 0, 8) }
                // As with the language list, a single tap both chooses the skin and advances.
                setOnClickListener {
                    selectedSkin = type
                    showStep(8)
                }
            }
            skinContainer.addView(btn)
        }

        scrollView.addView(skinContainer)
        addView(scrollView)
    }

    // ========================================================================
    // STEP 8: COMPLETE
    // ========================================================================

    private fun createCompleteStep() = LinearLayout(this).apply {
        // Shows the chosen passcode one last time, with a single button that ends the wizard.
        orientation = LinearLayout.VERTICAL
        setPadding(48, 80, 48, 48)
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        addView(TextView(context).apply {
            text = "✅ ${getString(R.string.setup_complete_title)}"
            textSize = 28f
            setTextColor(0xFF4CAF50.toInt())
            gravity = android.view.Gravity.CENTER
            setPadding(0, 0, 0, 32)
        })

        addView(TextView(context).apply {
            text = getString(R.string.setup_complete_subtitle)
            textSize = 16f
            setTextColor(0xFFCCCCCC.toInt())
            gravity = android.view.Gravity.CENTER
        })

        // The text is left empty here and filled by updateCompleteUI each time step 8 is shown.
        completePasscodeDisplay = TextView(context).apply {
            textSize = 36f
            setTextColor(0xFF4CAF50.toInt())
            gravity = android.view.Gravity.CENTER
            typeface = android.graphics.Typeface.MONOSPACE
            setBackgroundColor(0xFF1E1E1E.toInt())
            setPadding(32, 32, 32, 32)
        }
        addView(completePasscodeDisplay)

        addView(TextView(context).apply {
            text = "\n${getString(R.string.setup_complete_memorize)}\n" +
                    getString(R.string.setup_complete_never_again)
            textSize = 18f
            setTextColor(0xFFFF5722.toInt())
            gravity = android.view.Gravity.CENTER
            setPadding(0, 32, 0, 32)
        })

        addView(View(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
            )
        })

        addView(Button(context).apply {
            text = getString(R.string.setup_complete_confirm)
            textSize = 18f
            setBackgroundColor(0xFF4CAF50.toInt())
            setTextColor(0xFFFFFFFF.toInt())
            // Once: a second tap while the setup work runs would run it again
            setOnClickListener { isEnabled = false; finishSetup() }
        })
    }

    /**
     * Uses the same digit spacing as the suggestion on step 2, for example "1 2 3 4 5 6".
     */
    private fun updateCompleteUI() {
        completePasscodeDisplay.text = userPasscode.toCharArray().joinToString(" ")
    }

    /**
     * The block starts on the Main dispatcher, switches to IO only for completeSetup, then resumes
     * on Main to navigate. If onDestroy cancels the scope while completeSetup runs, withContext
     * throws CancellationException when it returns, so the navigation and finish never run.
     */
    private fun finishSetup() {
        scope.launch {
            withContext(kotlinx.coroutines.Dispatchers.IO) {
                completeSetup()
            }

            // Navigate to main (calculator)
            startActivity(Intent(this@SetupActivity, MainActivity::class.java).apply {
                // CLEAR_TASK together with NEW_TASK replaces the whole task with MainActivity, so
                // pressing back there cannot return to this wizard.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            })
            // finish is called after startActivity, so the task is never left without a visible
            // activity.
            finish()
        }
    }

    /**
     * Cancels whatever finishSetup launched, because the scope is not tied to the activity's
     * lifecycle.
     */
    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    /**
     * Moves back one screen, and hands the key to the default handling only on step 0. Dialogs
     * don't change currentStep, and going back into step 3 restarts the confirmations, as showStep
     * describes.
     */
    override fun onBackPressed() {
        if (currentStep > 0) {
            showStep(currentStep - 1)
        } else {
            super.onBackPressed()
        }
    }
}
