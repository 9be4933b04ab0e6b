/*
 * Shows the preferred language and a button that opens the language screen in profile style, and
 * decides which activity results are that screen's answer. The fragment only renders two LiveData
 * of a view model it shares with its activity. The language screen is started from the activity,
 * so its result reaches the activity's onActivityResult, where isLanguageResult picks it out by
 * LANGUAGE_REQUEST before ProfileViewModel.handleActivityResult reloads the texts.
 */
package com.lorvirix.axon.flask.ui.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.languageselection.LanguageSelectionActivity
import com.lorvirix.axon.flask.ui.languageselection.LanguageSelectionFragment
import com.lorvirix.axon.flask.utils.observe
import kotlinx.android.synthetic.main.fragment_profile.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/** The Profile tab: the language, changed on the language screen in profile style. */
class ProfileFragment : Fragment() {

    /**
     * Scoped to the host activity, so code in the activity that receives the language result
     * reaches this same instance.
     */
    private val viewModel: ProfileViewModel by sharedViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_profile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to viewLifecycleOwner so the observers end with the view, and a recreated view
        // does not stack a second pair on the same LiveData.
        observe(viewLifecycleOwner, viewModel.language) { profileLanguage.text = it }
        observe(viewLifecycleOwner, viewModel.changeLanguage) { changeLanguageButton.text = it }
        changeLanguageButton.setOnClickListener {
            // The language screen reads its style from the bundle stored under "extra_arguments";
            // PROFILE_STYLE picks the profile layout of that screen.
            val arguments = bundleOf(LanguageSelectionActivity.SELECTION_STYLE to LanguageSelectionActivity.PROFILE_STYLE)
            val intent = Intent(requireContext(), LanguageSelectionActivity::class.java).putExtra("extra_arguments", arguments)
            // Started through the activity, not the fragment, so the result comes back with
            // request code 2 to the activity's onActivityResult.
            requireActivity().startActivityForResult(intent, LANGUAGE_REQUEST)
        }
    }

    companion object {
        /**
         * Must differ from TasksViewModel.TASK_REQUEST (1), because both results come back to the
         * same activity and are told apart only by this code.
         */
        const val LANGUAGE_REQUEST = 2

        /** Whether an activity result is a new locale from the language screen this tab opened. */
        fun isLanguageResult(requestCode: Int, resultCode: Int, data: Intent?) = requestCode == LANGUAGE_REQUEST &&
            resultCode == Activity.RESULT_OK && data?.hasExtra(LanguageSelectionFragment.LOCALE_EXTRA) == true
    }
}
