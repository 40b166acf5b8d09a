/*
 * Robolectric tests of how DetectViewModel judges a list of detections and how DetectActivity
 * hands an accepted strip back. Each test gets a local BackendServer on port 8001, started before
 * it and stopped after it, so the activity can fetch per-tag thresholds. Tests open DetectActivity
 * with every required permission granted and use its activity-scoped view model, then drive
 * checkDetectResult with detections built by tag and strip. await polls a condition while draining
 * the main looper, since posted work only runs when that looper is idled.
 */
package com.quaberel.ovulation.app.module.viewmodel

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import androidx.lifecycle.ViewModelProvider
import com.quaberel.backend.BackendServer
import com.quaberel.ovulation.app.module.app.Constants
import com.quaberel.ovulation.app.module.bean.DetectToUniBean
import com.quaberel.ovulation.app.module.common.toJson
import com.quaberel.ovulation.app.module.model.DetectResultModel
import com.quaberel.ovulation.app.module.ui.activity.DetectActivity
import com.quaberel.ovulation.app.module.utils.SPUtils
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DetectViewModelTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * 1280 by 960, large enough that every rect in strip lies inside it.
     */
    private val picture = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888)
    private var activity: DetectActivity? = null

    @Before
    fun startBackend() = BackendServer.start(8001)

    @After
    fun stop() {
        // Backs out only an activity that is still open; the first test's activity has already
        // finished, and the last test never opens one.
        activity?.takeUnless { it.isFinishing }?.onBackPressed()
        BackendServer.stop()
    }

    private fun tag(name: String, conf: Float, rect: Rect = Rect(0, 0, 10, 10)) = DetectResultModel(0, name, conf, rect)

    /** A horizontal strip with its max mark at the left end. */
    private fun strip(pt: Float = 0.9f) = listOf(
        tag("pt", pt, Rect(340, 450, 940, 510)),
        tag("max", 0.9f, Rect(290, 455, 380, 505)),
        tag("flower", 0.9f, Rect(600, 465, 630, 495)),
        tag("pt_logo", 0.9f, Rect(700, 460, 780, 500)),
    )

    private fun openScanScreen(): Pair<DetectActivity, DetectViewModel> {
        shadowOf(app).grantPermissions(*Constants.ALL_REQUIRED_PERMISSIONS)
        val scan = Robolectric.buildActivity(DetectActivity::class.java, Intent(app, DetectActivity::class.java))
            .setup().get()
        activity = scan
        // Keyed to the activity, so this is the same view model instance the activity itself uses.
        return scan to ViewModelProvider(scan)[DetectViewModel::class.java]
    }

    /**
     * Gives up after 10 s; the final assertion then fails the test rather than letting it hang.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
        assertTrue(done())
    }

    @Test
    fun stripIsCroppedSavedAndReturnedWith10010() {
        val (scan, viewModel) = openScanScreen()
        val results = strip()
        assertTrue(viewModel.checkDetectResult(results, picture, false, null, scan.map))
        assertEquals("pt", viewModel.product)
        // The crop is the pt rect: 940 − 340 = 600 wide and 510 − 450 = 60 high.
        assertEquals(600, viewModel.getClipBitmap()!!.width)
        assertEquals(60, viewModel.getClipBitmap()!!.height)
        assertEquals(Rect(340, 450, 940, 510), viewModel.pictureDetectResultRect)
        // Flower centre (615, 480) taken relative to the pt corner (340, 450) gives (275, 30).
        assertEquals(Point(275, 30), viewModel.flowerPoint)

        // What the activity's picture listener does once a result is ready.
        scan.checkAndStartToShowDetectResult(ArrayList(results.map { it.name to it.confidence }), 2, results.toJson())
        await { scan.isFinishing }
        assertEquals(10010, shadowOf(scan).resultCode)
        val bean = shadowOf(scan).resultIntent.getSerializableExtra(DetectActivity.RESULTUNI_RESULT) as DetectToUniBean
        assertEquals("pt", bean.product)
        assertEquals(275 to 30, bean.flowerPointX to bean.flowerPointY)
        assertEquals(results.toJson(), bean.models)
        // The crop rect is passed on as JSON with x, y, w and h, matching the pt rect.
        assertEquals(mapOf("x" to 340, "y" to 450, "w" to 600, "h" to 60).toJson(), bean.bitmap)
        val dir = File(app.getExternalFilesDir(null), "image")
        listOf(bean.picCenterFile!!, bean.picOrgFile!!).forEach {
            assertEquals(dir, File(it).parentFile)
            assertTrue(it, File(it).length() > 0)
        }
        assertTrue(bean.picCenterFile!!.endsWith("pic_center.jpg") && bean.picOrgFile!!.endsWith("pic_org.jpg"))
    }

    @Test
    fun serverThresholdsAreStoredAndApplied() {
        val (scan, viewModel) = openScanScreen()
        // The thresholds arrive from the backend asynchronously, so wait for the map before
        // reading the copy kept in shared preferences as JSON strings.
        await { scan.map != null }
        val stored = JSONObject(SPUtils.getSharedStringData(app, "TestPaperType", ""))
        assertEquals("0.5", stored.getString("pt"))
        assertEquals("0.5", scan.map!!["pt"])
        // A pt at 0.45 passes the app's own checks but not the server's 0.5 for pt, and fails silently.
        val weak = strip(pt = 0.45f)
        // With a null map no server thresholds are applied.
        assertTrue(viewModel.checkDetectResult(weak, picture, false, null, null))
        assertFalse(viewModel.checkDetectResult(weak, picture, false, null, scan.map))
        assertFalse(viewModel.hasNotifyDetectFailureReasonWhenCheckingExternalPicture)
        assertTrue(viewModel.checkDetectResult(strip(pt = 0.51f), picture, false, null, scan.map))
    }

    @Test
    fun confidenceFilterKeepsOnlyDetectionsAboveTheModeThreshold() {
        val viewModel = DetectViewModel()
        val picked = { viewModel.externalPictureDetectMessageLiveData.value?.second?.map { it.first } }
        // Outside scan mode 0.21 survives and 0.2 does not, so the two outlines left trigger the
        // one-strip message.
        val twoOutlines = listOf(tag("max", 0.21f), tag("pt_auto_max", 0.9f), tag("pt", 0.2f))
        assertFalse(viewModel.checkDetectResult(twoOutlines, picture, false, null, null))
        ShadowLooper.idleMainLooper()
        assertEquals("每次仅支持识别一根试纸。", viewModel.externalPictureDetectMessageLiveData.value?.first)
        assertEquals(listOf("max", "pt_auto_max"), picked())

        // In scan mode the cut sits higher: max at 0.3 is dropped, leaving no product, while 0.31
        // is kept and again gives two outlines.
        viewModel.checkDetectResult(listOf(tag("max", 0.3f), tag("pt_auto_max", 0.9f)), picture, true, null, null)
        ShadowLooper.idleMainLooper()
        assertEquals("没有检测到任何大卫产品。", viewModel.scanModePictureDetectMessageLiveData.value)
        viewModel.checkDetectResult(listOf(tag("max", 0.31f), tag("pt_auto_max", 0.9f)), picture, true, null, null)
        ShadowLooper.idleMainLooper()
        assertEquals("每次仅支持识别一根试纸。", viewModel.scanModePictureDetectMessageLiveData.value)

        // From 50 survivors on, each run of one name is cut to the same share; short runs stay whole.
        val crowd = List(30) { tag("max", 0.9f) } + List(20) { tag("flower", 0.9f) } + List(10) { tag("pt_logo", 0.9f) }
        viewModel.checkDetectResult(crowd, picture, false, null, null)
        ShadowLooper.idleMainLooper()
        val counts = picked()!!.groupingBy { it }.eachCount()
        // Here 30 max and 20 flower are both cut to the same count under 20, the 10 pt_logo are
        // untouched and the order of first appearance is kept.
        assertEquals(counts["max"], counts["flower"])
        assertTrue(counts.toString(), counts["max"]!! < 20)
        assertEquals(10, counts["pt_logo"])
        assertEquals(listOf("max", "flower", "pt_logo"), picked()!!.distinct())
    }
}
