/*
 * Lets an activity's content draw behind a transparent status bar. On Lollipop and later, the
 * window draws the bar background itself in a transparent colour and lays content out fullscreen.
 * On KitKat it falls back to the translucent status flag, and older versions get no change. The
 * constructor argument is not used.
 */
package com.calvonex.smart.guilin.m.util.translucentbar

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager

/** Makes the status bar transparent so the layout draws under it. */
class TranslucentBarManager(@Suppress("UNUSED_PARAMETER") activity: Activity) {

    @Suppress("DEPRECATION")
    fun transparent(activity: Activity) {
        val window = activity.window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // While the translucent flag is set, statusBarColor has no effect, so the flag is
            // cleared before the colour is set.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // LAYOUT_FULLSCREEN lets content extend under the bar, and LAYOUT_STABLE keeps the
            // reported insets steady. Views must handle the inset themselves to avoid overlapping
            // the bar.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            window.statusBarColor = Color.TRANSPARENT
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }
}
