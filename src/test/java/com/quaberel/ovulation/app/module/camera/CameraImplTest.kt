@file:Suppress("DEPRECATION")

package com.quaberel.ovulation.app.module.camera

import android.graphics.SurfaceTexture
import android.hardware.Camera
import com.quaberel.ovulation.app.module.app.Constants
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

// Instrumented so that CameraImpl's clock is Robolectric's, which the test advances.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.quaberel.ovulation.app.module.camera"])
class CameraImplTest {

    /** Opens a CameraImpl for a [w] x [h] layout on a camera that supports [sizes]. */
    private fun open(w: Int, h: Int, vararg sizes: Pair<Int, Int>): CameraImpl {
        val params = Camera.open(0).parameters
        shadowOf(params).initSupportedPreviewSizes()
        sizes.forEach { shadowOf(params).addSupportedPreviewSize(it.first, it.second) }
        return CameraImpl(w, h).apply { openCamera() }
    }

    private fun chosen(cam: CameraImpl) = cam.getParameters().previewSize.let { it.width to it.height }

    @Test
    fun previewSizeIsTheWidestAtLeastAsLongAsTheLayoutElseTheFirst() {
        // Layout 1080x2160 asks for width/height >= 2.0: the wider 16:9 size is refused, 2.0 itself is kept.
        var cam = open(1080, 2160, 2560 to 1440, 2160 to 1080)
        assertEquals(2160 to 1080, chosen(cam))
        cam.closeCamera()

        cam = open(1080, 2160, 2160 to 1080, 2400 to 1080, 1280 to 720)
        assertEquals(2400 to 1080, chosen(cam))
        // Stored in display orientation: the back camera is turned by 90 degrees.
        assertArrayEquals(intArrayOf(1080, 2400), cam.getPreviewSize())
        cam.closeCamera()

        cam = open(1080, 2400, 1280 to 720, 1920 to 1080)
        assertEquals(1280 to 720, chosen(cam))
        cam.closeCamera()

        // A sensor mounted at 0 degrees keeps the size as it is.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply {
            facing = Camera.CameraInfo.CAMERA_FACING_BACK
            orientation = 0
        })
        cam = open(1080, 2160, 2400 to 1080)
        assertArrayEquals(intArrayOf(2400, 1080), cam.getPreviewSize())
    }

    @Test
    fun aLostTextureMakesOnlyTheNextPreviewReopenTheCamera() {
        val cam = open(1080, 2160, 320 to 240)
        var opens = 0
        cam.setEventListener(object : CameraListener {
            override fun onSurfaceReady() = cam.startPreview()
            override fun onSwitchCamera() { opens++ }
        })
        val texture = SurfaceTexture(0)
        cam.onSurfaceTextureAvailable(texture, 1080, 2160)
        cam.onSurfaceTextureDestroyed(texture)
        cam.startPreview()
        cam.startPreview()
        assertEquals(1, opens)
    }

    @Test
    fun brightnessRingReportsDarkOnlyAfterFourDarkSamples() {
        val cam = open(1080, 2160, 320 to 240)
        cam.setEventListener(object : CameraListener {
            override fun onSurfaceReady() = cam.startPreview()
            override fun onSwitchCamera() {}
        })
        cam.onSurfaceTextureAvailable(SurfaceTexture(0), 1080, 2160)
        val reported = mutableListOf<Boolean>()
        cam.setOnAmbientBrightnessChangedListener(object : OnAmbientBrightnessChangedListener {
            override fun onAmbientBrightnessChanged(isDark: Boolean) {
                reported += isDark
            }
        })
        val camera = Camera.open(0)
        val dark = Constants.AMBIENT_BRIGHTNESS_DARK
        fun feed(luma: Int, size: Int = 320 * 240 * 3 / 2, wait: Int = Constants.AMBIENT_BRIGHTNESS_WAIT_SCAN_TIME): Boolean? {
            ShadowSystemClock.advanceBy(Duration.ofMillis(wait.toLong()))
            val before = reported.size
            cam.handleAmbientBrightness(ByteArray(size) { luma.toByte() }, camera)
            return reported.drop(before).lastOrNull()
        }

        // The ring starts bright: three dark samples (at the threshold) are not enough.
        repeat(3) { assertEquals(false, feed(dark)) }
        assertEquals(true, feed(dark))
        // One sample above the threshold stays in the ring until four dark ones have replaced it.
        assertEquals(false, feed(dark + 1))
        repeat(3) { assertEquals(false, feed(dark)) }
        assertEquals(true, feed(dark))
        // Luminance is unsigned: 200 is bright.
        assertEquals(false, feed(200))

        // Frames inside the wait time and frames of another size are not sampled.
        assertNull(feed(dark, wait = Constants.AMBIENT_BRIGHTNESS_WAIT_SCAN_TIME - 1))
        assertNull(feed(dark, size = 640 * 480 * 3 / 2))
        // Nor while the preview is stopped.
        cam.stopPreview()
        assertNull(feed(dark))
    }
}
