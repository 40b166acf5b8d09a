/*
 * A FrameLayout that takes the full size its parent offers. It then places its first child, a
 * CameraPreview, at the top left with the layout's width and the preview's actualHeight. The
 * preview therefore keeps the camera's aspect ratio and may end above or below this layout's
 * bottom edge.
 */
package com.quaberel.ovulation.app.module.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class PreviewLayout : FrameLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)


    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Throws if the first child is not a CameraPreview; its actualHeight stays 0 until the
        // camera has been set up.
        val previewView = getChildAt(0) as CameraPreview
        val w = right - left
        val h = previewView.actualHeight

        previewView.layout(0, 0, w, h)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Ignores the measure mode and takes the spec sizes as they are.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec))
    }

}
