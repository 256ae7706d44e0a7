/*
 * Resizes a whole view tree in place by one factor, the screen width over 1080. Each view's sizes,
 * margins, paddings and text size are multiplied, and its children are visited recursively.
 * Because it multiplies the current values, calling it twice on the same tree scales it twice.
 */
package com.calvonex.smart.guilin.m.util

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** Scales a view tree laid out in pixels for a 1080 px wide design to the screen width. */
object SupportMultipleScreensUtil {

    private const val DESIGN_WIDTH = 1080f

    fun scale(view: View) {
        // For example, a 1440 px wide screen gives about 1.333, so a view 300 px wide becomes 400
        // px.
        scale(view, view.resources.displayMetrics.widthPixels / DESIGN_WIDTH)
    }

    private fun scale(view: View, factor: Float) {
        // toInt truncates, so each scaled value can lose up to one pixel.
        fun Int.scaled() = (this * factor).toInt()
        view.layoutParams?.let { lp ->
            if (lp.width > 0) lp.width = lp.width.scaled()
            if (lp.height > 0) lp.height = lp.height.scaled()
            if (lp is ViewGroup.MarginLayoutParams) {
                lp.setMargins(lp.leftMargin.scaled(), lp.topMargin.scaled(), lp.rightMargin.scaled(), lp.bottomMargin.scaled())
            }
            // The params are set back so that the view requests a new layout with the changed
            // values.
            view.layoutParams = lp
        }
        view.setPadding(view.paddingLeft.scaled(), view.paddingTop.scaled(), view.paddingRight.scaled(), view.paddingBottom.scaled())
        // textSize is already in px, so it is set back in px to avoid a second density conversion.
        if (view is TextView) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.textSize * factor)
        if (view is ViewGroup) for (i in 0 until view.childCount) scale(view.getChildAt(i), factor)
    }
}
