/*
 * A View that sets up a red stroke paint with round joins, a fully transparent white mask paint
 * and a red fill paint. It keeps its current size in bounds and derives a delay in milliseconds
 * from its width. The four corner points and the path are held as fields and reused rather than
 * allocated per draw.
 */
package com.quaberel.ovulation.app.module.widgets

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
import common.ext.dpToPx
import common.ext.getColorCompat

class PreviewDecorator(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    defStyleRes: Int
) : View(context, attrs, defStyleAttr, defStyleRes) {

    constructor(context: Context) : this(context, null, 0, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0, 0)

    /**
     * In raw pixels, unlike offsetPx, which is converted from dp.
     */
    private val borderWidth = 15

    private val cornerTopLeft = Point()
    private val cornerTopRight = Point()
    private val cornerBottomRight = Point()
    private val cornerBottomLeft = Point()

    private val path = Path()
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = Rect()

    /**
     * 2dp in pixels, e.g. 6 on a 3x density screen.
     */
    private val offsetPx = context.dpToPx(2F).toInt()

    private var visible = true

    /**
     * Holds offsetPx * 1000 until a size is known. With offsetPx 6, that is 6000 at first, and
     * then 6000 / 1080 = 5 ms once the width is 1080, using integer division.
     */
    private var durationMs = offsetPx * 1000L

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borderPaint = Paint()

    init {

        borderPaint.color = context.getColorCompat(R.color.c_FF7272)
        borderPaint.strokeWidth = borderWidth.toFloat()
        borderPaint.style = Paint.Style.STROKE
        borderPaint.strokeJoin = Paint.Join.ROUND

        maskPaint.color = Color.WHITE
        // An alpha of 0 leaves the mask invisible while it is used as set here.
        maskPaint.alpha = 0

        fillPaint.style = Paint.Style.FILL
        fillPaint.color = Color.parseColor("#FF7272")
    }

    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        super.onSizeChanged(w, h, oldW, oldH)
        bounds.set(0, 0, w, h)
        // A zero width keeps the last delay.
        if (w > 0) durationMs = offsetPx * 1000L / w
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }
}
