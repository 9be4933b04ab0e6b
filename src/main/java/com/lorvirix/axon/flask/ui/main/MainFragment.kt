/*
 * Runs the app's main screen, where a bottom navigation bar drives a ViewPager2 whose pages come
 * from the menuItems map, keyed by menu item id. Pages are matched to menu items by their position
 * in the bottom bar's menu, so removing the resources item for logged-out users shrinks the tab
 * count and the page count together. The shared tasks view model drives the loading banner, its
 * text and the task badge, and the main view model supplies study colours and configuration error
 * events. Picking a tab moves the pager and stores the tab id, and the page callback then retitles
 * the action bar.
 */
package com.lorvirix.axon.flask.ui.main

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.extensions.redirectToLaunchActivity
import com.lorvirix.axon.flask.ui.profile.ProfileViewModel
import com.lorvirix.axon.flask.ui.resources.ResourcesViewModel
import com.lorvirix.axon.flask.ui.tasks.TasksViewModel
import com.lorvirix.axon.flask.utils.MDLog
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.observe
import kotlinx.android.synthetic.main.fragment_main.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The main fragment for the application. This displays the different main menu based on the user login
 * and the task status.
 * <p>
 *     The main fragment is responsible for:
 * <ul>
 *      <li>Initialising the bottom bar navigation</li>
 *      <li>Displaying different menu fragment (Tasks / Resources / Profile)</li>
 *      <li>Displaying the number of available tasks as a badge on the tasks tab</li>
 * </ul>
 */
class MainFragment : Fragment(), BottomNavigationView.OnNavigationItemSelectedListener {
    /**
     * Scoped to this fragment, while the three sharedViewModel fields below come from the
     * activity's scope and are shared with the pages.
     */
    private val viewModel: MainViewModel by viewModel()
    private val tasksViewModel: TasksViewModel by sharedViewModel()
    private val profileViewModel: ProfileViewModel by sharedViewModel()
    private val resourcesViewModel: ResourcesViewModel by sharedViewModel()
    private val preferences: PatientAppPreferences by inject()

    /**
     * Frame animation taken from the loadingAnimation view's background in onViewCreated; it stays
     * null before that, so the safe calls skip start and stop.
     */
    var animation: AnimationDrawable? = null


    /**
     * Returns the index in this menu of the first menu item with the given [item], or throws
     */
    private fun Menu.indexOf(item: MenuItem): Int {
        // Linear scan by equality; the index it returns is used directly as the pager position.
        for (index in 0 until this.size()) {
            if (item == this.getItem(index)) {
                return index
            }
        }
        throw IllegalArgumentException("item not found in menu: $item")
    }

    private fun initializeBottomBar(@ColorInt themeColor: Int, newTasks: Int) {
        // The listener is set before the tasks item is selected, so that selection can reach
        // onNavigationItemSelected.
        bottomBar.setOnNavigationItemSelectedListener(this@MainFragment)
        bottomBar.selectedItemId = R.id.menu_tasks
        updateBottomBarBadgeValue(themeColor, newTasks)
    }

    private fun showConfigError() {
        // The message uses the stored preferred locale, and the activity finishes once the toast
        // is queued.
        val message = getLocalizedString(requireContext(), preferences.preferredLocale, R.string.configuration_error)

        showToast(message)
        requireActivity().finish()
    }

    /**
     * Unlike showConfigError, this sends the user back to the launch activity instead of only
     * finishing.
     */
    private fun showConfigurationError() {
        (activity as AppCompatActivity).redirectToLaunchActivity()
    }

    /**
     * Shows or hides the container and starts or stops both its image animation and the frame
     * animation held in animation.
     */
    private fun showLoadingBanner(show: Boolean) {

        if (show) {
            mainLoadingContainer.visibility = View.VISIBLE
            mainLoadingContainer.startImageLoadingAnimation()
            animation?.start()
        } else {
            mainLoadingContainer?.visibility = View.GONE
            mainLoadingContainer?.stopImageLoadingAnimation()
            animation?.stop()
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    private fun updateActionbarTitle() {
        // The title is found from the pager position, then the menu item at that position, then
        // its menuItems title. For a logged-out user, position 1 is menu_profile, because
        // resources was removed. getValue throws for an id missing from the map.
        val item = bottomBar.menu.getItem(mainViewPager.currentItem)
        val menuId = item.itemId
        val title = getLocalizedString(requireContext(), preferences.preferredLocale, menuItems.getValue(menuId).titleStringId)
        (activity as AppCompatActivity).supportActionBar?.title = title
    }

    private fun updateBottomBarBadgeValue(@ColorInt themeColor: Int, newTasks: Int) {

        // Any earlier badge with id badgeText is removed first, so repeated availableTasks updates
        // replace the badge instead of adding more.
        val itemView = bottomBar.findViewById<View>(R.id.menu_tasks) as BottomNavigationItemView
        val oldBadgeView = itemView.findViewById<View>(R.id.badgeText)

        if (oldBadgeView != null) {
            itemView.removeView(oldBadgeView)
        }

        val badgeView = LayoutInflater.from(context)
            .inflate(R.layout.view_bottom_navigation_badge, itemView, false) as TextView

        // The badge layout's background must be a GradientDrawable, or this cast throws. With 3
        // tasks the badge shows "3" on a shape tinted with the given colour.
        val shape = badgeView.background as GradientDrawable

        badgeView.text = newTasks.toString()
        shape.setColor(themeColor)

        itemView.addView(badgeView)
    }

    /**
     * Map that contains the menu for the bottom bar navigation. This map links the menu item
     * ids with the fragments to display and the menu title
     */
    @SuppressLint("UseSparseArrays")
    val menuItems = HashMap<Int, PagerItem>().apply {
        // The factories are lambdas, so each page fragment is built only when the adapter asks for
        // its position.
        this[R.id.menu_tasks] = PagerItem({ tasksPagerFragment() }, R.string.tab_item_tasks_title, R.id.menu_tasks)
        this[R.id.menu_resources] =
            PagerItem({ resourcesPagerFragment() }, R.string.tab_item_resources_title, R.id.menu_resources)
        this[R.id.menu_profile] = PagerItem({ profilePagerFragment() }, R.string.tab_item_profile_title, R.id.menu_profile)
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The tab titles are reloaded in the current preferred locale before the result is passed
        // to the profile, tasks and resources view models in that order.
        bottomBar.menu.findItem(R.id.menu_tasks)?.title = getLocalizedString(requireContext(), preferences.preferredLocale, R.string.tab_item_tasks_title)
        bottomBar.menu.findItem(R.id.menu_resources)?.title = getLocalizedString(requireContext(), preferences.preferredLocale, R.string.tab_item_resources_title)
        bottomBar.menu.findItem(R.id.menu_profile)?.title = getLocalizedString(requireContext(), preferences.preferredLocale, R.string.tab_item_profile_title)
        profileViewModel.handleActivityResult(requestCode, resultCode, data)
        tasksViewModel.handleActivityResult(requestCode, resultCode, data)
        resourcesViewModel.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (activity as AppCompatActivity).apply {
            // Installs the layout toolbar as the action bar and paints it with the study's primary
            // colour.
            supportActionBar.apply {
                setSupportActionBar(this@MainFragment.toolbar)
                supportActionBar?.setBackgroundDrawable(ColorDrawable(viewModel.studyConfiguration.colorPrimary))
            }
        }


        // Enables the options menu callback, which sets the first action bar title.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        updateActionbarTitle()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val menu = bottomBar.menu
        // The index in the live menu matches the adapter position even after the resources item is
        // removed. Returning true keeps the item shown as selected.
        val selectedIndex = menu.indexOf(item)
        mainViewPager.currentItem = selectedIndex
        preferences.currentMainTabId = item.itemId
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(tasksViewModel) {
            // Handling some events
            observe(this@MainFragment, loading, ::showLoadingBanner)
            observe(this@MainFragment, loadingText) { loadingTextView?.text = it }
            // The badge count is the size of the available task list, tinted with the study
            // primary colour.
            observe(this@MainFragment, availableTasks) { tasks ->
                updateBottomBarBadgeValue(viewModel.studyConfiguration.colorPrimary, tasks.size)
            }
        }

        with(viewModel) {
            // If reading the study configuration throws IllegalAccessException, the bottom bar
            // setup, the gradient colours and both error observers are skipped, and only a log
            // entry is written.
            try {
                initializeBottomBar(studyConfiguration.colorPrimary, 0)
                mainLoadingContainer.setColors(studyConfiguration.gradientPrincipal, studyConfiguration.gradientSecondary)
                observe(this@MainFragment, configError) { showConfigError() }
                observe(this@MainFragment, studyConfigurationError) { showConfigurationError() }
            } catch (exception: IllegalAccessException) {
                MDLog.e(TAG, "Study configuration is null. We need to do the initialisation again")
            }
        }

        mainLoadingContainer.startImageLoadingAnimation()
        loadingAnimation.setBackgroundResource(R.drawable.flask_loader)
        // The flask_loader background must be an AnimationDrawable, or this cast throws.
        animation = loadingAnimation?.background as AnimationDrawable
        animation?.start()


        // Hiding the resources bottom menu item if user is not logged in
        if (!viewModel.isUserLoggedIn()) {
            // This runs before the adapter is attached at the end of this method, so getItemCount
            // sees the final menu size.
            bottomBar.menu.removeItem(R.id.menu_resources)
        }

        // The action bar is retitled on every page change, including changes made by tab
        // selection.
        mainViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateActionbarTitle()
            }
        })

        mainViewPager.adapter = MenuPagerAdapter()
        // Swiping is disabled, so pages change only through the bottom bar, which keeps the bar's
        // selection and the pager in step.
        mainViewPager.isUserInputEnabled = false
    }

    /**
     * One tab: a factory for its page fragment, a title string resource and the menu id, which is
     * also its key in menuItems.
     */
    data class PagerItem(
        val createFrag: () -> Fragment,
        @StringRes val titleStringId: Int,
        @IdRes val menuId: Int
    )

    companion object {
        const val TAG = "MainFragment"
    }

    inner class MenuPagerAdapter : FragmentStateAdapter(this@MainFragment) {
        /**
         * The count and the pages are read from the live bottom bar menu through requireView, so
         * the adapter works only while the fragment's view exists.
         */
        override fun getItemCount(): Int {
            return requireView().findViewById<BottomNavigationView>(R.id.bottomBar).menu.size()
        }

        override fun createFragment(position: Int): Fragment {
            val item = requireView().findViewById<BottomNavigationView>(R.id.bottomBar).menu.getItem(position)
            val menuId = item.itemId
            return menuItems.getValue(menuId).createFrag()
        }
    }
}
