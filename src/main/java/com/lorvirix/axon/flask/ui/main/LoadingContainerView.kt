/*
 * Paints a two-colour horizontal gradient and pulses its own alpha between 1 and 0.6 every 600 ms
 * until stopped.
 */
package com.lorvirix.axon.flask.ui.main

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.ColorInt

/** The main screen's loading banner: a gradient in the study's colours that pulses while shown. */
class LoadingContainerView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val pulse = ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0.6f).apply {
        duration = 600
        repeatMode = ValueAnimator.REVERSE
        repeatCount = ValueAnimator.INFINITE
    }

    fun setColors(@ColorInt gradientPrincipal: Int, @ColorInt gradientSecondary: Int) {
        background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(gradientPrincipal, gradientSecondary))
    }

    fun startImageLoadingAnimation() = pulse.start()

    fun stopImageLoadingAnimation() {
        // Cancelling leaves alpha at whatever value the pulse reached, so it is reset to fully
        // opaque.
        pulse.cancel()
        alpha = 1f
    }
}
