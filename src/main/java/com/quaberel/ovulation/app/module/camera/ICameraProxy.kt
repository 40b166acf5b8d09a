package com.quaberel.ovulation.app.module.camera

import android.hardware.Camera
import android.view.MotionEvent
import android.view.TextureView
import com.quaberel.ovulation.app.module.ui.widgets.IPreview

/**
 * Extends SurfaceTextureListener, so an implementation can be registered directly on a TextureView
 * to drive preview binding.
 */
interface ICameraProxy : TextureView.SurfaceTextureListener {
    /**
     * Obtain the preview size.
     * Width and height are swapped according to the preview rotation.
     * @return int[0]: width int[1]:height
     */
    fun getPreviewSize(): IntArray

    /**
     * @return boolean: whether the camera is opened.
     */
    fun isCameraOpened(): Boolean

    /**
     * get the current camera params
     */
    @Throws(IllegalStateException::class)
    fun getParameters(): Camera.Parameters

    /**
     * other listener. Data change, state...
     *
     * @param cameraListener Called when camera callback received
     */
    fun setEventListener(cameraListener: CameraListener)

    /**
     * Set ambient brightness changed callback
     */
    fun setOnAmbientBrightnessChangedListener(listener: OnAmbientBrightnessChangedListener)

    /**
     * Set screen rotation
     */
    fun setDisplayRotation(degree: Int)

    /**
     * Start camera preview
     */
    fun startPreview()

    /**
     * continue camera preview
     */
    fun resumePreview()

    /**
     * remove camera preview
     */
    fun stopPreview()

    /**
     * open camera
     */
    fun openCamera()

    /**
     * switch camera
     */
    fun switchSide()

    /**
     * close camera
     */
    fun closeCamera()

    /**
     * Open flashlight
     */
    fun openFlashlight()

    /**
     * Close flashlight
     */
    fun closeFlashlight()

    /**
     * Take pictures
     */
    fun takePicture(takePictureListener: TakePictureListener)

    /**
     * Sets focus and metering areas where supported, then returns to continuous focus.
     */
    fun handleFocusMetering(originFocusCenterX: Float, originFocusCenterY: Float,
                            originFocusWidth: Int, originFocusHeight: Int)

    /**
     * Expects an NV21 preview frame. Only evaluated while previewing, at most every 200 ms.
     */
    fun handleAmbientBrightness(data: ByteArray, camera: Camera)

    /**
     * The given parameters replace the current ones and are applied to the camera immediately.
     */
    fun handleExposureCompensation(cameraParameters: Camera.Parameters)

    /**
     * Return whether the event has been processed by the camera
     *
     * @param preview preview
     * @param event   event
     * @return whether the event has been processed by the camera, false means not processed by the camera
     */
    fun onTouchPreviewDelegate(preview: IPreview, event: MotionEvent): Boolean
}
