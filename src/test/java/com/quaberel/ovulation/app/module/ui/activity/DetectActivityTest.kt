/*
 * Drives DetectActivity under Robolectric with native graphics, a local BackendServer on port
 * 8001, and all required permissions granted. start builds the activity from DavidAIManager's
 * detect intent and waits until the model load has shown its cost, the point at which auto capture
 * also begins. stop backs out of any activity still alive, then stops the server. waitFor
 * alternates idling the main looper with short sleeps, so work that background threads post back
 * can run before each check. The tests cover the licence dialog, external pictures, the guide, the
 * brightness tip, the auto-capture thread, layout, and the result dialogs.
 */
@file:Suppress("DEPRECATION")

package com.quaberel.ovulation.app.module.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.quaberel.backend.BackendServer
import com.quaberel.ovulation.app.module.R
import com.quaberel.ovulation.app.module.api.response.DetectResultData
import com.quaberel.ovulation.app.module.app.Constants
import com.quaberel.ovulation.app.module.camera.CameraImpl
import com.quaberel.ovulation.app.module.model.DetectResultModel
import com.quaberel.ovulation.app.module.ui.fragment.DetectFailureDialogFragment
import com.quaberel.ovulation.app.module.ui.fragment.DetectResultFragment
import com.quaberel.ovulation.app.module.ui.fragment.SelectPictureDialogFragment
import com.quaberel.ovulation.app.module.utils.DavidAIManager
import com.quaberel.ovulation.app.module.viewmodel.DetectViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

// The camera package is instrumented so that CameraImpl's brightness clock is Robolectric's.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = ["com.quaberel.ovulation.app.module.camera"])
class DetectActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<DetectActivity>
    private lateinit var activity: DetectActivity

    @Before
    fun start() {
        BackendServer.start(8001)
        // Granted before the activity exists, so checks made during setup already see them.
        shadowOf(app).grantPermissions(*Constants.ALL_REQUIRED_PERMISSIONS)
        DavidAIManager.initConfig("YOUR_SDK_KEY")
        controller = Robolectric.buildActivity(DetectActivity::class.java, DavidAIManager.buildDetectIntent(app)).setup()
        activity = controller.get()
        // The model load ends by showing its cost and starting auto capture.
        waitFor { activity.binding.tvInitCostTime.text.isNotEmpty() }
    }

    @After
    fun stop() {
        // Ends an activity that a test left running. One that is already finishing or destroyed,
        // as after toolbar back or destroy, is left alone.
        if (!activity.isFinishing && !activity.isDestroyed) activity.onBackPressed()
        BackendServer.stop()
    }

    /**
     * Up to 1000 rounds of idle-then-10-ms-sleep, roughly 10 s, then fails. Idling comes first, so
     * a condition met by pending main-thread work returns without any sleep.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * Dialog fragments are looked up with their class name as tag, so this finds only ones shown
     * under that tag.
     */
    private inline fun <reified T : DialogFragment> shown(): T? =
        activity.supportFragmentManager.findFragmentByTag(T::class.java.name) as T?

    private fun click(fragment: DialogFragment?, id: Int) = fragment!!.requireView().requireViewById<View>(id).performClick()

    @Test
    fun modelLoadEndsInTheLicenceRefusedDialog() {
        // With the model loaded, setup ends with this dialog showing, and its message starts with
        // "Licence refused".
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(dialog.requireViewById<TextView>(android.R.id.message).text.startsWith("Licence refused"))
    }

    @Test
    fun cameraAndAlbumPicturesAreTurnedUprightAndEndInTheFailureDialog() {
        activity.binding.guideView.requireViewById<View>(R.id.ivClose).performClick()
        val viewModel = ViewModelProvider(activity)[DetectViewModel::class.java]
        // A 40x20 picture whose EXIF says it must be turned by 90 degrees.
        val picture = File(app.cacheDir, "picture.jpg")
        // The bitmap is 40 wide and 20 high before any rotation.
        picture.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(picture).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        // Waits for a failure dialog other than the previous picture's. It then checks the stored
        // source code (3 for camera, 2 for album) and that the 90-degree turn made 40x20 into 20
        // wide by 40 high.
        fun endsInFailure(source: Int, after: DialogFragment?) {
            waitFor { shown<DetectFailureDialogFragment>().let { it != null && it !== after && it.dialog?.isShowing == true } }
            assertEquals(source, viewModel.externalBitmapLiveData.value!!.first)
            val bitmap = viewModel.externalBitmapLiveData.value!!.second!!
            assertEquals(20 to 40, bitmap.width to bitmap.height)
            // The processing flag is cleared by the time the failure dialog shows.
            assertFalse(activity.isProcessingExternalPicture)
        }

        activity.binding.btnUpload.performClick()
        waitFor { shown<SelectPictureDialogFragment>()?.view != null }
        click(shown<SelectPictureDialogFragment>(), R.id.btnCamera)
        // The camera intent carries an EXTRA_OUTPUT uri. The picture's bytes are written there
        // before RESULT_OK is delivered, as a camera app would do.
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        app.contentResolver.openOutputStream(output)!!.use { it.write(picture.readBytes()) }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        endsInFailure(3, null)

        // Retry opens the picture dialog again; this time the picture comes from the album.
        val cameraFailure = shown<DetectFailureDialogFragment>()
        click(cameraFailure, R.id.btnRetry)
        waitFor { shown<SelectPictureDialogFragment>()?.view != null }
        click(shown<SelectPictureDialogFragment>(), R.id.btnAlbum)
        val album = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, album.intent.action)
        // The album answers with the picture's file uri as the result data.
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        endsInFailure(2, cameraFailure)
    }

    @Test
    fun guideShowsOnFirstStartClosesAndShowsFromItsButton() {
        val guide = activity.binding.guideView
        assertEquals(View.VISIBLE, guide.visibility)
        guide.requireViewById<View>(R.id.ivClose).performClick()
        assertEquals(View.GONE, guide.visibility)
        // guideViewShown follows the guide's visibility.
        assertFalse(activity.guideViewShown)
        // Only the first start shows it by itself.
        controller.pause().resume()
        assertEquals(View.GONE, guide.visibility)
        activity.binding.btnShowGuide.performClick()
        assertEquals(View.VISIBLE, guide.visibility)
        assertTrue(activity.guideViewShown)
    }

    @Test
    fun fourDarkPreviewFramesShowTheBrightnessTip() {
        // The camera controller appears only after the start-up work, so the test waits for it.
        waitFor { activity.binding.cameraPreview.cameraController != null }
        val cam = activity.binding.cameraPreview.cameraController as CameraImpl
        // The sandbox has no real surface, so the texture callback is invoked by hand with a
        // 1080x1440 size.
        cam.onSurfaceTextureAvailable(SurfaceTexture(0), 1080, 1440)
        val camera = Camera.open(0)
        val size = camera.parameters.previewSize
        val tip = activity.binding.tvAmbientBrightnessTip
        repeat(4) {
            assertEquals(View.GONE, tip.visibility)
            // Each frame is spaced by AMBIENT_BRIGHTNESS_WAIT_SCAN_TIME on the Robolectric clock
            // that CameraImpl reads, so every frame counts. The tip stays hidden through three
            // dark frames and shows after the fourth.
            ShadowSystemClock.advanceBy(Duration.ofMillis(Constants.AMBIENT_BRIGHTNESS_WAIT_SCAN_TIME.toLong()))
            // A preview frame is width*height*3/2 bytes, a full luma plane plus half-size chroma;
            // 640x480 would give 460800. Every byte is 10, so the frame is uniformly dark.
            cam.handleAmbientBrightness(ByteArray(size.width * size.height * 3 / 2) { 10 }, camera)
        }
        assertEquals(View.VISIBLE, tip.visibility)
    }

    @Test
    fun aDestroyWithoutFinishingEndsTheAutoCaptureLoop() {
        // Counts live threads that have a frame from a class whose name starts with
        // DetectActivity$setAutoTakePictureProcess.
        fun loops() = Thread.getAllStackTraces().values.count { trace ->
            trace.any { it.className.startsWith(DetectActivity::class.java.name + "\$setAutoTakePictureProcess") }
        }
        // Exactly one loop thread runs after the first start.
        waitFor { loops() == 1 }
        // The activity is destroyed without finish(), and the loop thread must still end.
        controller.pause().stop().destroy()
        waitFor { loops() == 0 }
    }

    @Test
    fun cameraLayoutPlacesItsChildrenInItsOwnBounds() {
        val layout = activity.binding.cameraLayout
        (layout.layoutParams as ViewGroup.MarginLayoutParams).topMargin = 100
        layout.requestLayout()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(100, layout.top)
        // The mask spans 0 to three quarters of the layout width in height, a 4:3 area: 1080 wide
        // gives a bottom of 810.
        assertEquals(0 to layout.width * 3 / 4, activity.binding.cameraMask.let { it.top to it.bottom })
        assertEquals(layout.height, activity.binding.llBottomContainer.bottom)
        activity.binding.previewLayout.let { assertEquals(it.measuredHeight, it.height) }
        // A decorator laid out with no width keeps working.
        activity.binding.previewDecorator.layout(0, 0, 0, 0)
    }

    @Test
    fun aFullAutoResultCentresItsReadingOverTheReadArea() {
        activity.binding.guideView.requireViewById<View>(R.id.ivClose).performClick()
        val viewModel = ViewModelProvider(activity)[DetectViewModel::class.java]
        val picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)
        // Three boxes on the 800x600 picture: the pt_auto strip and two regions inside it.
        val strip = listOf("pt_auto" to Rect(100, 250, 700, 330), "pt_auto_logo" to Rect(150, 260, 250, 320),
            "pt_auto_max" to Rect(550, 260, 650, 320)).map { DetectResultModel(0, it.first, 0.9f, it.second) }
        assertTrue(viewModel.checkDetectResult(strip, picture, false, null, null))
        // The read area is 300 wide, centred at 300 in the 600 wide clip.
        viewModel.uploadAndDetect(ArrayList(), viewModel.getDetectAreaBitmap()!!, picture, "pt_auto", null, 1)
        val reading = { shown<DetectResultFragment>()?.view?.findViewById<View>(R.id.ivPtAutoDetectAreaResult) }
        waitFor { reading()?.visibility == View.VISIBLE }
        // scale converts clip pixels to view pixels. A 900-wide test paper view gives 1.5, so the
        // reading's centre must sit at 450, within 1 px.
        val scale = shown<DetectResultFragment>()!!.requireView().findViewById<View>(R.id.ivTestPaper).width / 600f
        val params = reading()!!.layoutParams as ViewGroup.MarginLayoutParams
        assertEquals(300 * scale, params.leftMargin + params.width / 2f, 1f)
    }

    @Test
    fun cancelledDialogsReportOneClose() {
        val closes = mutableListOf<String>()
        // Each dialog is cancelled rather than closed with a button. The failure dialog must
        // report onClose(true) once, and the result dialog onDismiss once.
        val failure = DetectFailureDialogFragment.createInstance("failed", null, false)
        failure.setOperationListener(object : DetectFailureDialogFragment.OperationListener {
            override fun onClose(cancel: Boolean) { closes += "failure $cancel" }
            override fun onRetry() {}
        })
        // The result fragment reads product from the activity's view model, so it is set before
        // the fragment is created.
        ViewModelProvider(activity)[DetectViewModel::class.java].product = "pt_auto"
        val result = DetectResultFragment.createFragment(1, null, object : DetectResultFragment.OnResultListener {
            override fun onFinish(type: Int, detectResult: DetectResultData?) {}
            override fun onDismiss() { closes += "result" }
        })
        for (dialog in listOf(failure, result)) {
            dialog.show(activity.supportFragmentManager, null)
            waitFor { dialog.dialog?.isShowing == true }
            dialog.dialog!!.cancel()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf("failure true", "result"), closes)
    }

    @Test
    fun toolbarBackReturns10012() {
        val toolbar = activity.requireViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertEquals(10012, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }
}
