package com.lorvirix.axon.flask.ui

import androidx.appcompat.app.AppCompatActivity

/**
 * Base class of the app's screens that take the app theme; the language screen's fragment relies
 * on its host being one.
 */
open class StyledAppCompatActivity : AppCompatActivity()
