/*
 * Measures and places a camera screen by hand: a 4:3 preview window at the top and a bottom
 * container below it. onFinishInflate looks up the children by id. onMeasure then derives
 * previewWindowHeight from previewLayout's measured width, and onLayout positions every child from
 * that value, so layout depends on a prior measure pass. previewLayout is usually taller than the
 * window and is shifted up so its centre matches the window's centre. Masks, a guide line, a
 * viewport, tips and a logo are drawn over that window.
 */
package com.quaberel.ovulation.app.module.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.MarginLayoutParamsCompat
import com.quaberel.ovulation.app.module.R
import com.quaberel.ovulation.app.module.common.dp2px

/**
 * onLayout never calls super, so only the children looked up in onFinishInflate receive a layout
 * call; any other child of this frame is measured by super.onMeasure but never positioned.
 */
class CameraLayout : FrameLayout {

    private lateinit var cameraViewPort: CameraCenterViewPort
    private lateinit var cameraPreview: CameraPreview

    private lateinit var cameraMask: CameraMaskView
    private lateinit var previewDecorator: PreviewDecorator
    private lateinit var resultMask: ResultMaskView
    private lateinit var tvTip: TipView
    private lateinit var tvAmbientBrightnessTip: TextView
    private lateinit var tvInitCostTime: TextView
    private lateinit var tvDetectCostTime: TextView
    private lateinit var tvHelpText: TextView
    private lateinit var horizontalLine: View
    private lateinit var ivLogo: ImageView
    private lateinit var bottomContainer: ViewGroup
    private lateinit var previewLayout: PreviewLayout
    /**
     * Height in px of the visible preview window, set in onMeasure to three quarters of
     * previewLayout's measured width; it stays 0 until the first measure.
     */
    private var previewWindowHeight = 0

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Every id looked up here must exist in the inflated layout, because the lateinit fields are
     * read unconditionally by onMeasure and onLayout.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        previewLayout = findViewById(R.id.previewLayout)
        cameraPreview = findViewById(R.id.cameraPreview)
        cameraMask = findViewById(R.id.cameraMask)
        previewDecorator = findViewById(R.id.previewDecorator)
        horizontalLine = findViewById(R.id.horizontalLine)
        cameraViewPort = findViewById(R.id.cameraViewPort)
        tvTip = findViewById(R.id.tvTip)
        tvAmbientBrightnessTip = findViewById(R.id.tvAmbientBrightnessTip)
        tvHelpText = findViewById(R.id.tvHelpText)
        resultMask = findViewById(R.id.resultMask)
        ivLogo = findViewById(R.id.ivLogo)
        tvInitCostTime = findViewById(R.id.tvInitCostTime)
        tvDetectCostTime = findViewById(R.id.tvDetectCostTime)
        bottomContainer = findViewById(R.id.llBottomContainer)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Children are placed in this view's own coordinates, wherever it sits in its parent.
        val left = 0
        val top = 0
        val right = r - l
        val bottom = b - t
        // Shift the preview up so that its center lines up with the preview window
        val marginTop = (previewLayout.measuredHeight - previewWindowHeight) / 2
        cameraPreview.offsetTop = marginTop
        previewLayout.layout(left, top - marginTop, right, top - marginTop + previewLayout.measuredHeight)
        // The transparent rect is computed exactly as previewDecorator's bounds are below, so the
        // two calculations must be changed together.
        if (cameraMask.visibility == VISIBLE) {
            cameraMask.layout(left, top, right, previewWindowHeight)
            cameraMask.setTransparentRect(
                left + previewDecorator.layoutParams.getMarginStart(),
                top + ((previewDecorator.layoutParams as? MarginLayoutParams)?.topMargin ?: 0),
                right - previewDecorator.layoutParams.getMarginEnd(),
                top + ((previewDecorator.layoutParams as? MarginLayoutParams)?.topMargin ?: 0) +
                        previewDecorator.measuredHeight
            )
        }
        if (resultMask.visibility == VISIBLE) {
            // The mask starts at -marginTop, so it also covers the part of the preview raised
            // above this view, and it ends at the window's bottom edge.
            resultMask.layout(left, top - marginTop, right, top + previewWindowHeight)

        }
        tvHelpText.layout(left, top, right, tvHelpText.measuredHeight)
        if (previewDecorator.visibility == VISIBLE) {
            previewDecorator.layout(
                left + previewDecorator.layoutParams.getMarginStart(),
                top + ((previewDecorator.layoutParams as? MarginLayoutParams)?.topMargin ?: 0),
                right - previewDecorator.layoutParams.getMarginEnd(),
                top + ((previewDecorator.layoutParams as? MarginLayoutParams)?.topMargin ?: 0) +
                        previewDecorator.measuredHeight
            )
        }
        val tipWidth = tvTip.measuredWidth
        val tipHeight = tvTip.measuredHeight
        var childLeft = (right - left - tipWidth) / 2
        // The tip sits under the viewport: the viewport top centred in the window, plus the
        // viewport height, plus the tip's top margin. With a window of 810, a viewport of 400 and
        // a 16px margin, the top is 205 + 400 + 16 = 621.
        var childTop = top + (previewWindowHeight - cameraViewPort.measuredHeight) / 2 +
                cameraViewPort.measuredHeight + ((tvTip.layoutParams as? MarginLayoutParams?)?.topMargin
            ?: 0)

        tvTip.layout(childLeft, childTop, childLeft + tipWidth, childTop + tipHeight)
        val ambientTipWidth = tvAmbientBrightnessTip.measuredWidth
        val ambientTipHeight = tvAmbientBrightnessTip.measuredHeight
        childLeft = (right - left - ambientTipWidth) / 2
        // Unlike tvTip, this top is stacked from the help text height, the tip's margin and
        // height, and its own margin, not from the viewport.
        childTop = tvHelpText.measuredHeight + ((tvTip.layoutParams as? MarginLayoutParams)?.topMargin
            ?: 0) + tvTip.measuredHeight + ((tvAmbientBrightnessTip.layoutParams as? MarginLayoutParams)?.topMargin
            ?: 0)
        tvAmbientBrightnessTip.layout(childLeft, childTop, childLeft + ambientTipWidth, childTop + ambientTipHeight)

        // A guide line of its measured height, vertically centred in the window and spanning the
        // full width.
        horizontalLine.layout(
            left,
            top + (previewWindowHeight - horizontalLine.measuredHeight) / 2,
            right,
            top + (previewWindowHeight - horizontalLine.measuredHeight) / 2 + horizontalLine.measuredHeight
        )
        val viewPortLeft = ((width - cameraViewPort.measuredWidth) / 2 + left)
        val viewPortTop = (top + (previewWindowHeight - cameraViewPort.measuredHeight) / 2)
        cameraViewPort.layout(viewPortLeft, viewPortTop, viewPortLeft + cameraViewPort.measuredWidth, viewPortTop + cameraViewPort.measuredHeight)
        // The logo is inset 16dp from the right edge and from the window's bottom edge.
        val logoMargin = context.dp2px(16f).toInt()
        val logoLeft = right - ivLogo.measuredWidth - logoMargin
        val logoTop = previewWindowHeight - ivLogo.measuredHeight - logoMargin
        ivLogo.layout(logoLeft, logoTop, logoLeft + ivLogo.measuredWidth, logoTop + ivLogo.measuredHeight)

        // The bottom container fills everything from the window's bottom edge down to this view's
        // bottom.
        bottomContainer.layout(
            left, previewWindowHeight, right, bottom
        )

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // super.onMeasure measures all children by FrameLayout rules; its own size is replaced by
        // the setMeasuredDimension call at the end.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        measureChild(previewLayout, widthMeasureSpec, heightMeasureSpec)

        // The visible preview window has a 4:3 aspect ratio
        previewWindowHeight = previewLayout.measuredWidth * 3 / 4
        var previewWidthSpec =
            MeasureSpec.makeMeasureSpec(previewLayout.measuredWidth, MeasureSpec.EXACTLY)
        var previewHeightSpec =
            MeasureSpec.makeMeasureSpec(previewLayout.measuredHeight, MeasureSpec.EXACTLY)

        // The mask is measured at previewLayout's full size, even though onLayout clips it to the
        // window height.
        cameraMask.measure(previewWidthSpec, previewHeightSpec)
        measureChild(horizontalLine, widthMeasureSpec, heightMeasureSpec)
        measureChild(cameraViewPort, widthMeasureSpec, heightMeasureSpec)
        measureChild(tvHelpText, widthMeasureSpec, heightMeasureSpec)
        measureChild(tvTip, widthMeasureSpec, heightMeasureSpec)
        measureChild(tvAmbientBrightnessTip, widthMeasureSpec, heightMeasureSpec)
        measureChild(ivLogo, widthMeasureSpec, heightMeasureSpec)
        measureChild(bottomContainer, widthMeasureSpec, heightMeasureSpec)

        val w = MeasureSpec.getSize(widthMeasureSpec)
        // cameraPreview is handed previewLayout's measured size before the masks are sized from
        // the same values.
        cameraPreview.setLayoutSize(previewLayout.measuredWidth, previewLayout.measuredHeight)
        previewWidthSpec =
            MeasureSpec.makeMeasureSpec(previewLayout.measuredWidth, MeasureSpec.EXACTLY)
        previewHeightSpec =
            MeasureSpec.makeMeasureSpec(previewLayout.measuredHeight, MeasureSpec.EXACTLY)
        resultMask.measure(previewWidthSpec, previewHeightSpec)


        // The decorator is measured as a square: both sides equal the width minus its start and
        // end margins. With w 1080 and 24px margins, it is 1032 by 1032.
        previewDecorator.measure(
            MeasureSpec.makeMeasureSpec(
                w - previewDecorator.layoutParams.getMarginStart() - previewDecorator.layoutParams.getMarginEnd(),
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(
                w - previewDecorator.layoutParams.getMarginStart() - previewDecorator.layoutParams.getMarginEnd(),
                MeasureSpec.EXACTLY
            )
        )


        // The height is the window plus the bottom container and its vertical margins. The width
        // is the spec size in every measure mode.
        setMeasuredDimension(
            w, previewWindowHeight +
                    bottomContainer.measuredHeight + ((bottomContainer.layoutParams as? MarginLayoutParams)?.topMargin
                ?: 0) + ((bottomContainer.layoutParams as? MarginLayoutParams)?.bottomMargin ?: 0)
        )
    }
}

/**
 * Returns 0 when the params carry no margins, for example plain ViewGroup.LayoutParams; otherwise
 * it returns the RTL-aware start margin.
 */
private fun ViewGroup.LayoutParams.getMarginStart(): Int =
    if (this is ViewGroup.MarginLayoutParams) MarginLayoutParamsCompat.getMarginStart(this) else 0

/**
 * The end-side counterpart of getMarginStart, with the same fallback to 0.
 */
private fun ViewGroup.LayoutParams.getMarginEnd(): Int =
    if (this is ViewGroup.MarginLayoutParams) MarginLayoutParamsCompat.getMarginEnd(this) else 0
