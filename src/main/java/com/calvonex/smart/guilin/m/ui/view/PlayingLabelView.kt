/*
 * An image view whose opacity fades between full and 30% for as long as it is started. start
 * replaces any running fade, and stop cancels it and restores full opacity. Detaching from the
 * window also stops it, so an infinite animator is not left running for a view that is no longer
 * shown.
 */
package com.calvonex.smart.guilin.m.ui.view

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

/** The "audio is playing" label: its image pulses while playing. */
class PlayingLabelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : ImageView(context, attrs, defStyle) {

    private var animator: ObjectAnimator? = null

    /** Starts pulsing after [delay] ms. */
    fun start(delay: Int) {
        // The previous animator is cancelled first, so repeated calls never stack two animators on
        // alpha.
        stop()
        animator = ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0.3f).apply {
            setDuration(500)
            startDelay = delay.toLong()
            // REVERSE combined with INFINITE gives 1 → 0.3 → 1 → … with each half taking 500 ms.
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            start()
        }
    }

    fun stop() {
        animator?.cancel()
        animator = null
        // cancel leaves alpha wherever the fade happened to be, so it is reset to full.
        alpha = 1f
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }
}
