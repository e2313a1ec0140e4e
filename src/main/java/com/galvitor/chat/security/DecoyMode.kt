/*
 * Stores a second code's hash next to the passcode data and builds a screen of fixed notes
 * entirely in code, with no layout file.
 */
package com.galvitor.chat.security

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.galvitor.chat.R

/**
 * The decoy code opens a harmless notes screen instead of the chats.
 */
object DecoyMode {

    const val KEY_DECOY_HASH = "decoy_code_hash"

    /** Stores the decoy code's hash with the salt the passcode uses, so one hash checks all codes. */
    fun setupDecoyMode(context: Context, code: String) {
        // Without a stored salt the call returns silently and nothing is saved, so the passcode
        // setup must run first.
        val salt = SecureStorage.getSalt(context) ?: return
        SecureStorage.getEncryptedPrefs(context).edit()
            .putString(KEY_DECOY_HASH, SecureStorage.hashPasscode(code, salt))
            .apply()
    }

    fun createNotesView(context: Context): View {
        // Three pairs of title and content string resources, each rendered as a heading over a
        // shaded body.
        val notes = listOf(
            R.string.decoy_note_shopping to R.string.decoy_note_shopping_content,
            R.string.decoy_note_todo to R.string.decoy_note_todo_content,
            R.string.decoy_note_recipe to R.string.decoy_note_recipe_content
        )
        val list = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // setPadding takes pixels, so the spacing varies with screen density.
            setPadding(48, 48, 48, 48)
        }
        notes.forEach { (title, content) ->
            list.addView(TextView(context).apply {
                text = context.getString(title)
                textSize = 20f
                setTextColor(0xFFFFFFFF.toInt())
                setPadding(0, 32, 0, 8)
            })
            list.addView(TextView(context).apply {
                text = context.getString(content)
                textSize = 16f
                setTextColor(0xFFCCCCCC.toInt())
                setBackgroundColor(0xFF1E1E1E.toInt())
                setPadding(24, 24, 24, 24)
            })
        }
        // A ScrollView holds one direct child, hence the LinearLayout that wraps every note.
        return ScrollView(context).apply {
            setBackgroundColor(0xFF121212.toInt())
            addView(list)
        }
    }
}
