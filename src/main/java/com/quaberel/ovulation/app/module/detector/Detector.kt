/*
 * Chooses which product detector to build from one frame's polygon detections. On construction the
 * results are filtered by confidenceThreshold, grouped by tag name and cached per tag.
 * getProductType decides a type from which cached lists hold exactly one item and which are empty,
 * and createProductDetector maps that type to an IProductDetector implementation.
 * existsMoreThanOneProduct reads the same grouped map on its own.
 */
package com.quaberel.ovulation.app.module.detector

import android.graphics.Bitmap
import android.graphics.RectF

import androidx.annotation.IntDef

import com.quaberel.ovulation.app.module.detector.DetectorConstants.TAG_AUTO
import com.quaberel.ovulation.app.module.detector.DetectorConstants.TAG_AUTO_MAX
import com.quaberel.ovulation.app.module.detector.DetectorConstants.TAG_BDL
import com.quaberel.ovulation.app.module.detector.DetectorConstants.TAG_MAX
import com.quaberel.ovulation.app.module.detector.DetectorConstants.TAG_PEN_BDL
import com.quaberel.ovulation.app.module.detector.DetectorConstants.TAG_PEN_BDL_WINDOW
import com.quaberel.ovulation.app.module.detector.DetectorConstants.TAG_PEN_PT
import com.quaberel.ovulation.app.module.detector.DetectorConstants.TAG_PEN_PT_LID
import com.quaberel.ovulation.app.module.detector.DetectorConstants.TAG_PEN_PT_NO_LID
import com.quaberel.ovulation.app.module.detector.DetectorConstants.TAG_PT
import com.quaberel.ovulation.app.module.detector.DetectorConstants.TAG_PT_USA
import com.quaberel.ovulation.app.module.detector.DetectorConstants.TAG_ZY
import com.quaberel.ovulation.app.module.detector.DetectorConstants.TAG_ZY_AUTO
import com.quaberel.ovulation.app.module.detector.impl.BdlProductDetector
import com.quaberel.ovulation.app.module.detector.impl.PenBdlProductDetector
import com.quaberel.ovulation.app.module.detector.impl.PenPtProductDetector
import com.quaberel.ovulation.app.module.detector.impl.PtAutoProductDetector
import com.quaberel.ovulation.app.module.detector.impl.PtProductDetector
import com.quaberel.ovulation.app.module.detector.impl.PtUSProductDetector
import com.quaberel.ovulation.app.module.detector.impl.ZyAutoProductDetector
import com.quaberel.ovulation.app.module.detector.impl.ZyProductDetector
import com.quaberel.ovulation.app.module.model.BasePolygonResultModel

/**
 * The unfiltered results, bitmap, threshold, scan flag and nullable range are kept only to be
 * passed unchanged to the chosen product detector.
 */
class Detector(
    private val results: List<BasePolygonResultModel>,

    private val bitmap: Bitmap,
    private val confidenceThreshold: Float,
    private val isScanMode: Boolean,

    private val range: RectF?
) {

    // 对 results 进行分类，排除置信度低于 confidenceThreshold 的项
    private val tagsMap = results.filter {
        // Dropping null or blank names here is what makes the name!! in groupBy non-null; a
        // confidence exactly equal to the threshold is kept.
        it.confidence >= confidenceThreshold && !it.name.isNullOrBlank()
    }.groupBy { it.name!! }

    // 解析特定标签并缓存结果
    private val tagAutoList = this.getTagsByName(TAG_AUTO)
    /**
     * These initializers run in declaration order after tagsMap, which getTagsByName reads; moving
     * them above tagsMap would read it before it is assigned.
     */
    private val tagPtList = this.getTagsByName(TAG_PT)
    private val tagBdlList = this.getTagsByName(TAG_BDL)
    private val tagPenBdlList = this.getTagsByName(TAG_PEN_BDL)
    private val tagPenPtList = this.getTagsByName(TAG_PEN_PT)
    private val tagPenPtLidList = this.getTagsByName(TAG_PEN_PT_LID)
    private val tagPenPtNoLidList = this.getTagsByName(TAG_PEN_PT_NO_LID)
    private val tagPtUsaList = this.getTagsByName(TAG_PT_USA)
    private val tagZyList = this.getTagsByName(TAG_ZY) // 真佑条
    private val tagZyAutoList = this.getTagsByName(TAG_ZY_AUTO) // 真佑棒

    fun getTagsByName(tagName: String): List<BasePolygonResultModel> {
        // A tag absent from the map gives an empty list, so the size and isEmpty checks below need
        // no null handling.
        return tagsMap[tagName] ?: emptyList()
    }

    @ProductType
    fun getProductType(): Int {
        // Each flag needs exactly one detection of its own tag and none of the others listed, so
        // two pt detections make pt false and, with no other flag true, the result is
        // TYPE_UNKNOWN.
        val auto = tagAutoList.size == 1 && tagPtList.isEmpty() && tagBdlList.isEmpty() && tagPenBdlList.isEmpty()
                && tagPenPtLidList.isEmpty() && tagPenPtNoLidList.isEmpty()
        val pt = tagPtList.size == 1 && tagAutoList.isEmpty() && tagBdlList.isEmpty() && tagPenBdlList.isEmpty()
                && tagPenPtLidList.isEmpty() && tagPenPtNoLidList.isEmpty()
        val bdl = tagBdlList.size == 1 && tagAutoList.isEmpty() && tagPtList.isEmpty() && tagPenBdlList.isEmpty()
                && tagPenPtLidList.isEmpty() && tagPenPtNoLidList.isEmpty()
        val penBdl = tagPenBdlList.size == 1 && tagPtList.isEmpty() && tagAutoList.isEmpty() && tagBdlList.isEmpty()
                && tagPenPtLidList.isEmpty() && tagPenPtNoLidList.isEmpty()
        // Either lid list with exactly one item is enough, so one pen_pt_lid plus two pen_no_lid
        // detections still sets penPt.
        val penPt = (tagPenPtLidList.size == 1 || tagPenPtNoLidList.size == 1) && tagPtList.isEmpty() && tagAutoList.isEmpty() &&
                tagBdlList.isEmpty() && tagPenBdlList.isEmpty()
        val ptUsa = tagPtUsaList.size == 1 && tagPtList.isEmpty() && tagBdlList.isEmpty() && tagPenBdlList.isEmpty()
                && tagPenPtLidList.isEmpty() && tagPenPtNoLidList.isEmpty()
        val zy = tagZyList.size == 1 && tagPtList.isEmpty() && tagBdlList.isEmpty() && tagPenBdlList.isEmpty()
                && tagPenPtLidList.isEmpty() && tagPenPtNoLidList.isEmpty() // 真佑条
        val zyAuto = tagZyAutoList.size == 1 && tagPtList.isEmpty() && tagBdlList.isEmpty() && tagPenBdlList.isEmpty()
                && tagPenPtLidList.isEmpty() && tagPenPtNoLidList.isEmpty() // 真佑棒

        // The flags can overlap, so this order is the precedence: auto does not check the pt_usa
        // or zy lists, so one pt_auto plus one zy detection returns TYPE_PT_AUTO, and zyAuto wins
        // over zy when both hold.
        return when {
            auto -> TYPE_PT_AUTO
            pt -> TYPE_PT
            bdl -> TYPE_BDL
            penBdl -> TYPE_PEN_BDL
            penPt -> TYPE_PEN_PT
            ptUsa -> TYPE_PT_US
            zyAuto -> TYPE_ZY_AUTO
            zy -> TYPE_ZY
            else -> TYPE_UNKNOWN
        }
    }

    /** 判断图片中是否有多个产品 */
    fun existsMoreThanOneProduct(): Boolean {
        val autoList = getTagsByName(TAG_AUTO_MAX)
        val ptList = getTagsByName(TAG_MAX)
        val penBdlList = getTagsByName(TAG_PEN_BDL_WINDOW)
        // Counts come from the threshold-filtered map, so one max plus one pen_bdl_window
        // detection gives 2 and returns true, while either one alone returns false.
        return autoList.size + ptList.size + penBdlList.size >= 2
    }

    fun createProductDetector(): IProductDetector? {
        // Implementations get the raw results list, not the filtered groups; TYPE_UNKNOWN yields
        // null, which callers must handle.
        return when (getProductType()) {
            TYPE_PT -> PtProductDetector(results, bitmap, confidenceThreshold, isScanMode, range)
            TYPE_PT_AUTO -> PtAutoProductDetector(results, bitmap, confidenceThreshold, isScanMode, range)
            TYPE_BDL -> BdlProductDetector(results, bitmap, confidenceThreshold, isScanMode, range)
            TYPE_PEN_BDL -> PenBdlProductDetector(results, bitmap, confidenceThreshold, isScanMode, range)
            TYPE_PEN_PT -> PenPtProductDetector(results, bitmap, confidenceThreshold, isScanMode, range)
            TYPE_PT_US -> PtUSProductDetector(results, bitmap, confidenceThreshold, isScanMode, range)
            TYPE_ZY_AUTO -> ZyAutoProductDetector(results, bitmap, confidenceThreshold, isScanMode, range)
            TYPE_ZY -> ZyProductDetector(results, bitmap, confidenceThreshold, isScanMode, range)
            else -> null
        }
    }

    companion object {
        const val TYPE_UNKNOWN = -1
        const val TYPE_PT = 1
        const val TYPE_PT_AUTO = 2
        const val TYPE_BDL = 3
        const val TYPE_PEN_BDL = 4
        const val TYPE_PEN_PT = 5
        const val TYPE_PT_US = 6 // 美国PT
        const val TYPE_ZY_AUTO = 7 // 真佑棒
        const val TYPE_ZY = 8 // 真佑条

        /**
         * Because of IntDef, lint flags an int outside these nine constants where an annotated
         * value such as getProductType's return is expected.
         */
        @Retention(AnnotationRetention.RUNTIME)
        @IntDef(
            TYPE_UNKNOWN,
            TYPE_PT,
            TYPE_PT_AUTO,
            TYPE_BDL,
            TYPE_PEN_BDL,
            TYPE_PEN_PT,
            TYPE_PT_US,
            TYPE_ZY_AUTO,
            TYPE_ZY
        )
        annotation class ProductType
    }

}
