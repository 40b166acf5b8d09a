/*
 * Checks whether a detector's tagged polygons show one complete pt_auto test strip, and if so cuts
 * two images out of the source bitmap. dealWithProduct keeps each tag (logo, max, pt_auto) only
 * above its confidence threshold. It then runs either scan-mode alignment checks against paperRect
 * or, outside scan mode, a single-strip and proximity check. analysisAngle reads the strip's
 * rotation from where the max tag sits relative to the logo tag, and that angle picks how the
 * region between max and logo is bounded and how both crops are rotated. Every failure returns
 * early with success false; a success fills in the crop position, the saved bitmaps and a detect
 * rect.
 */
package com.quaberel.ovulation.app.module.detector.impl

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import com.quaberel.ovulation.app.module.R
import com.quaberel.ovulation.app.module.common.ContextHolder
import com.quaberel.ovulation.app.module.detector.CropBitmap
import com.quaberel.ovulation.app.module.detector.IProductDetector
import com.quaberel.ovulation.app.module.detector.ProductDetectResult
import com.quaberel.ovulation.app.module.model.BasePolygonResultModel
import com.quaberel.ovulation.app.module.utils.ImageUtils
import com.quaberel.ovulation.app.module.utils.SPUtils

/**
 * Every polygon coordinate is in the pixel space of bitmap. paperRect is dereferenced with !!
 * whenever isScanMode is true, so it must be non-null in that mode.
 */
class PtAutoProductDetector(
    private val originalResult: List<BasePolygonResultModel>,
    private val bitmap: Bitmap,
    private val confidenceThreshold: Float,
    private val isScanMode: Boolean,
    private val paperRect: RectF?
) : IProductDetector {

    /**
     * The callback gets (success, message, tag list). It is invoked only on the localized-message
     * exits and on the scan-mode progress notice; missing-tag and crop or rotate failures return
     * silently with a null message.
     */
    override fun dealWithProduct(messageCallback: (Boolean?, String?, ArrayList<Pair<String, Float>>?) -> Unit): ProductDetectResult {
        val context = ContextHolder.context
        // Any stored language other than "zh" selects the English texts.
        val language = SPUtils.getSharedStringData(context, "language", "zh")
        val result = ProductDetectResult()

        // 置信度分数和标签名
        result.filteredTagNameAndConfidenceList = IProductDetector.getFilteredTagNameAndConfidence(originalResult)

        // 解析原始数据
        val tagLogoList = originalResult.filter { it.name == "pt_auto_logo" && it.confidence >= getTagConfidenceThreshold("pt_auto_logo", isScanMode, confidenceThreshold) }
        // Only the first max and logo entries feed the angle, but the bounds of every kept entry
        // are merged when cutting the between-region.
        val tagMaxList = originalResult.filter { it.name == "pt_auto_max" && it.confidence >= getTagConfidenceThreshold("pt_auto_max", isScanMode, confidenceThreshold) }
        val tagAutoList = originalResult.filter { it.name == "pt_auto" && it.confidence >= getTagConfidenceThreshold("pt_auto", isScanMode, confidenceThreshold) }

        // 扫描模式，所有标签必须在中心对准区域内，max 和 logo 标签必须同时存在或同时缺失
        if (isScanMode) {
            // Throws if scan mode is used without a paper rect.
            val rect = paperRect!!
            val centralLeft = rect.left
            val centralTop = rect.top
            val centralWidth = rect.width()
            val centralHeight = rect.height()
            val allPoints = ArrayList<Point>()
            // Collects points from originalResult rather than the filtered lists, so
            // low-confidence detections and every other tag name also widen the box checked
            // against the alignment area.
            originalResult.forEach {
                allPoints.addAll(it.bounds)
            }
            val labelLeft = allPoints.minOf { it.x }
            val labelTop = allPoints.minOf { it.y }
            val labelRight = allPoints.maxOf { it.x }
            val labelBottom = allPoints.maxOf { it.y }
            // 标签超出 中心对准区域
            if (labelLeft < centralLeft || labelTop < centralTop || labelRight > (centralLeft + centralWidth) || labelBottom > (centralTop + centralHeight)) {
                result.success = false
                result.message = if ("zh" == language) {
                    "请将中心点对准试纸中央区域。"  // Please align the center point to the center area of the test strip
                } else {
                    "Please align the center point to the center area of the test strip"
                }
                messageCallback.invoke(result.success, result.message, null)
                return result
            }
            // max 和 logo 只出现其中一个
            if (tagMaxList.isEmpty() && tagLogoList.isNotEmpty() || tagMaxList.isNotEmpty() && tagLogoList.isEmpty()) {
                result.success = false
                result.message = if ("zh" == language) {
                    "请确保试纸完整，并尽量避免杂乱背景或反光。"
                } else {
                    "Make sure the test strip is intact and avoid cluttered backgrounds or reflections"
                }
                messageCallback.invoke(result.success, result.message, null)
                return result
            }
        }
        // 标签缺失
        if (tagMaxList.isEmpty() || tagAutoList.isEmpty() || tagLogoList.isEmpty()) {
            result.success = false
            result.message = null
            return result
        }
        if (isScanMode) {
            // A null success marks an intermediate "target found" notice; processing continues
            // after the callback.
            result.success = null
            result.message = context.getString(R.string.detect_target_pt_auto_test_paper)
            messageCallback.invoke(result.success, result.message, null)
        }
        val angle = analysisAngle(tagMaxList[0], tagLogoList[0])
        // 扫描模式，检测区域标签必须在中心对准区域内
        if (isScanMode) {
            // Here only the pt_auto polygons are checked against the paper rect.
            if (!isAllTagsInRange(paperRect!!, tagAutoList)) {
                result.success = false
                result.message = if ("zh" == language) {
                    "请将中心点对准试纸中央区域。"  // Please align the center point to the center area of the test strip
                } else {
                    "Please align the center point to the center area of the test strip"
                }
                messageCallback.invoke(result.success, result.message, null)
                return result
            }
        } else {
            val onlyOneStripMessage = "每次仅支持识别一根试纸。" // Only one test strip can be recognized
            // More than one confident pt_auto region is rejected outside scan mode.
            if (tagAutoList.size > 1) {
                result.success = false
                result.message = if ("zh" == language) {
                    onlyOneStripMessage
                } else {
                    "Only one test strip can be recognized at a time"
                }
                messageCallback.invoke(result.success, result.message, result.filteredTagNameAndConfidenceList)
                return result
            }

            // 识别框四周按短边长度扩展，max 和 logo 必须在扩展的矩形内
            val tagAutoRect = tagAutoList[0].rect ?: kotlin.run {
                result.success = false
                result.message = null
                return result
            }
            val tagAutoRectWidth = tagAutoRect.width()
            val tagAutoRectHeight = tagAutoRect.height()
            // Grows the box by its shorter side on every edge. For example, left 100, top 50,
            // width 40, height 400 gives offset 40 and a box of 60, 10, 180, 490, clamped to the
            // bitmap.
            val offset = minOf(tagAutoRectWidth, tagAutoRectHeight)
            val newTagAutoLeft = maxOf(0, tagAutoRect.left - offset)
            val newTagAutoTop = maxOf(0, tagAutoRect.top - offset)
            val newTagAutoRight = minOf(tagAutoRect.right + offset, bitmap.width)
            val newTagAutoBottom = minOf(tagAutoRect.bottom + offset, bitmap.height)
            // When max, logo or pt_auto fall outside the grown box, the same single-strip message
            // is returned.
            if (!isAllTagsInRange(RectF(newTagAutoLeft.toFloat(), newTagAutoTop.toFloat(), newTagAutoRight.toFloat(), newTagAutoBottom.toFloat()), tagMaxList, tagLogoList, tagAutoList)) {
                result.success = false
                result.message = if ("zh" == language) {
                    onlyOneStripMessage
                } else {
                    "Only one test strip can be recognized at a time"
                }
                messageCallback.invoke(result.success, result.message, result.filteredTagNameAndConfidenceList)
                return result
            }
        }
        // The first crop is the bounding box of all pt_auto polygon points.
        val tagAutoPoints = ArrayList<Point>()
        tagAutoList.forEach { tagAutoPoints.addAll(it.bounds) }
        if (tagAutoPoints.isEmpty()) {
            result.success = false
            result.message = null
            return result
        }
        var left = tagAutoPoints.minOf { it.x }
        var top = tagAutoPoints.minOf { it.y }
        var right = tagAutoPoints.maxOf { it.x }
        var bottom = tagAutoPoints.maxOf { it.y }
        //矫正边界
        if (left < 0) {
            left = 0
        }
        if (top < 0) {
            top = 0
        }
        if (right > bitmap.width) {
            right = bitmap.width
        }
        if (bottom > bitmap.height) {
            bottom = bitmap.height
        }
        //裁剪标签
        val clipBound = Rect()
        clipBound.set(left, top, right, bottom)
        // cropPosition keeps the first crop in source coordinates, before any rotation.
        val cropBitmap = CropBitmap()
        cropBitmap.x = left
        cropBitmap.y = top
        cropBitmap.w = right - left
        cropBitmap.h = bottom - top
        result.cropPosition = cropBitmap
        val clipBitmap = ImageUtils.clip(bitmap, left, top, right - left, bottom - top, false) ?: run {
            result.success = false
            result.message = null
            return result
        }
        // A nonzero angle rotates the crop; a null from rotate counts as failure.
        val rotateBitmap = if (angle != 0) {
            ImageUtils.rotate(clipBitmap, angle, clipBitmap.width / 2.toFloat(), clipBitmap.height / 2.toFloat(), true)
                ?: run {
                    result.success = false
                    result.message = null
                    return result
                }
        } else {
            clipBitmap
        }
        // 获取另外一部分：max 与 logo 之间的区域
        val tagMaxBound = ArrayList<Point>()
        val tagLogoBound = ArrayList<Point>()
        tagMaxList.forEach { tagMaxBound.addAll(it.bounds) }
        tagLogoList.forEach { tagLogoBound.addAll(it.bounds) }
        // The region spans the gap between the two tags along the strip's axis, and its other axis
        // takes the union of both tags. For angle 0 with max x 10..50 and logo x 300..360, left
        // becomes 50 and right becomes 300. The 180 case mirrors this, and 90/-90 do the same
        // vertically. analysisAngle only returns these four values.
        when (angle) {
            90 -> {
                left = minOf(tagLogoBound.minOf { it.x }, tagMaxBound.minOf { it.x })
                bottom = tagMaxBound.minOf { it.y }
                right = maxOf(tagMaxBound.maxOf { it.x }, tagLogoBound.maxOf { it.x })
                top = tagLogoBound.maxOf { it.y }
            }

            0 -> {
                top = minOf(tagMaxBound.minOf { it.y }, tagLogoBound.minOf { it.y })
                right = tagLogoBound.minOf { it.x }
                bottom = maxOf(tagLogoBound.maxOf { it.y }, tagMaxBound.maxOf { it.y })
                left = tagMaxBound.maxOf { it.x }
            }

            180 -> {
                top = minOf(tagLogoBound.minOf { it.y }, tagMaxBound.minOf { it.y })
                right = tagMaxBound.minOf { it.x }
                bottom = maxOf(tagLogoBound.maxOf { it.y }, tagMaxBound.maxOf { it.y })
                left = tagLogoBound.maxOf { it.x }
            }

            -90 -> {
                left = minOf(tagMaxBound.minOf { it.x }, tagLogoBound.minOf { it.x })
                bottom = tagLogoBound.minOf { it.y }
                right = maxOf(tagLogoBound.maxOf { it.x }, tagMaxBound.maxOf { it.x })
                top = tagMaxBound.maxOf { it.y }
            }

            else -> {
                left = 0
                top = 0
                right = 0
                bottom = 0
            }
        }

        //矫正边界
        if (left < 0) {
            left = 0
        }
        if (top < 0) {
            top = 0
        }
        if (right > bitmap.width) {
            right = bitmap.width
        }
        if (bottom > bitmap.height) {
            bottom = bitmap.height
        }
        //裁剪标签
        val logoAndMaxbound = Rect()
        logoAndMaxbound.set(left, top, right, bottom)
        // Clips again from the full source bitmap, not from the first crop.
        val detectAreaClipBitmap = ImageUtils.clip(bitmap, left, top, right - left, bottom - top, false) ?: run {
            result.success = false
            result.message = null
            return result
        }
        val detectAreaBitmap = if (angle != 0) {
            // Rotates by the same angle as the first crop so both saved images share one
            // orientation.
            ImageUtils.rotate(detectAreaClipBitmap, angle, rotateBitmap.width / 2.toFloat(), rotateBitmap.height / 2.toFloat(), true)
                ?: run {
                    result.success = false
                    result.message = null
                    return result
                }
        } else {
            detectAreaClipBitmap
        }
        result.saveBitmap(rotateBitmap, detectAreaBitmap)
        // The detect rect is given relative to the first crop's top-left, before rotation. For
        // example, clipBound at 100,40 and a between-region at 150,60 of size 200×30 give
        // 50,20,250,50.
        val rect = Rect()
        val deltaX = logoAndMaxbound.left - clipBound.left
        val deltaY = logoAndMaxbound.top - clipBound.top
        rect.set(deltaX, deltaY, deltaX + logoAndMaxbound.width(), deltaY + logoAndMaxbound.height())
        result.pictureDetectResultRect.set(rect)
        result.product = "pt_auto"
        result.success = true
        result.message = null
        return result
    }

    /** 根据 max 标签相对 logo 标签的位置判断旋转角度：
     * max 在 logo 左侧返回 0，上方返回 -90，右侧返回 180，下方返回 90，其余返回 0 */
    private fun analysisAngle(tagMaxModel: BasePolygonResultModel, tagLogoModel: BasePolygonResultModel): Int {
        val tagMaxBounds = tagMaxModel.bounds
        val tagMaxMaxX = tagMaxBounds.maxOf { it.x }
        val tagMaxMaxY = tagMaxBounds.maxOf { it.y }
        val tagMaxMinX = tagMaxBounds.minOf { it.x }
        val tagMaxMinY = tagMaxBounds.minOf { it.y }
        val tagLogoBounds = tagLogoModel.bounds
        val tagLogoMinX = tagLogoBounds.minOf { it.x }
        val tagLogoMinY = tagLogoBounds.minOf { it.y }
        val tagLogoMaxX = tagLogoBounds.maxOf { it.x }
        val tagLogoMaxY = tagLogoBounds.maxOf { it.y }
        when {
            tagMaxMaxX < tagLogoMinX -> {
                return 0
            }

            tagMaxMaxY < tagLogoMinY -> {
                return -90
            }

            tagMaxMinX > tagLogoMaxX -> {
                return 180
            }

            tagMaxMinY > tagLogoMaxY -> {
                return 90
            }
        }
        return 0
    }
}
