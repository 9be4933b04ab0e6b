/*
 * Lists the supported locales and lets the user confirm one, in a first-run or a profile style.
 * onActivityCreated reads the style from the activity intent's extra_arguments bundle, calls
 * setStyle to set up the toolbar, list and confirm button, then asks the view model to fetch
 * locales. The studyLocales observer builds a LanguageAdapter whose tap callback calls
 * viewModel.localeSelected, and the localeSelected observer then enables or shows the confirm
 * button. On confirm, first-run hands the locale to the shared initial-configuration view model
 * and pops the navigation stack, while profile returns it to the caller and finishes the activity.
 */
package com.lorvirix.axon.flask.ui.languageselection

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.activity.addCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.StyledAppCompatActivity
import com.lorvirix.axon.flask.ui.initialconfiguration.InitialConfigurationViewModel
import com.lorvirix.axon.flask.utils.MDLog
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.observe

import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class LanguageSelectionFragment : Fragment() {

    private val viewModel: LanguageSelectionViewModel by viewModel()
    private val initialConfigurationViewModel: InitialConfigurationViewModel by sharedViewModel()

    /**
     * Starts as first-run. onActivityCreated overwrites it only when the intent carries the
     * extra_arguments bundle, and a missing key inside that bundle also yields first-run.
     */
    private var style: Int? = LanguageSelectionActivity.FIRST_RUN_STYLE

    private fun addObservers() {
        observe(viewModel.studyLocales) {
            onStudyLocalesChanged(it)
        }
        observe(viewModel.localeSelected) {
            onSelectedLocaleChanged(it)
        }
    }

    /**
     * Every emission turns the confirm text white. First-run only enables the button; profile
     * shows it when showConfirmBar is true and hides it otherwise. Any other style changes only
     * the color.
     */
    private fun onSelectedLocaleChanged(showConfirmBar: Boolean) {
        MDLog.d("***", "onSelectedLocaleChanged - showConfirmBar: $showConfirmBar")
        updateConfirmActionColor(R.color.white)
        when (style) {
            LanguageSelectionActivity.FIRST_RUN_STYLE -> requireView().findViewById<TextView>(R.id.confirmAction)?.isEnabled =
                true
            LanguageSelectionActivity.PROFILE_STYLE -> requireView().findViewById<TextView>(R.id.confirmAction)?.visibility =
                if (showConfirmBar) View.VISIBLE else View.GONE
        }
    }

    /**
     * Each emitted list replaces the adapter, so tap state starts over. The callback also tells
     * the view model whether this is the profile style.
     */
    private fun onStudyLocalesChanged(locales: List<String>) {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.languagesRecyclerView)
        recyclerView.run {
            adapter =
                LanguageAdapter(locales, viewModel.currentLocale) {
                    viewModel.localeSelected(
                        it,
                        style == LanguageSelectionActivity.PROFILE_STYLE
                    )
                }
        }
    }

    /**
     * The click listener captures this parameter, not the field, so later writes to the field
     * don't change what confirm does.
     */
    private fun setStyle(style: Int?) {
        val activity = activity as StyledAppCompatActivity
        activity.supportActionBar?.title = getString(R.string.choose_language)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.languagesRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<TextView>(R.id.confirmAction).setOnClickListener {
            // Confirm does nothing until the view model holds a selected locale.
            viewModel.selectedLocale?.let { selectedLocale ->
                viewModel.confirmPreferredLocale()
                // Any style other than first-run, null included, takes the result path.
                when (style) {
                    LanguageSelectionActivity.FIRST_RUN_STYLE -> {
                        initialConfigurationViewModel.processLanguageSelection(selectedLocale)
                        findNavController().popBackStack()
                    }

                    else -> {
                        val intent = Intent()
                        viewModel.confirmPreferredLocale()
                        // The caller receives the locale under LOCALE_EXTRA with RESULT_OK.
                        intent.putExtra(LOCALE_EXTRA, selectedLocale)
                        activity.setResult(Activity.RESULT_OK, intent)
                        activity.finish()
                    }
                }

            }
        }
        // The button starts grey; onSelectedLocaleChanged turns it white once a locale is picked.
        updateConfirmActionColor(R.color.disabled_grey)
        when (style) {
            // First run: no up arrow, and Next is shown but disabled until a selection arrives.
            LanguageSelectionActivity.FIRST_RUN_STYLE -> {
                activity.supportActionBar?.setDisplayHomeAsUpEnabled(false)
                requireView().findViewById<TextView>(R.id.confirmAction)?.isEnabled = false
                requireView().findViewById<TextView>(R.id.confirmAction)?.text =
                    context?.getLocalizedString(
                        viewModel.currentLocale,
                        R.string.fragment_language_selection_style_next
                    )
                requireView().findViewById<TextView>(R.id.confirmAction)?.visibility = View.VISIBLE
            }
            // Profile: up arrow shown, and Done is enabled but hidden until a selection emits
            // true.
            LanguageSelectionActivity.PROFILE_STYLE -> {
                activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
                requireView().findViewById<TextView>(R.id.confirmAction)?.isEnabled = true
                requireView().findViewById<TextView>(R.id.confirmAction)?.text =
                    context?.getLocalizedString(
                        viewModel.currentLocale,
                        R.string.fragment_language_selection_style_done
                    )
                requireView().findViewById<TextView>(R.id.confirmAction).visibility = View.GONE
            }
        }
    }

    private fun updateConfirmActionColor(color: Int) {
        // Skipped when the fragment has no context.
        context?.let { context ->
            requireView().findViewById<TextView>(R.id.confirmAction)
                .setTextColor(ContextCompat.getColor(context, color))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.intent?.extras?.getBundle("extra_arguments")?.let { arguments ->
            style = arguments.getInt(
                LanguageSelectionActivity.SELECTION_STYLE,
                LanguageSelectionActivity.FIRST_RUN_STYLE
            )
        }
        MDLog.d("***", "style: $style")
        setStyle(style)
        // Fetching last means the list already has its layout manager and the button its listener
        // when studyLocales delivers.
        viewModel.fetchSupportedLocales()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // This runs before onActivityCreated reads the intent, so style still holds its initial
        // first-run value here.
        if (style == LanguageSelectionActivity.FIRST_RUN_STYLE) {
            // Tied to this fragment's lifecycle; back closes the activity rather than popping the
            // navigation stack.
            requireActivity().onBackPressedDispatcher.addCallback(this) {
                requireActivity().finish()
            }
        }
        return inflater.inflate(R.layout.fragment_language_selection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers start once the view exists, because both handlers call requireView.
        addObservers()
    }

    companion object {
        /**
         * Key under which the profile flow returns the chosen locale.
         */
        const val LOCALE_EXTRA = "locale_extra"
    }
}
