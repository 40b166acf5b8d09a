/*
 * Runs whole detections through Detector and the product detector it picks, on an 800x600 white
 * picture with the outline tags painted red. For accepted products it checks the crop, clip,
 * detection area, result rectangle, flower point and which way the strip is turned. For rejections
 * it checks the callbacks fired. Picture mode uses the picture threshold and no paper. Scan mode
 * uses the scan threshold and a paper rectangle, by default the whole picture. Each callback is
 * recorded as its success flag, its message and whether it was given a list.
 */
package com.quaberel.ovulation.app.module.detector.impl

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import com.quaberel.ovulation.app.module.detector.Detector
import com.quaberel.ovulation.app.module.detector.DetectorConstants.DEFAULT_CONFIDENCE_THRESHOLD_PICTURE_MODE
import com.quaberel.ovulation.app.module.detector.DetectorConstants.DEFAULT_CONFIDENCE_THRESHOLD_SCAN_MODE
import com.quaberel.ovulation.app.module.detector.ProductDetectResult
import com.quaberel.ovulation.app.module.model.BasePolygonResultModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProductDetectorsTest {

    /**
     * One outcome: the detector's result plus every callback fired during dealWithProduct, in
     * order.
     */
    private class Run(val result: ProductDetectResult, val calls: List<Triple<Boolean?, String?, Boolean>>)

    private fun tag(name: String, l: Int, t: Int, r: Int, b: Int, c: Float = 0.9f) =
        BasePolygonResultModel(0, name, c, Rect(l, t, r, b))

    private fun List<BasePolygonResultModel>.without(name: String) = filter { it.name != name }

    /** Runs the results as DetectViewModel does: Detector picks the product detector, which deals with them. */
    private fun run(tags: List<BasePolygonResultModel>, scan: Boolean = false, paper: RectF = RectF(0f, 0f, 800f, 600f)): Run {
        val bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        // the max (or window) end is painted red to see which way the crop is turned
        val red = Paint().apply { color = Color.RED }
        tags.filter { it.name in setOf("max", "pt_auto_max", "pen_bdl_window") }.forEach { canvas.drawRect(it.rect!!, red) }
        val conf = if (scan) DEFAULT_CONFIDENCE_THRESHOLD_SCAN_MODE else DEFAULT_CONFIDENCE_THRESHOLD_PICTURE_MODE
        val calls = mutableListOf<Triple<Boolean?, String?, Boolean>>()
        // The !! fails the test at once if the tags yield no product type.
        val result = Detector(tags, bitmap, conf, scan, if (scan) paper else null).createProductDetector()!!
            .dealWithProduct { success, message, list -> calls += Triple(success, message, list != null) }
        return Run(result, calls)
    }

    /**
     * Accepted means success with no callback at all, and crop, clip size, area size, result
     * rectangle and flower point exactly as given.
     */
    private fun Run.assertAccepted(product: String, crop: Rect, clip: Pair<Int, Int>, area: Pair<Int, Int>, rect: Rect, flower: Point?) {
        assertEquals(true, result.success)
        assertEquals(emptyList<Any>(), calls)
        assertEquals(product, result.product)
        val position = result.cropPosition!!
        // cropPosition holds an origin and a size; it is turned into a Rect so it compares
        // directly with the expected crop.
        assertEquals(crop, Rect(position.x, position.y, position.x + position.w, position.y + position.h))
        val bitmap = result.clipBitmap!!
        assertEquals(clip, bitmap.width to bitmap.height)
        assertEquals(area, result.detectAreaBitmap!!.let { it.width to it.height })
        assertEquals(rect, result.pictureDetectResultRect)
        assertEquals(flower, result.flowerPoint)
        // Red pixels on the clip's middle row must have a mean x in the left half, so every
        // accepted clip lies horizontal with its max or window end on the left.
        val redXs = (0 until bitmap.width).filter {
            val pixel = bitmap.getPixel(it, bitmap.height / 2)
            Color.red(pixel) > 200 && Color.green(pixel) < 60
        }
        assertTrue("upright strip has its max end on the left", redXs.isNotEmpty() && redXs.average() < bitmap.width / 2.0)
    }

    /**
     * Accepted while scanning means exactly one callback: null success, the given notice and no
     * list.
     */
    private fun Run.assertScanAccepted(notice: String) {
        assertEquals(listOf(Triple(null, notice, false)), calls)
        assertEquals(true, result.success)
    }

    /**
     * A rejection leaves no clip. The result message equals the last callback's message, or is
     * null when no callback fired, as in the silent rejections.
     */
    private fun Run.assertRejected(success: Boolean?, vararg expected: Triple<Boolean?, String?, Boolean>) {
        assertEquals(success, result.success)
        assertNull(result.clipBitmap)
        assertEquals(expected.toList(), calls)
        assertEquals(expected.lastOrNull()?.second, result.message)
    }

    /**
     * listed is true where the callback also got a list, as in the ONE rejections and the open cap
     * in picture mode.
     */
    private fun failure(message: String, listed: Boolean = false) = Triple<Boolean?, String?, Boolean>(false, message, listed)

    /**
     * A 60x500 upright strip in the middle of the picture; its crop and result rectangle are its
     * own box.
     */
    private val vertical = Rect(370, 50, 430, 550)

    /** The flower point in a strip turned half a turn (max on the right) and a quarter back (max on top), flower off the middle line. */
    private fun assertTurnedFlower(strip: String, logo: String) {
        // The flower's centre (415, 265) is (315, 15) in the 600x60 crop. The half turn that puts
        // max on the left maps it to (600-315, 60-15) = (285, 45).
        run(listOf(tag(strip, 100, 250, 700, 310), tag("max", 600, 255, 690, 305), tag("flower", 400, 255, 430, 275), tag(logo, 150, 260, 250, 300)))
            .assertAccepted(strip, Rect(100, 250, 700, 310), 600 to 60, 600 to 60, Rect(100, 250, 700, 310), Point(285, 45))
        // The flower's centre (390, 315) is (20, 265) in the 60x500 crop. Turning max from the top
        // to the left maps it to (265, 60-20) = (265, 40).
        run(listOf(tag(strip, 370, 50, 430, 550), tag("max", 375, 55, 425, 140), tag("flower", 375, 300, 405, 330), tag(logo, 380, 420, 420, 500)))
            .assertAccepted(strip, vertical, 500 to 60, 500 to 60, vertical, Point(265, 40))
    }

    @Test
    fun ptCropsTheStripAndRejectsASecondTagAStrayTagAMissingLogoAZyLogoAndAStripOffThePaper() {
        val strip = listOf(tag("pt", 100, 250, 700, 310), tag("max", 110, 255, 200, 305),
            tag("flower", 400, 265, 430, 295), tag("pt_logo", 550, 260, 650, 300))
        // max already lies on the left, so nothing turns: the flower's centre (415, 280) minus the
        // crop origin (100, 250) gives (315, 30).
        run(strip).assertAccepted("pt", Rect(100, 250, 700, 310), 600 to 60, 600 to 60, Rect(100, 250, 700, 310), Point(315, 30))
        run(strip, scan = true).assertScanAccepted("检测到普通试纸")
        // A second max makes two outlines and is refused with ONE and a list.
        run(strip + tag("max", 600, 255, 690, 305)).assertRejected(false, failure(ONE, true))
        // A flower outside the strip's box (y 500 to 530) is refused the same way.
        run(strip.without("flower") + tag("flower", 400, 500, 430, 530)).assertRejected(false, failure(ONE, true))
        // Without its logo the strip fails silently: success false and no callback.
        run(strip.without("pt_logo")).assertRejected(false)
        // A zy_logo at only 0.5 still makes the pt strip fail silently.
        run(strip + tag("zy_logo", 300, 260, 380, 300, 0.5f)).assertRejected(false)
        // Paper starting at x=150 leaves the strip's left end at x=100 outside it, so the scan is
        // refused with ALIGN.
        run(strip, scan = true, paper = RectF(150f, 0f, 800f, 600f)).assertRejected(false, failure(ALIGN))
        assertTurnedFlower("pt", "pt_logo")
    }

    @Test
    fun bdlTurnsAStripWithMaxBelowAndRejectsAFlowerTooWeakForScanningASecondLogoAndAZyLogo() {
        val strip = listOf(tag("bdl", 370, 50, 430, 550), tag("max", 375, 460, 425, 545),
            tag("flower", 385, 200, 415, 230), tag("bdl_logo", 380, 80, 420, 150))
        // max lies at the bottom, so the strip turns the other way. The flower (30, 165) in the
        // crop maps to (500-165, 30) = (335, 30).
        run(strip).assertAccepted("bdl", vertical, 500 to 60, 500 to 60, vertical, Point(335, 30))
        run(strip, scan = true).assertScanAccepted("已识别到验孕试纸，请保持稳定")
        // A flower at 0.3 is accepted in picture mode, but the same strip is refused while
        // scanning, with INTACT.
        val weakFlower = strip.without("flower") + tag("flower", 385, 200, 415, 230, 0.3f)
        assertEquals(true, run(weakFlower).result.success)
        run(weakFlower, scan = true).assertRejected(false, failure(INTACT))
        // A second bdl_logo is refused with ONE and a list.
        run(strip + tag("bdl_logo", 380, 160, 420, 190)).assertRejected(false, failure(ONE, true))
        run(strip + tag("zy_logo", 380, 300, 420, 340, 0.5f)).assertRejected(false)
        assertTurnedFlower("bdl", "bdl_logo")
    }

    @Test
    fun zyTurnsAStripWithMaxAboveAndRejectsASecondFlowerAStrayFlowerAndAMissingLogo() {
        val strip = listOf(tag("zy", 370, 50, 430, 550), tag("max", 375, 55, 425, 140),
            tag("flower", 385, 300, 415, 330), tag("zy_logo", 380, 420, 420, 500))
        // max lies on top, as with the vertical case in assertTurnedFlower: the flower (30, 265)
        // maps to (265, 60-30) = (265, 30).
        run(strip).assertAccepted("zy", vertical, 500 to 60, 500 to 60, vertical, Point(265, 30))
        // A second flower inside the strip, like a flower off the strip on the next line, is
        // refused with ONE and a list.
        run(strip + tag("flower", 385, 200, 415, 230)).assertRejected(false, failure(ONE, true))
        run(strip.without("flower") + tag("flower", 600, 300, 630, 330)).assertRejected(false, failure(ONE, true))
        run(strip.without("zy_logo")).assertRejected(false)
        // A missing logo fails silently in picture mode but is refused with INTACT while scanning.
        run(strip.without("zy_logo"), scan = true).assertRejected(false, failure(INTACT))
        assertTurnedFlower("zy", "zy_logo")
    }

    @Test
    fun zyIsAcceptedWhileScanning() {
        val strip = listOf(tag("zy", 370, 50, 430, 550), tag("max", 375, 55, 425, 140),
            tag("flower", 385, 300, 415, 330), tag("zy_logo", 380, 420, 420, 500))
        run(strip, scan = true).assertScanAccepted("检测到普通试纸")
    }

    @Test
    fun ptAutoCutsTheWindowBetweenMaxAndLogoAndRejectsAHalfStripAMissingLogoAndASecondLogo() {
        val strip = listOf(tag("pt_auto", 100, 250, 700, 330), tag("pt_auto_logo", 150, 260, 250, 320),
            tag("pt_auto_max", 550, 260, 650, 320))
        // In the 600x80 crop the logo spans x 50 to 150 and the max spans x 450 to 550. After the
        // half turn, max spans 50 to 150 and the logo spans 450 to 550. The area between them is x
        // 150 to 450 and y 10 to 70, so it is 300 wide and 60 tall.
        run(strip).assertAccepted("pt_auto", Rect(100, 250, 700, 330), 600 to 80, 300 to 60, Rect(150, 10, 450, 70), null)
        run(strip, scan = true).assertScanAccepted("已识别到试纸，请保持稳定")
        run(strip.without("pt_auto_logo"), scan = true).assertRejected(false, failure(INTACT))
        run(strip.without("pt_auto_logo")).assertRejected(false)
        run(strip + tag("pt_auto_logo", 150, 450, 250, 510)).assertRejected(false, failure(ONE, true))
        run(strip, scan = true, paper = RectF(150f, 0f, 800f, 600f)).assertRejected(false, failure(ALIGN))
    }

    @Test
    fun ptUsCutsTheWindowBetweenMaxAndLogoAndRejectsAHalfStripAMissingMaxAndASecondLogo() {
        val strip = listOf(tag("pt_usa", 370, 50, 430, 550), tag("max", 375, 60, 425, 150),
            tag("pt_usa_logo", 375, 400, 425, 500))
        // In crop coordinates max spans y 10 to 100 and the logo spans y 350 to 450. The window
        // between them is x 5 to 55 and y 100 to 350, and the result rectangle stays in those
        // unturned coordinates. The area bitmap is turned, so it measures 250x50.
        run(strip).assertAccepted("pt_us", vertical, 500 to 60, 250 to 50, Rect(5, 100, 55, 350), null)
        run(strip, scan = true).assertScanAccepted("已识别到试纸，请保持稳定")
        run(strip.without("max"), scan = true).assertRejected(false, failure(INTACT))
        run(strip.without("max")).assertRejected(false)
        run(strip + tag("pt_usa_logo", 600, 400, 650, 500)).assertRejected(false, failure(ONE, true))
        // Paper only 300 tall leaves the strip's lower half, which reaches y=550, outside, so the
        // scan is refused with ALIGN.
        run(strip, scan = true, paper = RectF(0f, 0f, 800f, 300f)).assertRejected(false, failure(ALIGN))
    }

    @Test
    fun zyAutoCutsTheWindowBetweenLogoAndMaxAndRejectsAHalfStripASecondLogoAndAStripOffThePaper() {
        val strip = listOf(tag("zy_auto", 370, 50, 430, 550), tag("zy_auto_logo", 375, 60, 425, 150),
            tag("pt_auto_max", 375, 400, 425, 500))
        // The same numbers as pt_us, with logo and max swapped: the window is still y 100 to 350
        // of the crop.
        run(strip).assertAccepted("zy_auto", vertical, 500 to 60, 250 to 50, Rect(5, 100, 55, 350), null)
        run(strip, scan = true).assertScanAccepted("已识别到试纸，请保持稳定")
        run(strip.without("zy_auto_logo"), scan = true).assertRejected(false, failure(INTACT))
        run(strip.without("zy_auto_logo")).assertRejected(false)
        // A second logo off to the side at x 600 is refused with ONE and a list.
        run(strip + tag("zy_auto_logo", 600, 60, 650, 150)).assertRejected(false, failure(ONE, true))
        run(strip, scan = true, paper = RectF(0f, 0f, 800f, 300f)).assertRejected(false, failure(ALIGN))
    }

    @Test
    fun penBdlExtendsTheCropPastTheWindowAndRejectsATiltASecondLogoAMissingLogoAndAStrayFlower() {
        val pen = listOf(tag("pen_bdl", 370, 100, 430, 500), tag("pen_bdl_window", 375, 110, 425, 170),
            tag("pen_flower", 385, 250, 415, 280), tag("pen_bdl_logo", 380, 380, 420, 480))
        // The crop runs from y=40 to 530, 60 px above the pen's window end at 100 and 30 px below
        // its other end at 500. The result rectangle is the window relative to that crop. The
        // flower point is measured from the window: (400-375, 265-110) = (25, 155), and turning
        // the window from the top to the left maps it to (155, 50-25) = (155, 25).
        run(pen).assertAccepted("pen_bdl", Rect(370, 40, 430, 530), 490 to 60, 60 to 50, Rect(5, 70, 55, 130), Point(155, 25))
        // The same pen, standing upright, is refused while scanning with NOT_HORIZONTAL.
        run(pen, scan = true).assertRejected(false, failure(NOT_HORIZONTAL))
        run(pen + tag("pen_bdl_logo", 380, 185, 420, 235)).assertRejected(false, failure(ONE, true))
        run(pen.without("pen_bdl_logo"), scan = true).assertRejected(false, failure(INTACT))
        run(pen.without("pen_flower") + tag("pen_flower", 600, 250, 630, 280)).assertRejected(false, failure(ONE, true))
        run(pen.without("pen_bdl_window")).assertRejected(false)
        // the flower off the middle line, then the pen turned half a turn (window on the right)
        run(pen.without("pen_flower") + tag("pen_flower", 380, 250, 400, 280))
            .assertAccepted("pen_bdl", Rect(370, 40, 430, 530), 490 to 60, 60 to 50, Rect(5, 70, 55, 130), Point(155, 35))
        // The window lies on the right, so the pen turns half a turn. The flower relative to the
        // window is (315-430, 290-275) = (-115, 15), which maps to (60+115, 50-15) = (175, 35).
        // Here the crop spans the full picture width.
        run(listOf(tag("pen_bdl", 100, 270, 500, 330), tag("pen_bdl_window", 430, 275, 490, 325),
            tag("pen_flower", 300, 280, 330, 300), tag("pen_bdl_logo", 150, 280, 250, 320)))
            .assertAccepted("pen_bdl", Rect(0, 270, 800, 330), 800 to 60, 60 to 50, Rect(430, 5, 490, 55), Point(175, 35))
    }

    @Test
    fun penPtCropsAClosedPenAndRejectsAnOpenCapAZyLidATiltAndAStrayFlower() {
        val pen = listOf(tag("pen_pt_lid", 100, 250, 700, 330), tag("pen_pt", 150, 260, 450, 320),
            tag("pen_bdl_window", 160, 270, 220, 310), tag("pen_flower", 300, 275, 330, 305))
        // The crop's height comes from pen_pt (y 260 to 320). The window (160 to 220, 270 to 310)
        // lies on the left, so nothing turns. The flower relative to the window is (315-160,
        // 290-270) = (155, 20).
        run(pen).assertAccepted("pen_pt", Rect(0, 260, 600, 320), 600 to 60, 60 to 40, Rect(160, 10, 220, 50), Point(155, 20))
        run(pen, scan = true).assertScanAccepted("已识别到排卵笔，请保持稳定")
        val open = pen.without("pen_pt_lid") + tag("pen_no_lid", 100, 250, 700, 330)
        // An open cap fails with CLOSE_CAP and a list in picture mode. While scanning it sends
        // CLOSE_CAP with null success and no list.
        run(open).assertRejected(false, failure(CLOSE_CAP, true))
        run(open, scan = true).assertRejected(null, Triple(null, CLOSE_CAP, false))
        // A pen_zy_lid ends with null success and no callback at all.
        run(pen + tag("pen_zy_lid", 100, 250, 700, 330)).assertRejected(null)
        // A window moved down to y 290 to 330, past pen_pt's lower edge at 320, is refused while
        // scanning with NOT_HORIZONTAL.
        run(pen.without("pen_bdl_window") + tag("pen_bdl_window", 160, 290, 220, 330), scan = true)
            .assertRejected(false, failure(NOT_HORIZONTAL))
        run(pen.without("pen_flower") + tag("pen_flower", 300, 450, 330, 480)).assertRejected(false, failure(ONE, true))
        run(pen.without("pen_pt")).assertRejected(false)
        // turned half a turn (window on the right) and a quarter back (window on top), flower off the middle line
        run(listOf(tag("pen_pt_lid", 100, 250, 700, 330), tag("pen_pt", 150, 260, 450, 320),
            tag("pen_bdl_window", 380, 270, 440, 310), tag("pen_flower", 300, 275, 330, 295)))
            .assertAccepted("pen_pt", Rect(0, 260, 750, 320), 750 to 60, 60 to 40, Rect(380, 10, 440, 50), Point(125, 25))
        // Half-turn case: the flower relative to the window is (315-380, 285-270) = (-65, 15),
        // which maps to (60+65, 40-15) = (125, 25). Vertical case, below: the flower (395-380,
        // 265-110) = (15, 155) maps to (155, 40-15) = (155, 25).
        run(listOf(tag("pen_pt_lid", 370, 50, 430, 550), tag("pen_pt", 375, 100, 425, 450),
            tag("pen_bdl_window", 380, 110, 420, 170), tag("pen_flower", 385, 250, 405, 280)))
            .assertAccepted("pen_pt", Rect(375, 50, 425, 475), 425 to 50, 60 to 40, Rect(5, 60, 45, 120), Point(155, 25))
    }

    /**
     * These messages are compared exactly with the ones the detectors send, so a change of wording
     * there must be made here too.
     */
    private companion object {
        const val ONE = "每次仅支持识别一根试纸。"
        const val ALIGN = "请将中心点对准试纸中央区域。"
        const val INTACT = "请确保试纸完整，并尽量避免杂乱背景或反光。"
        const val NOT_HORIZONTAL = "请将试纸水平放置"
        const val CLOSE_CAP = "请盖上笔帽后再拍摄"
    }
}
