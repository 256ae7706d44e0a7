/*
 * Bobs a view up and down forever by animating translationY between 0 and minus the height.
 * attachToView first clears any earlier target, so one Jumper moves at most one view at a time.
 * clearAnim cancels the animation and puts the view back at translation 0.
 */
package com.calvonex.smart.guilin.m.util

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View

/** Makes a view jump [height] px up and down, each way in [duration] ms, until [clearAnim]. */
class Jumper(private val duration: Int, private val height: Int) {

    private var animator: ObjectAnimator? = null
    private var target: View? = null

    fun attachToView(view: View, listener: Animator.AnimatorListener?) {
        clearAnim()
        target = view
        animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f, -height.toFloat()).apply {
            // The this@Jumper qualifier is needed because inside apply, a bare duration would
            // resolve to the animator's own duration property.
            setDuration(this@Jumper.duration.toLong())
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            // The listener receives the repeats of the infinite animation, and the cancel and end
            // events when clearAnim runs.
            if (listener != null) addListener(listener)
            start()
        }
    }

    fun clearAnim() {
        animator?.cancel()
        animator = null
        // cancel leaves the view wherever it was in the bounce, so the offset is reset by hand.
        target?.translationY = 0f
        target = null
    }
}
