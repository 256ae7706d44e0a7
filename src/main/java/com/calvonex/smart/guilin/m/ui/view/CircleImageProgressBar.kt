/*
 * Draws a circular progress ring that starts at the top and sweeps clockwise as progress grows,
 * with a center bitmap inside the ring and an optional smaller foreground bitmap over its middle.
 * The init block reads radius, stroke width, color and center image from styled attributes, then
 * fixes the three drawing rectangles once. onMeasure sizes the view to the ring's diameter plus
 * padding, and onDraw paints the arc and then both bitmaps in that space. The public setters swap
 * bitmaps and trigger a redraw and relayout.
 */
package com.calvonex.smart.guilin.m.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.widget.ProgressBar
import com.calvonex.smart.guilin.m.R

class CircleImageProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : ProgressBar(context, attrs, defStyle) {

    //画笔
    private var mReachedProgressPaint: Paint

    //进度半径
    private val mRadius: Float

    private val DEFAULT_RADIUS = 20f
    private val DEFAULT_HEIGHT_REACHED_PROGRESS_BAR = 2f
    /**
     * The hex literal is too large for Int, so Kotlin types it as Long and toInt keeps its low 32
     * bits.
     */
    private val DEFAULT_COLOR = 0xfffc00d1.toInt()

    //画弓形的区域
    private val mRectF: RectF
    private val mImageRectF: RectF
    private val mForegroundRectF: RectF

    private var centerImg : Bitmap ? = null
    private var foregroundImg: Bitmap? = null

    /**
     * This is null when no attributes are passed, and every useOrDefault call then falls back to
     * its default. It is recycled at the end of init, so it must not be read after construction.
     */
    private val styledAttributes = attrs?.let {
        context.obtainStyledAttributes(it, R.styleable.CircleImageProgressBar, defStyle, 0)
    }
    private var mProgressColor: Int
        get() = mReachedProgressPaint.color
        set(color) {
            mReachedProgressPaint.color = color
            invalidate()
        }
    /**
     * Changing the width here updates the paint only; the rectangles built in init keep their
     * original insets.
     */
    private var mReachedProgressBarWidth: Float
        get() = mReachedProgressPaint.strokeWidth
        set(height) {
            mReachedProgressPaint.strokeWidth = height
            invalidate()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        var realWidth = widthMeasureSpec
        var realHeight = heightMeasureSpec
        // Any mode other than EXACTLY is replaced by an exact size of diameter plus padding, e.g.
        // a radius of 40px with 10px padding per side gives 100px.
        if (heightMode != MeasureSpec.EXACTLY) {
            val expectedHeight = (paddingTop + paddingBottom +
                    mRadius * 2 ).toInt()
            realHeight = MeasureSpec.makeMeasureSpec(expectedHeight, MeasureSpec.EXACTLY)
        }
        if (widthMode != MeasureSpec.EXACTLY) {
            val expectedWidth = (paddingLeft + paddingRight +
                    mRadius * 2 ).toInt()
            realWidth = MeasureSpec.makeMeasureSpec(expectedWidth, MeasureSpec.EXACTLY)
        }
        super.onMeasure(realWidth, realHeight)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.save()
        canvas.translate(paddingLeft.toFloat(), paddingTop.toFloat())
        // For example, progress 25 of max 100 gives 90 degrees. Because the division is
        // floating-point, a max of 0 gives NaN or infinity rather than an exception.
        val sweepAngle = progress * 1.0f / max * 360
        // In Android's arc angles 0 is at three o'clock and angles grow clockwise, so 270 starts
        // the sweep at the top.
        canvas.drawArc(mRectF, 270f, sweepAngle, false, mReachedProgressPaint)
        if (centerImg != null) {
            // A null source rect scales the whole bitmap to fill the target rectangle.
            canvas.drawBitmap(centerImg!!, null, mImageRectF, mReachedProgressPaint)
        } else {
            Log.d("CircleImageProgressBar", "centerImg IS NULL")
        }

        if (foregroundImg != null) {
            canvas.drawBitmap(foregroundImg!!, null, mForegroundRectF, mReachedProgressPaint)
        } else {
            Log.d("CircleImageProgressBar", "foregroundImg IS NULL")
        }

        canvas.restore()
    }

    fun setCenterImg(resId: Int) {
        centerImg = BitmapFactory.decodeResource(resources, resId)
        invalidate()
        requestLayout()
    }

    fun setCenterImg(path: String?) {
        // A null or empty path leaves the current image unchanged.
        if (!TextUtils.isEmpty(path)) {
            centerImg = BitmapFactory.decodeFile(path)
            invalidate()
            requestLayout()
        }
    }

    fun setForegroundImg(resId: Int) {
        foregroundImg = BitmapFactory.decodeResource(resources, resId)
        invalidate()
        requestLayout()
    }

    fun removeForegroundImg() {
        // recycle frees the pixels before the reference is dropped, and onDraw then skips the null
        // image.
        foregroundImg?.recycle()
        foregroundImg = null
        invalidate()
        requestLayout()
    }

    private fun makeProgressPaint(color: Int, width: Float): Paint {
        val paint = Paint()
        paint.color = color
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = width
        // Round caps extend each end of the arc slightly beyond the swept angle.
        paint.strokeCap = Paint.Cap.ROUND
        return paint
    }

    /**
     * dp 2 px
     */
    private fun dp2px(dpVal: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dpVal, resources.displayMetrics
        )
    }

    /**
     * sp 2 px
     */
    private fun sp2px(spVal: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, spVal,
            resources.displayMetrics
        )
    }
    /**
     * This runs after the property initializers above, so styledAttributes is already obtained
     * here.
     */
    init {
        //获取自定义的属性的值
        mRadius = styledAttributes.useOrDefault(dp2px(DEFAULT_RADIUS)) { typedArray, value ->
            typedArray.getDimension(2, value)
        }

        //获取图片
        val centerImgId = styledAttributes.useOrDefault(-1) { typedArray, value ->
            typedArray.getResourceId(0, value)
        }
        centerImg = BitmapFactory.decodeResource(resources, centerImgId)

        //初始化已经走过的进度条的画笔
        mReachedProgressPaint = makeProgressPaint(
            styledAttributes.useOrDefault(DEFAULT_COLOR) { typedArray, value ->
                typedArray.getColor(3, value)
            },
            styledAttributes.useOrDefault(dp2px(DEFAULT_HEIGHT_REACHED_PROGRESS_BAR)) { typedArray, value ->
                typedArray.getDimension(1, value)
            }
        )

        //设置弓形区域
        mRectF = RectF(
            mReachedProgressBarWidth / 2, mReachedProgressBarWidth / 2,
            mRadius * 2 - mReachedProgressBarWidth / 2, mRadius * 2 - mReachedProgressBarWidth / 2)
        // The stroke is centered on the arc path, so the arc rectangle is inset by half the width
        // and this one by the full width. With radius 40 and width 4, the arc uses 2..78 and the
        // image uses 4..76, just inside the ring. Both read mReachedProgressBarWidth, which needs
        // the paint created above.
        mImageRectF = RectF(mReachedProgressBarWidth, mReachedProgressBarWidth,
            mRadius * 2 - mReachedProgressBarWidth, mRadius * 2 - mReachedProgressBarWidth)
        // This is the middle third of the diameter: with radius 30 the rectangle spans 20..40 on
        // both axes.
        mForegroundRectF = RectF(2 * mRadius / 3, 2 * mRadius / 3,
            mRadius * 2 - 2 * mRadius / 3, mRadius * 2 - 2 * mRadius / 3)

        //回收控件属性
        styledAttributes?.recycle()

    }

    // Applies usage to the receiver when present, otherwise returns the default
    fun <T, R> T?.useOrDefault(o: R, usage: (T, R) -> R): R =
        if (this != null) usage(this, o)
        else o
}
