/*
 * Feeds Detector lists of named detections and checks three things: the product type it picks, the
 * product detector it builds for that type, and when it sees more than one product. All detections
 * share one rectangle on a blank 640x480 picture with a 0.3 threshold, so only names and
 * confidences decide the outcome.
 */
package com.quaberel.ovulation.app.module.detector

import android.graphics.Bitmap
import android.graphics.Rect
import com.quaberel.ovulation.app.module.detector.Detector.Companion.TYPE_BDL
import com.quaberel.ovulation.app.module.detector.Detector.Companion.TYPE_PEN_BDL
import com.quaberel.ovulation.app.module.detector.Detector.Companion.TYPE_PEN_PT
import com.quaberel.ovulation.app.module.detector.Detector.Companion.TYPE_PT
import com.quaberel.ovulation.app.module.detector.Detector.Companion.TYPE_PT_AUTO
import com.quaberel.ovulation.app.module.detector.Detector.Companion.TYPE_PT_US
import com.quaberel.ovulation.app.module.detector.Detector.Companion.TYPE_UNKNOWN
import com.quaberel.ovulation.app.module.detector.Detector.Companion.TYPE_ZY
import com.quaberel.ovulation.app.module.detector.Detector.Companion.TYPE_ZY_AUTO
import com.quaberel.ovulation.app.module.detector.impl.BdlProductDetector
import com.quaberel.ovulation.app.module.detector.impl.PenBdlProductDetector
import com.quaberel.ovulation.app.module.detector.impl.PenPtProductDetector
import com.quaberel.ovulation.app.module.detector.impl.PtAutoProductDetector
import com.quaberel.ovulation.app.module.detector.impl.PtProductDetector
import com.quaberel.ovulation.app.module.detector.impl.PtUSProductDetector
import com.quaberel.ovulation.app.module.detector.impl.ZyAutoProductDetector
import com.quaberel.ovulation.app.module.detector.impl.ZyProductDetector
import com.quaberel.ovulation.app.module.model.BasePolygonResultModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DetectorTest {
    private val picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)

    /**
     * Picture mode (false) with no paper rectangle; a name may be null, to test detections that
     * have none.
     */
    private fun detector(vararg tags: Pair<String?, Float>) = Detector(
        tags.map { (name, conf) -> BasePolygonResultModel(0, name, conf, Rect(10, 10, 100, 40)) },
        picture, 0.3f, false, null
    )

    /**
     * Every name gets 0.9, well above the threshold, so only which names appear decides the type.
     */
    private fun typeOf(vararg names: String) = detector(*names.map { it to 0.9f }.toTypedArray()).getProductType()

    @Test
    fun productTypeChoosesItsDetector() {
        // Each strip tag, paired with a flower, must map to its type constant and its detector
        // class; both pen tags lead to the same pen type and detector.
        mapOf(
            "pt" to (TYPE_PT to PtProductDetector::class.java),
            "pt_auto" to (TYPE_PT_AUTO to PtAutoProductDetector::class.java),
            "bdl" to (TYPE_BDL to BdlProductDetector::class.java),
            "pen_bdl" to (TYPE_PEN_BDL to PenBdlProductDetector::class.java),
            "pen_pt_lid" to (TYPE_PEN_PT to PenPtProductDetector::class.java),
            "pen_no_lid" to (TYPE_PEN_PT to PenPtProductDetector::class.java),
            "pt_usa" to (TYPE_PT_US to PtUSProductDetector::class.java),
            "zy_auto" to (TYPE_ZY_AUTO to ZyAutoProductDetector::class.java),
            "zy" to (TYPE_ZY to ZyProductDetector::class.java),
        ).forEach { (tag, expected) ->
            val detector = detector(tag to 0.9f, "flower" to 0.9f)
            // The tag is passed as the assertion message, so a failure names the entry that broke.
            assertEquals(tag, expected.first, detector.getProductType())
            assertEquals(tag, expected.second, detector.createProductDetector()!!.javaClass)
        }
    }

    @Test
    fun productTypeNeedsExactlyOneStripAboveThreshold() {
        // Two strips, whether of one kind or two kinds, give unknown, and names with no strip tag
        // give unknown too.
        assertEquals(TYPE_UNKNOWN, typeOf("pt", "pt"))
        assertEquals(TYPE_UNKNOWN, typeOf("pt", "bdl"))
        assertEquals(TYPE_UNKNOWN, typeOf("pen_pt_lid", "pen_bdl"))
        assertEquals(TYPE_UNKNOWN, typeOf("flower", "max"))
        // An unknown type yields no product detector at all.
        assertNull(detector("pt" to 0.9f, "pt" to 0.9f).createProductDetector())
        // Below the threshold, or without a name, a detection does not count.
        assertEquals(TYPE_PT, detector("pt" to 0.9f, "pt" to 0.29f).getProductType())
        // The threshold is inclusive: 0.29 does not count but 0.3 does. Null and empty names never
        // count, so the next line still sees a single pt.
        assertEquals(TYPE_UNKNOWN, detector("pt" to 0.29f).getProductType())
        assertEquals(TYPE_PT, detector("pt" to 0.3f, null to 0.9f, "" to 0.9f).getProductType())
        // Flags that overlap are settled by the order of the checks.
        assertEquals(TYPE_ZY_AUTO, typeOf("zy", "zy_auto"))
        // Some pairs of strip tags are not refused as two strips but settled by the check order:
        // zy_auto beats zy, pt_auto beats zy, and pt beats pt_usa. The two pen tags share one
        // type, so they agree.
        assertEquals(TYPE_PT_AUTO, typeOf("pt_auto", "zy"))
        assertEquals(TYPE_PT, typeOf("pt", "pt_usa"))
        assertEquals(TYPE_PEN_PT, typeOf("pen_pt_lid", "pen_no_lid"))
    }

    @Test
    fun moreThanOneProductCountsOutlinesOfAllKinds() {
        // Outlines counted are max, pt_auto_max and pen_bdl_window at or above the threshold.
        // Strip tags such as pt and pt_auto never count, so one outline plus strips is still one
        // product.
        assertEquals(false, detector("max" to 0.9f).existsMoreThanOneProduct())
        assertEquals(false, detector("pt_auto_max" to 0.9f, "pt" to 0.9f, "pt_auto" to 0.9f).existsMoreThanOneProduct())
        assertEquals(false, detector("max" to 0.9f, "max" to 0.2f).existsMoreThanOneProduct())
        // Here the second max at 0.3 meets the threshold and makes two products, where 0.2 on the
        // line above did not.
        assertEquals(true, detector("max" to 0.9f, "max" to 0.3f).existsMoreThanOneProduct())
        assertEquals(true, detector("pt_auto_max" to 0.9f, "max" to 0.9f).existsMoreThanOneProduct())
        assertEquals(true, detector("pen_bdl_window" to 0.9f, "pt_auto_max" to 0.9f).existsMoreThanOneProduct())
        assertEquals(true, detector("pen_bdl_window" to 0.9f, "pen_bdl_window" to 0.9f).existsMoreThanOneProduct())
    }
}
