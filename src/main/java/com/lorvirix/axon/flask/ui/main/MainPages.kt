/*
 * Each function returns a new fragment instance for one of the main screen's tabs.
 */
package com.lorvirix.axon.flask.ui.main

import androidx.fragment.app.Fragment
import com.lorvirix.axon.flask.ui.profile.ProfileFragment
import com.lorvirix.axon.flask.ui.resources.ResourcesFragment
import com.lorvirix.axon.flask.ui.tasks.TasksFragment

/* The pages of the main screen's tabs. */

fun tasksPagerFragment(): Fragment = TasksFragment()

fun resourcesPagerFragment(): Fragment = ResourcesFragment()

fun profilePagerFragment(): Fragment = ProfileFragment()
