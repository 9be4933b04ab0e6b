/*
 * Hosts the initial configuration navigation and passes invitation tokens to the view model.
 * Tokens come from the c_invite_token query parameter of the data URI on the launching or new
 * intent. Screenshots are blocked with FLAG_SECURE, and back presses go first to the fragment in
 * nav_host_fragment.
 */
package com.lorvirix.axon.flask.ui.initialconfiguration

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager

import androidx.navigation.findNavController

import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.StyledAppCompatActivity
import com.lorvirix.axon.flask.ui.main.MainActivity

import org.koin.androidx.viewmodel.ext.android.viewModel

class InitialConfigurationActivity : StyledAppCompatActivity() {

    private val viewModel by viewModel<InitialConfigurationViewModel>()

    override fun onBackPressed() {
        supportFragmentManager.findFragmentById(R.id.nav_host_fragment).let {
            // The fragment may consume the back press. Otherwise the activity finishes rather than
            // popping the back stack.
            if (it is MainActivity.OnBackPressedListener && it.onBackPressed())
                return
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Checked before setContentView, so a duplicate launcher start finishes without inflating
        // a layout or reading a token.
        if (!isTaskRoot && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.action != null && intent.action == Intent.ACTION_MAIN) {
            // Started again from the launcher on top of an existing task.
            finish()
            return
        }

        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        setContentView(R.layout.activity_initial_configuration)

        // Only the creating intent is read here. Intents delivered to the running activity arrive
        // through onNewIntent.
        intent?.data?.getQueryParameter("c_invite_token")?.let {
            viewModel.setInviteToken(it)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.data?.getQueryParameter("c_invite_token")?.let {
            // A token arriving while running first pops back to the configuration screen.
            findNavController(R.id.nav_host_fragment).popBackStack(R.id.initialConfigurationFragment, false)
            viewModel.invitationTokenReceivedFromNewIntent(it)
        }
    }
}
