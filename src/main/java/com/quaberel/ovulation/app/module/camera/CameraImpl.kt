/*
 * Runs a legacy Android camera behind ICameraProxy: it binds the preview to a TextureView's
 * SurfaceTexture, picks the preview size and rotation, and builds captured pictures from the
 * latest NV21 preview frame. The TextureView callbacks record when the texture is ready and when
 * it has been destroyed. startPreview opens the camera when needed, but binds and starts the
 * preview only once the texture is ready. The preview callback keeps each frame whose length fits
 * the preview size and passes it to brightness sampling, which reports dark or not to a listener.
 * status tracks closed, opened and previewing, and gates brightness checks and the torch.
 */
package com.quaberel.ovulation.app.module.camera

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.YuvImage
import android.hardware.Camera
import android.view.MotionEvent
import com.quaberel.ovulation.app.module.app.Constants
import com.quaberel.ovulation.app.module.common.ContextHolder
import com.quaberel.ovulation.app.module.ui.widgets.IPreview
import com.quaberel.ovulation.app.module.utils.CameraUtils
import com.quaberel.ovulation.app.module.utils.ImageUtils
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Collections

/**
 * The layout size is used only to pick the preview size.
 */
class CameraImpl(private val layoutWidth: Int, private val layoutHeight: Int) : ICameraProxy {

    /**
     * 当前相机对象
     */
    private var camera: Camera? = null
    /**
     * 当前 Camera 参数对象
     */
    private var cameraParameters: Camera.Parameters? = null

    /**
     * Set by onSurfaceTextureAvailable and attached to the camera in startPreview.
     */
    private var surfaceTexture: SurfaceTexture? = null

    private var textureStatus = TEXTURE_STATUS_INITED
    /**
     * 当前预览的帧数据，在 previewCallback 回调中更新
     */
    private var currentFrameData: ByteArray? = null

    // 是否已经发生过 Preview Texture 被销毁的情况，用于在 startPreview 时重新打开相机
    private var hasDestroyUnexpected: Boolean = false

    /**
     * Chooses the camera facing in open, enables continuous-picture focus in openCamera only when
     * true, and makes capture mirror the image when false.
     */
    private var isBack = true // false: front
    /**
     * 预览图像的大小，长宽按预览的旋转角度交换
     */
    private val previewSize = IntArray(2)
    /**
     * 屏幕的旋转方向
     */
    private var displayRotation: Int = 0
    /**
     * 预览的旋转角度
     */
    private var previewRotation = 90

    /**
     * 预览拍照照片的旋转角度
     */
    private var previewCaptureRotation: Int = 0

    // 相机状态、数据变更回调等监听器
    private var cameraListener: CameraListener? = null
    /**
     * 保存预览帧数据，并监听环境亮度
     */
    private val previewCallback = Camera.PreviewCallback { data, _ ->
        var size: Camera.Size? = null
        // A failure here, or a missing size, drops the frame rather than storing data of unknown
        // shape.
        try {
            cameraParameters?.run {
                size = cameraParameters?.previewSize
            }
        } catch (e: Exception) {
            // 获取预览尺寸失败，忽略本帧
        }
        if (size == null) {
            return@PreviewCallback
        }
        // NV21 carries width*height luma bytes plus half as many chroma bytes; for 1280x720 only
        // 1,382,400-byte frames are kept.
        if (data.size.toDouble() != size!!.width * size!!.height * 1.5) {
            // 数据长度与当前预览尺寸的 NV21 数据长度不符，忽略本帧
            return@PreviewCallback
        }
        // takePicture consumes this and then clears it.
        currentFrameData = data
        // Runs on every kept frame; handleAmbientBrightness does its own throttling.
        camera?.run {
            handleAmbientBrightness(data, this)
        }
    }

    /**
     * Set to OPENED by openCamera and stopPreview, to PREVIEWING by startPreview and
     * resumePreview, and to INIT by closeCamera.
     */
    private var status: Int = 0

    private var lastAmbientBrightnessRecordTime = 0L

    /**
     * A ring of the four latest average luma values. Each starts at 255, so isDark stays false
     * until four real samples have replaced them, provided the threshold is below 255.
     */
    private val ambientBrightnessDarkList = longArrayOf(255, 255, 255, 255)

    /**
     * The next slot to write; it is wrapped into range before each use.
     */
    private var ambientBrightnessDarkIndex = 0

    /**
     * closeCamera clears this, so it must be set again after closing or switching sides.
     */
    private var cameraAmbientBrightnessChangedListener: OnAmbientBrightnessChangedListener? = null

    /**
     * determine whether support camera flash
     */
    private val hasCameraFlashFeature: Boolean = ContextHolder.context
        .packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)

    companion object {
        private const val STATUS_INIT = 0
        private const val STATUS_OPENED = 1
        private const val STATUS_PREVIEWING = 2

        private const val TEXTURE_STATUS_INITED = 0
        private const val TEXTURE_STATUS_READY = 1
    }

    /**
     * Returns the internal array itself, so its contents change whenever openCamera runs again.
     */
    override fun getPreviewSize(): IntArray = previewSize

    override fun isCameraOpened(): Boolean = (camera != null)

    /**
     * 更优的策略选择预览尺寸
     *
     * @param sizes PreviewSize list
     * @return 适合当前展示的最优PreviewSize
     */
    private fun getPreviewSize(sizes: List<Camera.Size>): Camera.Size {
        // Camera sizes are compared as width/height against the layout's height/width. For a
        // 1080x1920 layout the ratio is about 1.78, so 1920x1080 qualifies and 1440x1080 (1.33)
        // does not.
        val ratio = layoutHeight.toFloat() / layoutWidth

        // 筛选宽高比不小于布局高宽比的尺寸
        val optimumSizes = ArrayList<Camera.Size>()
        for (size in sizes) {
            val r = size.width.toFloat() / size.height
            if (r >= ratio) {
                if (size.width > 0)
                    optimumSizes.add(size)
            }
        }
        // 取大的尺寸，可以拍摄高质量图片
        return if (optimumSizes.isNotEmpty()) {
            Collections.max(optimumSizes) { lhs, rhs -> lhs.width - rhs.width } // 取符合条件中最宽的 PreviewSize
        } else {
            // If no size qualifies, the first listed size is used; an empty list throws here.
            sizes[0]
        }
    }

    /**
     * 按前后置打开摄像头
     * 这里不提供打开指定 Camera ID 的方法，可通过 switchSide 来切换前后置摄像头
     *
     * @return Camera
     */
    private fun open(isOpenBack: Boolean): Camera {
        // Opens the first camera whose facing matches. The rotation is computed only on a match,
        // so the fallback to camera 0 keeps the previous rotation values.
        val cameraInfo = Camera.CameraInfo()
        val numberOfCameras = Camera.getNumberOfCameras()
        // 寻找其他指定的摄像头
        for (i in 0 until numberOfCameras) {
            Camera.getCameraInfo(i, cameraInfo)
            if (isOpenBack) {
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    // Reads displayRotation, so setDisplayRotation only takes effect if it is
                    // called before the camera is opened.
                    calculatePreviewRotation(cameraInfo)
                    return Camera.open(i)
                }
            } else {
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    calculatePreviewRotation(cameraInfo)
                    return Camera.open(i)
                }
            }
        }
        // 寻找不到指定的摄像头，则选择默认的摄像头
        return Camera.open(0)
    }

    override fun setDisplayRotation(degree: Int) {
        this.displayRotation = degree
    }

    /**
     * 计算屏幕应当旋转的角度
     * @param info
     */
    private fun calculatePreviewRotation(info: Camera.CameraInfo) {
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front example: orientation 270 with display 0 gives 270, then 360-270 = 90 for the
            // preview; capture then uses 270, the inverse, together with a mirrored bitmap.
            previewRotation = (info.orientation + displayRotation) % 360
            previewRotation = (360 - previewRotation) % 360
            previewCaptureRotation = (360 - previewRotation) % 360
        } else {
            // Back example: orientation 90 with display 90 gives (90-90+360)%360 = 0; capture uses
            // the same angle.
            previewRotation = (info.orientation - displayRotation + 360) % 360
            previewCaptureRotation = (previewRotation + 360) % 360
        }
    }

    override fun startPreview() {
        // 初始化 Camera
        if (camera == null || hasDestroyUnexpected) {
            // A camera still open from before the texture loss is released first, and the loss is
            // handled once.
            camera?.release()
            // The flag is cleared before reopening, so one texture loss causes only one reopen.
            hasDestroyUnexpected = false
            openCamera()
        }
        // 只有 TextureView 的纹理就绪后才绑定预览
        if (textureStatus == TEXTURE_STATUS_READY) {
            // A failed setPreviewTexture is swallowed, and the preview is still started.
            try {
                camera!!.setPreviewTexture(surfaceTexture)
            } catch (e: IOException) {
                // ignore
            }

            // The frame callback is installed before the preview starts, so the first frames are
            // stored.
            camera!!.setPreviewCallback(previewCallback)
            camera!!.startPreview()
            // 开启自动对焦
            startContinuousAutoFocus()
            // If the texture is not ready yet, the camera stays open without a preview and status
            // is left unchanged; startPreview has to be called again once the texture arrives.
            status = STATUS_PREVIEWING
        }
    }

    /**
     * Restarts a preview stopped by stopPreview on the same texture, without reopening the camera.
     */
    override fun resumePreview() {
        camera?.startPreview()
        camera?.setPreviewCallback(previewCallback)
        status = STATUS_PREVIEWING
    }

    override fun stopPreview() {
        camera?.stopPreview()
        // Removing the callback stops currentFrameData from being updated.
        camera?.setPreviewCallback(null)
        status = STATUS_OPENED
    }

    @Throws(UnsupportedOperationException::class)
    override fun openCamera() {
        // 打开相机，得到相机对象
        this.camera = open(isBack)

        if (camera == null) {
            throw UnsupportedOperationException("camera open failed")
        }

        // 得到相机的参数对象
        cameraParameters = camera!!.parameters ?: return

        // Supported sizes are read from a fresh parameters object; the choice is applied only
        // through the cached one.
        val original = camera!!.parameters.supportedPreviewSizes
        val optimalSize = getPreviewSize(original)
        // The stored size follows the screen orientation. For example, 1920x1080 at rotation 90 is
        // stored as [1080, 1920], while the camera itself gets the unrotated size.
        if (previewRotation == 90 || previewRotation == 270) {
            previewSize[0] = optimalSize.height
            previewSize[1] = optimalSize.width
        } else {
            previewSize[0] = optimalSize.width
            previewSize[1] = optimalSize.height
        }
        if (isBack &&
            cameraParameters!!.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
        ) {
            cameraParameters!!.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        }
        cameraParameters!!.setPreviewSize(optimalSize.width, optimalSize.height)

        // 旋转方向
        camera!!.setDisplayOrientation(previewRotation)
        // Focus mode and preview size take effect only when the cached parameters are written back
        // here.
        camera!!.parameters = cameraParameters
        status = STATUS_OPENED
        // Fires on every open, including the first open and the reopen after texture loss.
        cameraListener?.onSwitchCamera()
    }

    override fun closeCamera() {
        cameraAmbientBrightnessChangedListener = null
        stopPreview()
        camera?.setPreviewCallback(null)
        camera?.release()
        camera = null
        status = STATUS_INIT
    }

    /**
     * Flips the facing, then does a full close, open and start; the preview resumes only if the
     * texture is ready.
     */
    override fun switchSide() {
        isBack = !isBack
        stopPreview()
        closeCamera()
        openCamera()
        startPreview()
    }

    /**
     * Sets the mode without checking support; any failure is swallowed. cancelAutoFocus ends a
     * pending one-shot focus so that continuous focusing resumes. The cached cameraParameters is
     * not updated.
     */
    private fun startContinuousAutoFocus() {
        val camera = camera ?: return
        try {
            val parameters = camera.parameters
            // 尝试开启自动持续对焦模式
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            camera.parameters = parameters
            camera.cancelAutoFocus()

        } catch (re: Exception) {
        }
    }

    /**
     * Torch is preferred, then ON; if the device supports neither requested mode, nothing changes.
     */
    private fun doSetTorch(camera: Camera, newSetting: Boolean) {
        val parameters = camera.parameters
        val newParamsFlashMode: String? = if (newSetting) {
            findSettableValue(parameters.supportedFlashModes, Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_ON)
        } else {
            findSettableValue(parameters.supportedFlashModes, Camera.Parameters.FLASH_MODE_OFF)
        }
        if (newParamsFlashMode != null) {
            parameters.flashMode = newParamsFlashMode
            camera.parameters = parameters
        }
    }

    /**
     * Returns the first desired value, in argument order, that the device lists; returns null when
     * the list is null or nothing matches.
     */
    private fun findSettableValue(supportedValues: Collection<String>?, vararg desiredValues: String): String? {
        if (null != supportedValues) {
            for (desiredValue in desiredValues) {
                if (supportedValues.contains(desiredValue)) {
                    return desiredValue
                }
            }
        }
        return null
    }

    /**
     * Frame to JPEG at quality 80, decoded back to a Bitmap, then rotated (and mirrored for the
     * front camera). The size comes from the cached parameters, the same size the preview callback
     * used to accept the frame.
     */
    private fun convertPreviewDataToBitmap(data: ByteArray): Bitmap {
        val previewSize = cameraParameters!!.previewSize
        val yuvImage = YuvImage(data, ImageFormat.NV21, previewSize.width, previewSize.height, null)
        val outputStream = ByteArrayOutputStream(data.size)
        yuvImage.compressToJpeg(Rect(0, 0, previewSize.width, previewSize.height), 80, outputStream)
        val jpegData = outputStream.toByteArray()
        val rawBitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.size)
        val rotatedBitmap = if (isBack) {
            ImageUtils.createRotateBitmap(rawBitmap, previewCaptureRotation)
        } else {
            ImageUtils.createMirrorRotateBitmap(rawBitmap, previewCaptureRotation)
        }
        try {
            outputStream.close()
        } catch (ignore: IOException) {
            // ignore
        }

        return rotatedBitmap
    }

    /**
     * Without a stored frame the listener is never called. The frame is cleared afterwards, so a
     * second call before the next preview frame does nothing. The work runs on the caller's
     * thread.
     */
    override fun takePicture(takePictureListener: TakePictureListener) {
        // 采用当前预览帧数据转成 Bitmap 作为拍照结果
        currentFrameData?.run {
            val bitmap = convertPreviewDataToBitmap(this)
            takePictureListener.onTakenPicture(bitmap)
        }
        currentFrameData = null
    }

    override fun handleFocusMetering(originFocusCenterX: Float, originFocusCenterY: Float,
                                     originFocusWidth: Int, originFocusHeight: Int) {
        val camera = camera ?: return

        try {
            val parameters = camera.parameters
            val previewSize = parameters.previewSize
            val focusRect = CameraUtils.calculateFocusMeteringArea(1.0f,
                originFocusCenterX, originFocusCenterY, originFocusWidth, originFocusHeight, previewSize.width, previewSize.height)
            var isSupportFocus = false
            if (parameters.maxNumFocusAreas > 0) {
                isSupportFocus = true
                // 1000 is the highest weight a Camera.Area accepts.
                parameters.focusAreas = listOf(Camera.Area(focusRect, 1000))
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            }

            if (parameters.maxNumMeteringAreas > 0) {
                parameters.meteringAreas = listOf(Camera.Area(focusRect, 1000))
            }
            // Parameters, including metering areas, are applied only when focus areas are
            // supported.
            if (isSupportFocus) {
                camera.cancelAutoFocus()
                camera.parameters = parameters
                // After the one-shot focus finishes, the camera goes back to continuous focus.
                camera.autoFocus { _, _ ->
                    startContinuousAutoFocus()
                }
            }
        } catch (re: Exception) {
            // Any failure falls back to continuous focus.
            startContinuousAutoFocus()
        }
    }

    /**
     * Replaces the cached parameters with the caller's object, so later frame checks and captures
     * use its preview size.
     */
    override fun handleExposureCompensation(cameraParameters: Camera.Parameters) {
        this.cameraParameters = cameraParameters
        camera?.apply {
            parameters = cameraParameters
        }
    }

    /**
     * Returns the cached object, which does not reflect changes made directly on the camera by the
     * focus, torch or zoom methods.
     */
    @Throws(IllegalStateException::class)
    override fun getParameters(): Camera.Parameters {
        if (camera != null && cameraParameters != null) {
            return cameraParameters!!
        }
        throw IllegalStateException("camera not opened")
    }

    override fun setEventListener(cameraListener: CameraListener) {
        this.cameraListener = cameraListener
    }

    /**
     * Moves the zoom one step per call, kept within 0..maxZoom.
     */
    private fun handleZoom(isZoomIn: Boolean, camera: Camera) {
        try {
            val parameters = camera.parameters
            if (parameters.isZoomSupported) {
                var zoom = parameters.zoom
                if (isZoomIn && zoom < parameters.maxZoom) {
                    zoom++
                } else if (!isZoomIn && zoom > 0) {
                    zoom--
                }
                parameters.zoom = zoom
                camera.parameters = parameters
            }
        } catch (ignore: Exception) {
        }
    }

    override fun handleAmbientBrightness(data: ByteArray, camera: Camera) {
        // 仅在预览时进行检测
        if (status != STATUS_PREVIEWING) {
            return
        }

        val now = System.currentTimeMillis()
        if (now - lastAmbientBrightnessRecordTime < Constants.AMBIENT_BRIGHTNESS_WAIT_SCAN_TIME) {
            // 上次计算距离现在小于200ms，不再计算本次分数
            return
        }
        lastAmbientBrightnessRecordTime = now

        var curCameraParameters: Camera.Parameters? = null
        try {
            // Reads live parameters for each sample; if reading fails, the sample is skipped.
            curCameraParameters = camera.parameters
        } catch (ignore: Exception) {
        }

        if (curCameraParameters == null) {
            return
        }
        val previewSize = curCameraParameters.previewSize

        val width = previewSize.width
        val height = previewSize.height

        val frameSize = width * height

        // yuv格式数据大小为 width*height*1.5
        if (Math.abs(data.size - frameSize * 1.5f) < 0.00001f) {
            var darkSum = 0L
            // yuv数据中前 width*height 个byte为亮度, 所以取灰度时每隔 10 个像素采样
            for (i in 0 until frameSize step 10) {
                // Masking turns the signed byte into its 0..255 value.
                darkSum += data[i].toLong() and 0xffL
            }
            val darkAvg = darkSum / (frameSize / 10)
            ambientBrightnessDarkIndex %= ambientBrightnessDarkList.size
            ambientBrightnessDarkList[ambientBrightnessDarkIndex] = darkAvg
            ambientBrightnessDarkIndex += 1

            var isDark = true
            // 如果连续四次都小于阈值，则认为环境光线为暗
            ambientBrightnessDarkList.forEach { if (it > Constants.AMBIENT_BRIGHTNESS_DARK) isDark = false }
            // The listener is called after every sample, not only when the result changes.
            cameraAmbientBrightnessChangedListener?.onAmbientBrightnessChanged(isDark)
        }
    }

    override fun setOnAmbientBrightnessChangedListener(listener: OnAmbientBrightnessChangedListener) {
        this.cameraAmbientBrightnessChangedListener = listener
    }

    /**
     * The torch is available only while previewing and on a device that reports a flash.
     */
    private fun flashLightAvailable(): Boolean = status == STATUS_PREVIEWING && hasCameraFlashFeature

    override fun openFlashlight() {
        if (flashLightAvailable()) {
            camera?.run {
                doSetTorch(this, true)
            }
        }
    }

    override fun closeFlashlight() {
        if (flashLightAvailable()) {
            camera?.run {
                doSetTorch(this, false)
            }
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        this.surfaceTexture = surface
        textureStatus = TEXTURE_STATUS_READY
        // setEventListener must be called before the texture becomes available, or this throws.
        cameraListener!!.onSurfaceReady()
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        // not implemented
    }

    /**
     * Returning false keeps the SurfaceTexture from being released by the TextureView. The flag
     * makes the next startPreview release and reopen the camera.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        hasDestroyUnexpected = true
        return false //不允许释放, 保持画面并重用
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        // not implemented
    }

    /**
     * Touch events are never handled here.
     */
    override fun onTouchPreviewDelegate(preview: IPreview, event: MotionEvent): Boolean = false

}
