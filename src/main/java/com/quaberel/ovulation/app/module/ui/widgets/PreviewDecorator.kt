/*
 * Draws a camera-preview overlay: four corner brackets inset from the view edges, plus a thin
 * vertical strip that sweeps left and right across the view. onSizeChanged sizes frameRect and the
 * per-step delay from the view width. onDraw draws the brackets when showRect is on. When
 * showScanLine is on, onDraw draws the strip and then calls moveScanLine, which advances the strip
 * and posts a delayed invalidate of frameRect so the next onDraw repeats the cycle.
 */
package com.quaberel.ovulation.app.module.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import com.quaberel.ovulation.app.module.R
import com.quaberel.ovulation.app.module.common.color
import com.quaberel.ovulation.app.module.common.dp2px

/**
 * 预览界面的边框和扫描动画
 */
class PreviewDecorator : View {

    companion object {
        const val OFFSET = 50// 离距离屏幕的边缘
        const val BAR_SIZE = 40// 边框横线的长度
    }

    /**
     * Bracket line width in pixels; a stroke is centered on the path, so half of it falls outside
     * each corner point.
     */
    private val strokeWidth = 15
    private val leftTop = Point()
    private val rightTop = Point()
    private val leftBottom = Point()
    private val rightBottom = Point()
    //画扫描框
    private var showRect = false
    private val barPaint = Paint()
    private val path = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    //画扫描线
    private var showScanLine = false
    private val frameRect = Rect()
    /**
     * Pixels the strip moves per frame: 2 dp converted to pixels in the constructor, so the value
     * depends on screen density.
     */
    private val scanLineMoveDistance: Int
    private var scanLineLeft: Int = 0
    private var scanLineDirection: Boolean = false//true从左到右移动
    private var animDelayTime: Long = 0
    private val scanLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#FF7272")
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(
        context,
        attrs,
        defStyleAttr,
        0
    )

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes) {
        scanLineMoveDistance = context.dp2px(2f).toInt()
        scanLineDirection = true
        // Placeholder delay until onSizeChanged knows the width and replaces it with a
        // width-scaled value.
        animDelayTime = (scanLineMoveDistance * 1000L)
        barPaint.color = context.color(R.color.c_FF7272)
        barPaint.strokeWidth = strokeWidth.toFloat()
        barPaint.style = Paint.Style.STROKE
        barPaint.strokeJoin = Paint.Join.ROUND
        paint.color = Color.WHITE
        paint.alpha = 0
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (showRect) {
            val viewHeight = height
            val viewWidth = width
            canvas.save()
            leftTop.set(OFFSET, OFFSET)
            rightTop.set(viewWidth - OFFSET, OFFSET)
            leftBottom.set(OFFSET, viewHeight - OFFSET)
            rightBottom.set(viewWidth - OFFSET, viewHeight - OFFSET)
            // The path object is reused across frames, so it must be cleared before the corners
            // are rebuilt from the current size.
            path.reset()
            // Each corner is an L made of a moveTo and two lineTo calls, so the four brackets stay
            // separate subpaths; e.g. on a 1080 px wide view the top-right arm runs from x 990 to
            // 1030 at y 50.
            path.moveTo(leftTop.x.toFloat(), (leftTop.y + BAR_SIZE).toFloat())
            path.lineTo(leftTop.x.toFloat(), leftTop.y.toFloat())
            path.lineTo((leftTop.x + BAR_SIZE).toFloat(), leftTop.y.toFloat())
            path.moveTo((rightTop.x - BAR_SIZE).toFloat(), leftTop.y.toFloat())
            path.lineTo(rightTop.x.toFloat(), rightTop.y.toFloat())
            path.lineTo(rightTop.x.toFloat(), (rightTop.y + BAR_SIZE).toFloat())
            path.moveTo(leftBottom.x.toFloat(), (leftBottom.y - BAR_SIZE).toFloat())
            path.lineTo(leftBottom.x.toFloat(), leftBottom.y.toFloat())
            path.lineTo((leftBottom.x + BAR_SIZE).toFloat(), leftBottom.y.toFloat())
            path.moveTo((rightBottom.x - BAR_SIZE).toFloat(), rightBottom.y.toFloat())
            path.lineTo(rightBottom.x.toFloat(), rightBottom.y.toFloat())
            path.lineTo(rightBottom.x.toFloat(), (rightBottom.y - BAR_SIZE).toFloat())
            canvas.drawPath(path, barPaint)
            canvas.restore()
        }
        if (showScanLine) {
            drawScanLine(canvas)
            moveScanLine()
        }
    }

    /**
     * The delay shrinks as the view widens; with a 6 px step and w = 1080 it is 6000 / 1080 = 5 ms
     * after integer division.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Kotlin index-set syntax for Rect.set(0, 0, w, h), so the strip bounces within the whole
        // view.
        frameRect[0, 0, w] = h
        // A zero width keeps the last delay.
        if (w > 0) animDelayTime = (scanLineMoveDistance * 1000L / w)
    }

    private fun drawScanLine(canvas: Canvas) {
        // The strip is a fixed 6 px wide, starts at scanLineLeft and spans the full height of
        // frameRect.
        canvas.drawRect(
            scanLineLeft.toFloat(),
            frameRect.top.toFloat(),
            (scanLineLeft + 6).toFloat(),
            frameRect.bottom.toFloat(),
            scanLinePaint
        )
    }

    /**
     * 左右往返移动，注意方向
     */
    private fun moveScanLine() {
        // Steps in the current direction; on overshoot the strip snaps back to the edge and flips
        // direction. E.g. right = 1080, left = 1078, step 6 gives 1084, which is clamped to 1080
        // and then moves left.
        scanLineLeft = if (scanLineDirection) scanLineLeft + scanLineMoveDistance else scanLineLeft - scanLineMoveDistance
        if (scanLineDirection && scanLineLeft > frameRect.right) {
            scanLineLeft = frameRect.right
            scanLineDirection = !scanLineDirection
        } else if (!scanLineDirection && scanLineLeft < frameRect.left) {
            scanLineLeft = frameRect.left
            scanLineDirection = !scanLineDirection
        }
        // Redraws only frameRect after animDelayTime; because onDraw calls this method again, the
        // animation keeps running for as long as showScanLine stays true.
        postInvalidateDelayed(
            animDelayTime,
            frameRect.left,
            frameRect.top,
            frameRect.right,
            frameRect.bottom
        )
    }

    /**
     * postInvalidate can be called from a non-UI thread; the brackets appear or disappear on the
     * next draw.
     */
    fun showRect(show: Boolean) {
        this.showRect = show
        postInvalidate()
    }

}
