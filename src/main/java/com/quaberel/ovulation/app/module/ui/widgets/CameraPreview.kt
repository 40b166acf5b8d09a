/*
 * Hosts a camera preview on a TextureView and drives it through an ICameraProxy controller that it
 * creates itself. setLayoutSize stores the parent's size and enables the camera. The next
 * onMeasure then builds a CameraImpl with that size and passes it the display rotation. It makes
 * the controller the surface texture listener, opens it, derives actualHeight and cropHeight, and
 * applies exposure compensation. onLayout measures how far the bound center viewport sticks out of
 * this view, and focusAtCenter uses that to map the viewport's center into preview coordinates for
 * focus metering.
 */
package com.quaberel.ovulation.app.module.ui.widgets

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.hardware.Camera
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import android.view.WindowManager
import com.quaberel.ovulation.app.module.camera.CameraImpl
import com.quaberel.ovulation.app.module.camera.CameraListener
import com.quaberel.ovulation.app.module.camera.ICameraProxy
import com.quaberel.ovulation.app.module.camera.OnAmbientBrightnessChangedListener
import com.quaberel.ovulation.app.module.camera.TakePictureListener
import com.quaberel.ovulation.app.module.common.ContextHolder
import com.quaberel.ovulation.app.module.common.dp2px

/**
 * Implements OnAmbientBrightnessChangedListener only to pass the controller's brightness events on
 * to onAmbientBrightnessChangedListener.
 */
class CameraPreview : TextureView, IPreview, OnAmbientBrightnessChangedListener {

    companion object {
        const val INITIAL_VALUE = 0
    }

    /** 屏幕的宽度 */
    var layoutWidth = 0
        private set

    /** 屏幕的高度 */
    var layoutHeight = 0
        private set

    /** 控件的实际高度（宽度是屏幕的宽度) */
    var actualHeight = 0
        private set

    /** 裁切后实际显示的高度 (裁切掉多余的部分后视频应该显示的实际高度) */
    var cropHeight = 0
        private set

    /** View 距离屏幕顶部的位置 */
    var offsetTop = 0

    /**
     * 取景中心点位置，用在 [focusAtCenter] 上
     */
    @JvmField
    var centerViewPort: CameraCenterViewPort? = null

    /** 相机是否可用 */
    @JvmField
    var cameraEnabled = false

    /**
     * Stays null until the first onMeasure after setLayoutSize has enabled the camera; the !! in
     * startCamera and startPreview depend on it being set by then.
     */
    @JvmField
    var cameraController: ICameraProxy? = null

    var onAmbientBrightnessChangedListener: OnAmbientBrightnessChangedListener? = null

    /**
     * Holds the layout size from setLayoutSize until the task posted by onLayout overwrites it
     * with this view's global visible rect.
     */
    @JvmField
    val previewRect = Rect()


    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Falls back to 120dp, converted to pixels, while no viewport is bound.
     */
    override val touchAreaSize: Float
        get() = centerViewPort?.width?.toFloat() ?: ContextHolder.context.dp2px(120F)


    /**
     * 通知相机进行对焦
     */
    fun focusAtCenter() {
        /* 如果 ViewPort 为空，说明父布局还没有调整尺寸 */
        val viewPort = centerViewPort ?: return
        // Returns early until onMeasure has created the controller.
        val cameraPreviewSize = cameraController?.getPreviewSize() ?: return

        // The scales map preview pixels to view pixels: a layoutWidth of 1080 over a preview width
        // of 1920 gives 0.5625, and dividing a view x by it yields the preview x.
        val scaleX = layoutWidth.toFloat() / cameraPreviewSize[0]
        val scaleY = actualHeight.toFloat() / cameraPreviewSize[1]

        // The viewport's center in view space is divided by the scales; offsetTop shifts the y by
        // the amount the viewport lies outside this view.
        var targetCenterX = (viewPort.left.toFloat() + viewPort.width / 2) / scaleX
        var targetCenterY =
            (viewPort.top.toFloat() + viewPort.height / 2 + offsetTop) / scaleY

        /* 在这里做一个屏幕方向上的转换 */
        val windowManager = ContextHolder.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val point = Point()
        windowManager.defaultDisplay.getSize(point)

        val width = point.x
        val height = point.y

        // When the display is taller than wide, the x and y of the target are swapped before they
        // are sent to the controller.
        if (height > width) {
            val temp = targetCenterX
            targetCenterX = targetCenterY
            targetCenterY = temp
        }

        // The 50 by 50 metering size is fixed and does not follow touchAreaSize.
        cameraController?.handleFocusMetering(targetCenterX, targetCenterY, 50, 50)
    }

    fun applyExposure(parameters: Camera.Parameters) {
        val minExposure = parameters.minExposureCompensation
        val maxExposure = parameters.maxExposureCompensation
        // Camera.Parameters reports 0 for both bounds when exposure compensation is unsupported,
        // so nothing is sent.
        if (minExposure == 0 && maxExposure == 0) {
            return
        }

        // -2 is used only if the device range contains it: a range of -3..3 takes -2, while a
        // range of 0..4 falls back to 0.
        val destExposure = -2
        if (destExposure in minExposure..maxExposure) {
            parameters.exposureCompensation = destExposure
        } else {
            parameters.exposureCompensation = 0
        }
        cameraController?.handleExposureCompensation(parameters)
    }

    override fun onAmbientBrightnessChanged(ambientBright: Boolean) {
        onAmbientBrightnessChangedListener?.onAmbientBrightnessChanged(ambientBright)
    }

    /**
     * Throws if no controller exists yet. It opens, starts the preview, registers for brightness,
     * applies exposure and then focuses, so focusing happens on a running preview.
     */
    fun startCamera() {
        cameraController!!.openCamera()
        cameraController?.startPreview()
        cameraController?.setOnAmbientBrightnessChangedListener(this)
        applyExposure(cameraController!!.getParameters())

        focusAtCenter()

        keepScreenOn = true
    }

    /** Called by [CameraLayout] with the measured size of the preview layout. */
    fun setLayoutSize(width: Int, height: Int) {
        // A non-positive size disables the camera, and onMeasure then skips creating the
        // controller.
        if (width > 0 && height > 0) {
            layoutWidth = width
            layoutHeight = height
            previewRect.set(0, 0, width, height)
            // This view was measured before its size was known, so a later pass opens the camera.
            if (!cameraEnabled && cameraController == null) post { requestLayout() }
            // Set after the check, so the relayout is posted only when the camera is first
            // enabled.
            cameraEnabled = true
        } else {
            cameraEnabled = false
        }
    }

    fun bindCameraViewPort(viewPort: CameraCenterViewPort) {
        centerViewPort = viewPort
    }

    fun isCameraOpened(): Boolean = cameraController?.isCameraOpened() ?: false

    /**
     * Throws while the camera is not open (before the first measure, after [destroy]); the
     * caller then reopens it.
     */
    fun startPreview() {
        check(isCameraOpened()) { "camera not opened" }
        cameraController!!.startPreview()
    }

    fun stopPreview() {
        cameraController?.stopPreview()
    }

    /**
     * Does nothing before the first measure has created the controller; that measure opens it.
     */
    fun reOpenCamera() {
        // Closes before startCamera, which opens the same controller again.
        val cam = cameraController ?: return
        cam.closeCamera()
        startCamera()
    }

    /** Releases the camera, e.g. for another camera app or when leaving; [reOpenCamera] undoes it. */
    fun destroy() {
        cameraController?.closeCamera()
        keepScreenOn = false
    }

    fun takePicture(listener: TakePictureListener) {
        cameraController?.takePicture(listener)
    }

    fun updateSizes() {
        // Without a controller or a layout size, the heights keep their last values.
        val cameraPreviewSize = cameraController?.getPreviewSize() ?: return
        if (layoutWidth <= 0 || layoutHeight <= 0) {
            return
        }
        // With a 1920x1080 preview and layoutWidth 1080, actualHeight = 1080/1920*1080 = 607. With
        // layoutHeight 1500, cropHeight = 1500/1080*1920 = 2666 in preview pixels.
        actualHeight = (cameraPreviewSize[1].toFloat() / cameraPreviewSize[0] * layoutWidth).toInt()
        cropHeight = (layoutHeight.toFloat() / layoutWidth * cameraPreviewSize[0]).toInt()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Posted to the viewport so that both global rects are read after this layout pass has
        // placed them.
        centerViewPort?.post {
            val viewRect = Rect()
            centerViewPort!!.getGlobalVisibleRect(viewRect)

            getGlobalVisibleRect(previewRect)

            // offsetTop is 0 when the viewport lies fully inside, negative by the overshoot above
            // the top, otherwise positive by the overshoot below the bottom.
            if (viewRect.top >= previewRect.top && viewRect.bottom <= previewRect.bottom) {
                offsetTop = 0
            } else if (viewRect.top < previewRect.top) {
                offsetTop = viewRect.top - previewRect.top
            } else {
                offsetTop = viewRect.bottom - previewRect.bottom
            }
        }
    }

    /**
     * Creates and opens the controller once, on the first measure after the camera was enabled;
     * later measures only run super.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        if (!cameraEnabled) {
            return
        }

        if (cameraController == null) {
            val cam = CameraImpl(layoutWidth, layoutHeight)
            cameraController = cam

            // The context must be an Activity, or the cast throws.
            val display = (context as Activity?)!!.windowManager.defaultDisplay
            val degrees: Int
            when (display.rotation) {
                Surface.ROTATION_0 -> degrees = 0
                Surface.ROTATION_90 -> degrees = 90
                Surface.ROTATION_180 -> degrees = 180
                Surface.ROTATION_270 -> degrees = 270
                else -> degrees = 0
            }
            cam.setDisplayRotation(degrees)

            // The controller receives the TextureView's surface callbacks directly.
            surfaceTextureListener = cam

            cam.openCamera()
            cam.setOnAmbientBrightnessChangedListener(this)
            // Heights are computed right after opening and again whenever the camera is opened
            // again.
            updateSizes()

            // A camera switch recomputes the heights, and a ready surface starts the preview.
            cam.setEventListener(object : CameraListener {
                override fun onSwitchCamera() {
                    updateSizes()
                }

                override fun onSurfaceReady() {
                    cameraController!!.startPreview()
                }
            })
            // A texture that is already available reports no second time.
            if (isAvailable) cam.onSurfaceTextureAvailable(surfaceTexture!!, width, height)

            applyExposure(cameraController!!.getParameters())
        }
    }

}
