/*
 * Checks a frame's detected polygons for one complete zy-type test strip and, if it passes, crops
 * and rotates the strip out of the bitmap for later reading. dealWithProduct filters detections by
 * tag name and confidence, then rejects duplicates, missing tags and tags outside the allowed
 * area. Each rejection is returned in a ProductDetectResult and, when it has a message, also sent
 * through the callback. In scan mode the tags must lie inside paperRect; in product mode they must
 * lie near the zy tag. analysisAngle decides the strip's orientation from where the max tag sits
 * relative to the zy tag, and that angle drives both the rotation and the flower point's axes.
 */
package com.quaberel.ovulation.app.module.detector.impl

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import com.quaberel.ovulation.app.module.common.ContextHolder
import com.quaberel.ovulation.app.module.detector.CropBitmap
import com.quaberel.ovulation.app.module.detector.IProductDetector
import com.quaberel.ovulation.app.module.detector.ProductDetectResult
import com.quaberel.ovulation.app.module.model.BasePolygonResultModel
import com.quaberel.ovulation.app.module.utils.ImageUtils
import com.quaberel.ovulation.app.module.utils.SPUtils
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Holds one frame's detections, the source bitmap and the mode flags as private vals, so each
 * dealWithProduct call works from the same inputs; paperRect must be non-null when isScanMode is
 * true, because it is dereferenced with !!.
 */
internal class ZyProductDetector(
    private val originalResult: List<BasePolygonResultModel>,
    private val bitmap: Bitmap,
    private val confidenceThreshold: Float,
    private val isScanMode: Boolean,
    private val paperRect: RectF?
): IProductDetector {

    /**
     * success is false on rejection, null only for the interim scan-mode notice, and true once the
     * crop, rotation and flower point are set. Rejections with a null message return without
     * calling messageCallback. The callback's third argument carries the filtered tag list only
     * for the one-strip message.
     */
    override fun dealWithProduct(messageCallback: (success: Boolean?, message: String?, filteredTagNameAndConfidenceList: ArrayList<Pair<String, Float>>?) -> Unit): ProductDetectResult {
        // Language falls back to "zh"; any stored value other than "zh" gets the English messages.
        val language = SPUtils.getSharedStringData(ContextHolder.context, "language", "zh")
        // PaperType only changes the Chinese interim scan message further down.
        val paperType = SPUtils.getSharedStringData(ContextHolder.context, "PaperType", "allType")
        val result = ProductDetectResult()
        result.filteredTagNameAndConfidenceList = IProductDetector.getFilteredTagNameAndConfidence(originalResult)

        // Each required tag is kept only at or above its own threshold, so a weak detection counts
        // as absent rather than as a duplicate.
        val tagsPtList = originalResult.filter {
            it.name == "zy" && it.confidence >= getTagConfidenceThreshold("zy", isScanMode, confidenceThreshold)
        }
        val tagsMaxList = originalResult.filter {
            it.name == "max" && it.confidence >= getTagConfidenceThreshold("max", isScanMode, confidenceThreshold)
        }
        val tagsFlowerList = originalResult.filter {
            it.name == "flower" && it.confidence >= getTagConfidenceThreshold("flower", isScanMode, confidenceThreshold)
        }
        val tagsZyLogoList = originalResult.filter {
            it.name == "zy_logo" && it.confidence >= getTagConfidenceThreshold("zy_logo", isScanMode, confidenceThreshold)
        }
        // More than one detection of any required tag is taken as several strips and rejected
        // before any position check, in both modes.
        if (tagsPtList.size > 1
            || tagsFlowerList.size > 1
            || tagsMaxList.size > 1
            || tagsZyLogoList.size > 1) {
            result.success = false
            result.message =
                if (language == "zh") "每次仅支持识别一根试纸。"
                else "Only one test strip can be recognized at a time"
            messageCallback.invoke(result.success, result.message, result.filteredTagNameAndConfidenceList)
            return result
        }
        if (isScanMode) {
            val positionLeft = paperRect!!.left
            val positionTop = paperRect.top
            val positionWidth = paperRect.width()
            val positionHeight = paperRect.height()

            // This box spans every detection in originalResult, not just the filtered tags, so any
            // detected point outside paperRect rejects the frame.
            val listTags = originalResult.flatMap { it.bounds }
            val tagLeft = listTags.minOf { it.x }
            val tagTop = listTags.minOf { it.y }
            val tagRight = listTags.maxOf { it.x }
            val tagBottom = listTags.maxOf { it.y }
            // Points on the rectangle's edge pass; only coordinates strictly beyond it fail. With
            // paperRect (50,50,450,350), a point at x=450 passes and one at x=451 fails.
            if (tagLeft < positionLeft
                || tagTop < positionTop
                || tagRight > positionLeft + positionWidth
                || tagBottom > positionTop + positionHeight) {
                result.success = false
                result.message =
                    if (language == "zh") "请将中心点对准试纸中央区域。"
                    else "Please align the center point to the center area of the test strip"
                messageCallback.invoke(result.success, result.message, null)
                return result
            }

            if (tagsPtList.isEmpty()
                || tagsFlowerList.isEmpty()
                || tagsMaxList.isEmpty()
                || tagsZyLogoList.isEmpty()) {
                result.success = false
                result.message =
                    if (language == "zh") "请确保试纸完整，并尽量避免杂乱背景或反光。"
                    else "Make sure the test strip is intact and avoid cluttered backgrounds or reflections"
                messageCallback.invoke(result.success, result.message, null)
                return result
            }
        }

        // In product mode a missing tag fails with no message and no callback; in scan mode this
        // case has already returned above.
        if (tagsPtList.isEmpty()
            || tagsMaxList.isEmpty()
            || tagsFlowerList.isEmpty()
            || tagsZyLogoList.isEmpty()) {
            result.success = false
            result.message = null
            return result
        }

        // 获取到完整的pt,flower,max,ptLogo segment
        if (isScanMode) {
            // success stays null so the caller can treat this as progress; processing continues
            // and success is overwritten before returning.
            result.success = null
            result.message =
                if (language == "zh") {
                    if (paperType == "zy") "检测到普通早孕试纸"
                    else if (paperType == "pl") "检测到普通排卵试纸"
                    else "检测到普通试纸"
                } else {
                    "detects standard ovulation test strip"
                }
            messageCallback.invoke(result.success, result.message, null)
        }

        // 获取到的图片中试纸放置角度，已逆时针顺序旋转
        //  0: 试纸正向 -->
        // -90: 试纸垂直 ↑ (bitmap顺时针旋转角度)
        //  90: 试纸垂直 ↓ (bitmap顺时针旋转角度)
        //  180: 试纸 <-- (bitmap顺时针旋转角度)
        val angle: Int = analysisAngle(tagsPtList[0], tagsMaxList[0])

        // pt_logo uses a fixed 0.1 threshold instead of getTagConfidenceThreshold, so even faint
        // detections are considered.
        val tagsPtLogoLowList: List<BasePolygonResultModel> = originalResult.filter {
            it.name == "pt_logo" && it.confidence >= 0.1f
        }
        // scan mode
        if (isScanMode) {
            // 检查 tags 是否在 范围内
            if (!isAllTagsInRange(paperRect!!, tagsPtList, tagsMaxList, tagsFlowerList, tagsZyLogoList)) {
                result.success = false
                result.message =
                    if (language == "zh") "请将中心点对准试纸中央区域。"
                    else "Please align the center point to the center area of the test strip"
                messageCallback.invoke(result.success, result.message, null)
                return result
            }

            // 如果有pt_logo，则要确认pt_logo在试纸旁边，而不能在试纸上
            if (tagsPtLogoLowList.isNotEmpty() && isAllTagsInRange(paperRect, tagsPtLogoLowList)) {
                result.success = false
                result.message = null
                return result
            }
        }
        // product mode
        else {
            // 只支持一根试纸：所有 tag 需在 pt 周围区域内
            if (tagsPtList.size > 1) {
                result.success = false
                result.message =
                    if (language == "zh") "每次仅支持识别一根试纸。"
                    else "Only one test strip can be recognized at a time"
                messageCallback.invoke(result.success, result.message, result.filteredTagNameAndConfidenceList)
                return result
            }
            // The zy rect is needed for the search margin below; without it the frame fails
            // silently.
            if (tagsPtList[0].rect == null) {
                result.success = false
                result.message = null
                return result
            }
            // The search area grows the zy rect by its shorter side, clamped to the bitmap. E.g.
            // rect (100,200,400,260) gives margin 60 and area (40,140,460,320) on a large enough
            // bitmap.
            val margin = min(tagsPtList[0].rect!!.width(), tagsPtList[0].rect!!.height())
            val areaRect = RectF(
                max(0, tagsPtList[0].rect!!.left - margin).toFloat(),
                max(0, tagsPtList[0].rect!!.top - margin).toFloat(),
                min(tagsPtList[0].rect!!.right + margin, bitmap.width).toFloat(),
                min(tagsPtList[0].rect!!.bottom + margin, bitmap.height).toFloat()
            )
            // A required tag outside this area is taken as a second strip, so the one-strip
            // message is reused here.
            if (!isAllTagsInRange(areaRect, tagsPtList, tagsMaxList, tagsFlowerList, tagsZyLogoList)) {
                result.success = false
                result.message =
                    if (language == "zh") "每次仅支持识别一根试纸。"
                    else "Only one test strip can be recognized at a time"
                messageCallback.invoke(result.success, result.message, result.filteredTagNameAndConfidenceList)
                return result
            }
        }

        // 保存tags图片，并记录pt segmentation在图片中的位置
        // 获取左上角和右下角坐标
        val listTags = tagsPtList.flatMap { it.bounds }
        // The crop box comes from the zy polygon points only, so the flower and other tags can
        // fall outside the cropped image.
        if (listTags.isEmpty()) {
            result.success = false
            result.message = null
            return result
        }
        
        val tagLeft = listTags.minOf { it.x }
        val tagTop = listTags.minOf { it.y }
        var tagRight = listTags.maxOf { it.x }
        var tagBottom = listTags.maxOf { it.y }

        // 限制裁剪区域在bitmap内
        var x = tagLeft
        var y = tagTop
        // Left and top are clamped to 0 and right and bottom to the bitmap size, keeping the crop
        // inside the bitmap; points spanning x -5..1090 on a 1080-wide bitmap give x=0 and
        // tagRight=1080.
        if (x < 0) x = 0
        if (y < 0) y = 0
        if (tagRight > bitmap.width) tagRight = bitmap.width
        if (tagBottom > bitmap.height) tagBottom = bitmap.height
        // 记录分割图片在原图中的rect
        val clipRect = Rect()
        clipRect.set(x, y, tagRight, tagBottom)

        // cropPosition records the crop in original-bitmap coordinates before any rotation, so w
        // and h are the unrotated size.
        result.cropPosition = CropBitmap().apply {
            this.x = x
            this.y = y
            this.w = tagRight - x
            this.h = tagBottom - y
        }
        // 旋转并裁剪图片
        var pictureClipRotateResult = ImageUtils.clip(
                bitmap,
                rectX = x, rectY = y, rectWidth = tagRight - x, rectHeight = tagBottom - y,
                crop = false)
        // A null clip fails silently, before anything is saved into the result.
        if (pictureClipRotateResult == null) {
            result.success = false
            result.message = null
            return result
        }
        // An angle of 0 skips rotation, so an upright strip keeps the clipped bitmap as it is.
        if (angle != 0) {
            // 顺时针旋转图片
            pictureClipRotateResult = ImageUtils.rotate(
                pictureClipRotateResult,
                angle,
                pictureClipRotateResult.width / 2f,
                pictureClipRotateResult.height / 2f,
                true)
            if (pictureClipRotateResult == null) {
                result.success = false
                result.message = null
                return result
            }
        }
        // The same rotated crop is passed for both bitmap arguments.
        result.saveBitmap(pictureClipRotateResult, pictureClipRotateResult)
        result.pictureDetectResultRect.set(clipRect)

        result.product = "zy"

        // 确定花心的位置
        if (tagsFlowerList[0].rect == null) {
            result.success = false
            result.message = null
            return result
        }
        // The flower point is measured from the crop corner that becomes the top-left after
        // rotation. For -90 and 90 the axes swap; -90 measures from tagRight instead of x, 90
        // from tagBottom instead of y, and 180 from both. Any other angle yields (0, 0).
        if (angle == -90) { // ↑
            // E.g. with y=200, tagRight=400 and flower centre (300,230), the point is (30,100):
            // the vertical offset becomes x and the distance from the right edge becomes y.
            result.flowerPoint = Point(
                abs(tagsFlowerList[0].rect!!.centerY() - y),
                abs(tagsFlowerList[0].rect!!.centerX() - tagRight))
        } else if (angle == 0) { // -->
            // E.g. with x=100, y=200 and flower centre (300,230), the point is (200,30).
            result.flowerPoint = Point(
                abs(tagsFlowerList[0].rect!!.centerX() - x),
                abs(tagsFlowerList[0].rect!!.centerY() - y))
        } else if (angle == 90) { // ↓
            result.flowerPoint = Point(
                abs(tagsFlowerList[0].rect!!.centerY() - tagBottom),
                abs(tagsFlowerList[0].rect!!.centerX() - x))
        } else if (angle == 180) { // <--
            result.flowerPoint = Point(
                abs(tagsFlowerList[0].rect!!.centerX() - tagRight),
                abs(tagsFlowerList[0].rect!!.centerY() - tagBottom))
        } else {
            result.flowerPoint = Point(0, 0)
        }

        // Reached only after every check passes, with the crop, detection rect, product and flower
        // point all set.
        result.success = true
        result.message = null
        return result
    }

    /**
     * Compares the bounding boxes of the zy and max polygons and returns 0, 180, -90 or 90. E.g.
     * zy box x 100..160, y 100..400 gives half-width 30 and half-height 150; a max box x 110..150,
     * y 300..600 differs by 10 on both side edges and by 200 at the bottom, so it returns -90.
     */
    private fun analysisAngle(
        tagPtModel: BasePolygonResultModel,
        tagMaxModel: BasePolygonResultModel,
    ): Int {
        val listBoundsPt = tagPtModel.bounds
        val tagPtRight = listBoundsPt.maxOf { it.x }
        val tagPtBottom = listBoundsPt.maxOf { it.y }
        val tagPtLeft = listBoundsPt.minOf { it.x }
        val tagPtTop = listBoundsPt.minOf { it.y }

        val listBoundsMax = tagMaxModel.bounds
        val tagMaxRight = listBoundsMax.maxOf { it.x }
        val tagMaxBottom = listBoundsMax.maxOf { it.y }
        val tagMaxLeft = listBoundsMax.minOf { it.x }
        val tagMaxTop = listBoundsMax.minOf { it.y }

        // 根据max相对pt偏移的方向判断角度
        val ptWidth = tagPtRight - tagPtLeft
        val ptHeight = tagPtBottom - tagPtTop
        // An edge counts as offset only when it differs by at least half of the zy box's size
        // along that axis.
        val disX = ptWidth * 0.5f
        val disY = ptHeight * 0.5f
        // Checks run in this order and the first match wins, so a horizontal offset takes
        // precedence over a vertical one.
        if (abs(tagMaxRight - tagPtRight) >= disX) {
            return 0
        } else if (abs(tagMaxLeft - tagPtLeft) >= disX ) {
            return 180
        } else if (abs(tagMaxBottom - tagPtBottom) >= disY) {
            return -90
        } else if (abs(tagMaxTop - tagPtTop) >= disY) {
            return 90
        } else {
            // When no edge differs enough, the strip is treated as upright.
            return 0
        }

    }
}
