/*
 * Drawable for a fill gauge. draw first paints the whole bitmap grey and faint, then clips to the
 * part below the level line and paints the bitmap again in colour. When the gauge is neither empty
 * nor full and an amplitude is set, the clip edge is one sine period across the width; otherwise
 * it is a straight line. Level changes and the setters only invalidate, and all geometry is worked
 * out again in each draw.
 */
package com.calvonex.smart.guilin.m.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Shows a bitmap resource grey and faint, filled in full colour from below up to its level
 * (0 to 10000), with a sine wave edge of [setWaveAmplitude] px.
 */
class WaveDrawable(context: Context, drawableRes: Int) : Drawable() {

    /**
     * Decoded once at construction. A resource that is not a bitmap makes decodeResource return
     * null, which throws here.
     */
    private val bitmap: Bitmap = BitmapFactory.decodeResource(context.resources, drawableRes)
            ?: throw IllegalArgumentException("Not a bitmap resource: $drawableRes")
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val emptyPaint = Paint(Paint.FILTER_BITMAP_FLAG).apply {
        // Saturation 0 turns this copy grey, and alpha 80 out of 255 makes it faint.
        colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
        alpha = 80
    }
    private val wave = Path()
    private var amplitude = 0

    fun setWaveAmplitude(amplitude: Int) {
        this.amplitude = amplitude
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        canvas.drawBitmap(bitmap, null, b, emptyPaint)
        // Level 0 puts the line at the bottom and 10000 at the top. For example, height 200 at
        // level 2500 gives top = bottom − 50.
        val top = b.bottom - b.height() * level / 10000f
        val save = canvas.save()
        // At exactly empty or full, a wave would leave a coloured sliver or a grey gap, so the
        // flat clip keeps those two states exact.
        if (amplitude > 0 && level in 1..9999) {
            wave.reset()
            wave.moveTo(b.left.toFloat(), b.bottom.toFloat())
            // The wave is sampled every 4 px. The phase runs from 0 to 2π over the width, giving
            // one period, and coerceAtLeast(1) avoids dividing by zero on empty bounds. Because
            // the loop may stop short of b.right, the path then goes explicitly to the right edge
            // before closing.
            for (x in b.left..b.right step 4) {
                val phase = 2 * Math.PI * (x - b.left) / b.width().coerceAtLeast(1)
                wave.lineTo(x.toFloat(), top + amplitude * Math.sin(phase).toFloat())
            }
            wave.lineTo(b.right.toFloat(), top)
            wave.lineTo(b.right.toFloat(), b.bottom.toFloat())
            wave.close()
            canvas.clipPath(wave)
        } else {
            canvas.clipRect(b.left.toFloat(), top, b.right.toFloat(), b.bottom.toFloat())
        }
        canvas.drawBitmap(bitmap, null, b, paint)
        // Restoring the saved count undoes whichever clip was applied, so later drawing on the
        // canvas is not clipped.
        canvas.restoreToCount(save)
    }

    override fun onLevelChange(level: Int): Boolean {
        invalidateSelf()
        // Returning true tells Drawable that the appearance changed with the level.
        return true
    }

    override fun getIntrinsicWidth() = bitmap.width

    override fun getIntrinsicHeight() = bitmap.height

    override fun setAlpha(alpha: Int) {
        // setAlpha and setColorFilter affect only the coloured layer. The grey layer keeps its own
        // filter and alpha 80.
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Suppress("OverridingDeprecatedMember", "DEPRECATION")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
