/*
 * Positions a square camera preview with its overlays in the top area and a container beneath it.
 * onMeasure measures previewLayout first and takes its width as previewSize. That value sizes the
 * mask, the decorator and this view's own height, and decides whether cameraPreview gets a usable
 * area. onLayout then uses previewSize and the measured sizes to place each child, shifting
 * previewLayout up so its vertical middle fills the square. onFinishInflate must have bound every
 * lateinit field before either pass runs.
 */
package com.quaberel.ovulation.app.module.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.quaberel.ovulation.app.module.R

import e.w.a

/**
 * Lays out the square camera preview with its overlays, and the bottom container below it.
 */
class CameraLayout : FrameLayout {
    lateinit var previewLayout:PreviewLayout
    lateinit var cameraPreview: CameraPreview
    lateinit var cameraMask: CameraMaskView
    lateinit var previewDecorator:PreviewDecorator
    lateinit var horizontalLine: View
    lateinit var cameraViewPort:CameraCenterViewPort
    lateinit var tvTip:TipView
    lateinit var tvAmbientBrightnessTip:TextView
    lateinit var tvHelpText:TextView
    lateinit var ivLogo:ImageView
    lateinit var bottomContainer:ViewGroup

    /**
     * Width of previewLayout from the last measure pass, used as the side of the square top area.
     */
    var previewSize = 0

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onFinishInflate() {
        super.onFinishInflate()

        // All fields are non-null, so each id must exist among the inflated children.
        previewLayout = findViewById(R.id.previewLayout)
        cameraPreview = findViewById(R.id.cameraPreview)
        cameraMask = findViewById(R.id.cameraMask)
        previewDecorator = findViewById(R.id.previewDecorator)
        horizontalLine = findViewById(R.id.horizontalLine)
        cameraViewPort = findViewById(R.id.cameraViewPort)
        tvTip = findViewById(R.id.tvTip)
        tvAmbientBrightnessTip = findViewById(R.id.tvAmbientBrightnessTip)
        tvHelpText = findViewById(R.id.tvHelpText)
        ivLogo = findViewById(R.id.ivLogo)

        val tvInitCostTime = findViewById<TextView>(R.id.tvInitCostTime)
        val tvDetectCostTime = findViewById<TextView>(R.id.tvDetectCostTime)

        bottomContainer = findViewById(R.id.llBottomContainer)

    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Children are placed in this view's own coordinates, wherever it sits in its parent.
        val left = 0
        val top = 0
        val right = r - l
        val bottom = b - t
        //previewlayout 处于 上下居中的位置
        val realTop = (previewLayout.measuredHeight - previewSize)/2
        // cameraPreview receives the same offset that is cut from previewLayout's top.
        cameraPreview.setOffsetTop(realTop)
        previewLayout.layout(left,top-realTop,right,top-realTop+previewLayout.measuredHeight)
        //cameraMask
        if (cameraMask.visibility == View.VISIBLE) {
            val maskLeft = left
            val maskTop = top
            val maskRight = right
            // Bottom is previewSize rather than the mask's measured height, so the mask covers
            // only the square.
            val maskBottom = previewSize
            cameraMask.layout(maskLeft, maskTop, maskRight, maskBottom)
            // the cleared area follows the preview decorator's bounds
            cameraMask.clipRect.set(
                left + ((previewDecorator.layoutParams as? MarginLayoutParams)?.marginStart ?: 0),
                top + ((previewDecorator.layoutParams as? MarginLayoutParams)?.topMargin ?: 0),
                right - ((previewDecorator.layoutParams as? MarginLayoutParams)?.marginEnd ?: 0),
                top + ((previewDecorator.layoutParams as? MarginLayoutParams)?.topMargin ?: 0) + previewDecorator.measuredHeight
            )
            // The fields are written directly instead of through setTransparentRect, so no
            // invalidate is requested from layout.
            cameraMask.clipEnabled = true
        }

        //top text
        val helpTextLeft = left
        val helpTextTop = top
        val helpTextRight = right
        val helpTextBottom = tvHelpText.measuredHeight
        tvHelpText.layout(helpTextLeft,helpTextTop,helpTextRight,helpTextBottom)

        if (previewDecorator.visibility == View.VISIBLE) {
            // Each margin reads 0 when the layout params are not MarginLayoutParams.
            val decoratorLeft = left + ((previewDecorator.layoutParams as? MarginLayoutParams)?.marginStart ?: 0)
            val decoratorTop = top + ((previewDecorator.layoutParams as? MarginLayoutParams)?.topMargin ?: 0)
            val decoratorRight = right - ((previewDecorator.layoutParams as? MarginLayoutParams)?.marginEnd ?: 0)
            val decoratorBottom = decoratorTop + previewDecorator.measuredHeight
            previewDecorator.layout(decoratorLeft, decoratorTop, decoratorRight, decoratorBottom)
        }

        //tip
        val tipLeft = (right - left - tvTip.measuredWidth)/2
        // The tip sits below the centred viewport. With a previewSize of 1080 and a viewport
        // height of 400, the viewport spans 340 to 740, so the tip starts at 740 plus its top
        // margin.
        val tipTop = (previewSize - cameraViewPort.measuredHeight)/2+top + cameraViewPort.measuredHeight + ((tvTip.layoutParams as? MarginLayoutParams)?.topMargin?:0)
        tvTip.layout(tipLeft,tipTop,tipLeft + tvTip.measuredWidth,tipTop+tvTip.measuredHeight)
        //ambient tip
        val ambientTipLeft = (right - left - tvAmbientBrightnessTip.measuredWidth)/2
        // Stacked under the help text, leaving room for tvTip's margin and height as if the tip
        // sat there rather than at the position set above.
        val ambientTipTop = helpTextBottom + ((tvTip.layoutParams as? MarginLayoutParams)?.topMargin?:0) + tvTip.measuredHeight + ((tvAmbientBrightnessTip.layoutParams as? MarginLayoutParams)?.topMargin?:0)
        tvAmbientBrightnessTip.layout(ambientTipLeft,ambientTipTop,ambientTipLeft + tvAmbientBrightnessTip.measuredWidth,ambientTipTop+tvAmbientBrightnessTip.measuredHeight)
        //line
        horizontalLine.layout(left, (previewSize - horizontalLine.measuredHeight)/2+top,right, (previewSize - horizontalLine.measuredHeight)/2+top + horizontalLine.measuredHeight)
        //select cricle
        cameraViewPort.layout(left+(width- cameraViewPort.measuredWidth)/2,(previewSize - cameraViewPort.measuredHeight)/2+top,left+(width- cameraViewPort.measuredWidth)/2+ cameraViewPort.measuredWidth,(previewSize - cameraViewPort.measuredHeight)/2+top + cameraViewPort.measuredHeight)

        //logo
        val logoLeft = right - ivLogo.measuredWidth - a.L(context, 16f).toInt()
        val logoTop = previewSize - ivLogo.measuredHeight - a.L(context, 16f).toInt()
        ivLogo.layout(logoLeft, logoTop, logoLeft + ivLogo.measuredWidth, logoTop + ivLogo.measuredHeight)

        // The container starts under the decorator's bottom margin and stretches to this view's
        // bottom edge.
        val bottomContainerTop = top + ((previewDecorator.layoutParams as? MarginLayoutParams)?.topMargin ?: 0) + previewDecorator.measuredHeight + ((previewDecorator.layoutParams as? MarginLayoutParams)?.bottomMargin ?: 0)
        bottomContainer.layout(left,bottomContainerTop,right,bottom)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // super.onMeasure already measures all children as a FrameLayout. The calls below measure
        // chosen children again, and the final size is replaced by setMeasuredDimension.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        measureChild(previewLayout, widthMeasureSpec, heightMeasureSpec)

        // The width serves as the square's side, and any extra height of previewLayout is split
        // evenly in onLayout.
        previewSize = previewLayout.measuredWidth

        val previewWidthSpec = MeasureSpec.makeMeasureSpec(previewLayout.measuredWidth, MeasureSpec.EXACTLY)
        val previewHeightSpec = MeasureSpec.makeMeasureSpec(previewLayout.measuredHeight, MeasureSpec.EXACTLY)

        // The mask gets previewLayout's exact size here, though onLayout later trims its height to
        // previewSize.
        cameraMask.measure(previewWidthSpec,previewHeightSpec)

        measureChild(horizontalLine, widthMeasureSpec, heightMeasureSpec)
        measureChild(cameraViewPort, widthMeasureSpec, heightMeasureSpec)
        measureChild(tvHelpText, widthMeasureSpec, heightMeasureSpec)
        measureChild(tvTip, widthMeasureSpec, heightMeasureSpec)
        measureChild(tvAmbientBrightnessTip, widthMeasureSpec, heightMeasureSpec)
        measureChild(ivLogo, widthMeasureSpec, heightMeasureSpec)
        measureChild(bottomContainer, widthMeasureSpec, heightMeasureSpec)

        val width = MeasureSpec.getSize(widthMeasureSpec)

        val previewWidth = previewLayout.measuredWidth
        val previewHeight = previewLayout.measuredHeight

        // A zero width or height turns cameraEnabled off instead of setting an empty previewRect.
        if (previewWidth > 0 && previewHeight > 0) {
            cameraPreview.layoutWidth = previewWidth
            cameraPreview.layoutHeight = previewHeight
            cameraPreview.previewRect.set(0, 0, previewWidth, previewHeight)
            cameraPreview.cameraEnabled = true
        } else {
            cameraPreview.cameraEnabled = false
        }

        // The decorator gets the full width less its start and end margins, and the same exact
        // spec for its height, so it is measured square. Example: a width of 1080 with margins of
        // 40 on each side gives 1000 by 1000.
        val targetWidth = width - ((previewDecorator.layoutParams as? MarginLayoutParams)?.marginStart?:0)
        val targetWidth1 = targetWidth - ((previewDecorator.layoutParams as? MarginLayoutParams)?.marginEnd?:0)
        val widthMeasureSpec3 = MeasureSpec.makeMeasureSpec(targetWidth1, MeasureSpec.EXACTLY)
        previewDecorator.measure(widthMeasureSpec3, widthMeasureSpec3)

        // Height is the square plus the bottom container and its vertical margins, for example
        // 1080 + 600 + 20 + 20 = 1720. Width is taken as the spec gives it.
        val height = previewSize + bottomContainer.measuredHeight+ ((bottomContainer.layoutParams as? MarginLayoutParams)?.topMargin?:0)+ ((bottomContainer.layoutParams as? MarginLayoutParams)?.bottomMargin?:0)
        setMeasuredDimension(width, height)
    }
}
