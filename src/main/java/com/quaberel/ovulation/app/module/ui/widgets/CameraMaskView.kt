/*
 * Draws a translucent grey sheet over the whole view and, once a rectangle is set, clears that
 * rectangle to leave a see-through window. setTransparentRect, or direct writes to clipRect and
 * clipEnabled, choose the window, and onDraw reads both on every pass.
 */
package com.quaberel.ovulation.app.module.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

class CameraMaskView(context:Context, attrs: AttributeSet?, defStyleAttrs:Int, defStyleRes:Int):View(context, attrs, defStyleAttrs, defStyleRes) {
    var clipEnabled: Boolean = false
    val bounds: Rect = Rect()
    val maskPaint:Paint = Paint()
    val clipRect: Rect = Rect();

    constructor(context: Context) : this(context, null, 0, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0, 0)

    init {
        maskPaint.color = Color.parseColor("#4F4B51")
        // Alpha 220 of 255 keeps the grey mostly opaque.
        maskPaint.alpha = 220
    }

    fun setTransparentRect(left: Int, top: Int, right: Int, bottom: Int) {
        clipRect.set(left, top, right, bottom)
        clipEnabled = true
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A software layer gives the view its own bitmap, so the CLEAR in onDraw erases pixels of
        // that bitmap to transparent.
        setLayerType(View.LAYER_TYPE_SOFTWARE,null)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.save()
        bounds.set(0,0,width,height)
        canvas.drawRect(bounds,maskPaint)

        if (clipEnabled) {
            // The clip confines the CLEAR to the window, and the restore below drops the clip
            // again.
            canvas.clipRect(clipRect)
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        }
        canvas.restore()
    }
}
