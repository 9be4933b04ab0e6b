/*
 * Hosts the language selection screen by inflating its layout and making its toolbar the action
 * bar; its companion holds the extras key and style codes that the fragment reads.
 */
package com.lorvirix.axon.flask.ui.languageselection

import android.os.Bundle

import androidx.appcompat.widget.Toolbar

import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.StyledAppCompatActivity

class LanguageSelectionActivity : StyledAppCompatActivity() {

    companion object {
        const val SELECTION_STYLE = "extras_localization_selection_style"

        // style codes
        const val FIRST_RUN_STYLE = 0x00
        const val PROFILE_STYLE = 0x01
    }

    /**
     * Back moves the task to the background instead of finishing this screen.
     */
    override fun onBackPressed() {
        moveTaskToBack(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language_selection)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
    }

}
