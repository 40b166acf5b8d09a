/*
 * Checks whether the detected polygon tags in an image form exactly one "bdl" strip, and if so
 * crops and rotates that strip and records where its flower marker sits. dealWithProduct filters
 * the tags by name and threshold, then rejects duplicates, missing tags, out-of-range tags or a
 * "zy_logo" in range. It then crops the bdl bounds, rotates the crop by the angle from
 * analysisAngle and stores the flower offset. Every failure returns early with success false. Only
 * some failures also report a localized message through messageCallback.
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
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * When isScanMode is true, paperRect is dereferenced with !!, so scan mode requires a non-null
 * paperRect.
 */
class BdlProductDetector(
    private val originalResult: List<BasePolygonResultModel>,
    private val bitmap: Bitmap,
    private val confidenceThreshold: Float,
    private val isScanMode: Boolean,
    private val paperRect: RectF?
) : IProductDetector {
    /**
     * The callback's Boolean is false for a reported failure and null for the scan-mode progress
     * notice. It is never called on success or on the failures that leave message null, so callers
     * must also read the returned result.
     */
    override fun dealWithProduct(
        messageCallback: ((Boolean?, String?, ArrayList<Pair<String, Float>>?) -> Unit)
    ): ProductDetectResult {
        val context = ContextHolder.context
        // 获取当前语言
        val currentLanguage = SPUtils.getSharedStringData(context, "language", "zh")

        val result = ProductDetectResult()
        // This is filled before any check, so the early returns that pass it to the callback have
        // it available.
        result.filteredTagNameAndConfidenceList =
            IProductDetector.getFilteredTagNameAndConfidence(originalResult)

        // Each of the four lists keeps only tags of one name whose confidence reaches the
        // threshold getTagConfidenceThreshold gives for that name and mode.
        val bdlList =
            originalResult.filter {
                it.name == "bdl" && it.confidence >= getTagConfidenceThreshold(
                    "bdl",
                    isScanMode,
                    confidenceThreshold
                )
            }
        val maxList =
            originalResult.filter {
                it.name == "max" && it.confidence >= getTagConfidenceThreshold(
                    "max",
                    isScanMode,
                    confidenceThreshold
                )
            }
        val flowerList =
            originalResult.filter {
                it.name == "flower" && it.confidence >= getTagConfidenceThreshold(
                    "flower",
                    isScanMode,
                    confidenceThreshold
                )
            }
        val bdlLogoList =
            originalResult.filter {
                it.name == "bdl_logo" && it.confidence >= getTagConfidenceThreshold(
                    "bdl_logo",
                    isScanMode,
                    confidenceThreshold
                )
            }
        // Two instances of any one tag are taken to mean more than one strip. This check runs
        // before the mode-specific checks in both modes.
        if (bdlList.size > 1 || flowerList.size > 1 || maxList.size > 1 || bdlLogoList.size > 1) {
            result.success = false
            result.message = when (currentLanguage) {
                "zh" -> "每次仅支持识别一根试纸。"
                else -> "Only one test strip can be recognized at a time"
            }
            messageCallback.invoke(
                result.success,
                result.message,
                result.filteredTagNameAndConfidenceList
            )
            return result
        }

        if (isScanMode) {

            // 1. 定义中央区域
            val centerLeft = paperRect!!.left
            val centerTop = paperRect.top
            val centerWidth = paperRect.width()
            val centerHeight = paperRect.height()

            // 2. 获取所有识别到的点的合并边界（矩形），范围取所有点的最小/最大坐标
            val allPoints = originalResult.flatMap { it.bounds }
            val minX = allPoints.minOf { it.x }
            val minY = allPoints.minOf { it.y }
            val maxX = allPoints.maxOf { it.x }
            val maxY = allPoints.maxOf { it.y }

            // 3. 判断范围框是否完全在中央区域内
            val isFullyInCenter = (minX >= centerLeft && minY >= centerTop &&
                    maxX <= (centerLeft + centerWidth) && maxY <= (centerTop + centerHeight))

            if (!isFullyInCenter) {
                result.success = false
                result.message = when (currentLanguage) {
                    "zh" -> "请将中心点对准试纸中央区域。"
                    else -> "Please align the center point to the center area of the test strip"
                }
                messageCallback.invoke(
                    result.success,
                    result.message,
                    null
                )
                return result
            }

            // In scan mode a missing tag gets a hint message. The same condition below fails
            // silently, so in practice it only applies outside scan mode.
            if (bdlList.isEmpty() || maxList.isEmpty() || flowerList.isEmpty() || bdlLogoList.isEmpty()) {
                result.success = false
                result.message = when (currentLanguage) {
                    "zh" -> "请确保试纸完整，并尽量避免杂乱背景或反光。"
                    else -> "Make sure the test strip is intact and avoid cluttered backgrounds or reflections"
                }
                messageCallback.invoke(
                    result.success,
                    result.message,
                    null
                )
                return result
            }
        }

        if (bdlList.isEmpty() || maxList.isEmpty() || flowerList.isEmpty() || bdlLogoList.isEmpty()) {
            result.success = false
            result.message = null
            return result
        }

        // A null success together with the resource string reports a detected strip while
        // processing continues toward the crop.
        if (isScanMode) {
            result.success = null
            result.message = context.getString(
                R.string.detect_target_bdl_test_paper
            )
            messageCallback.invoke(
                result.success,
                result.message,
                null
            )
        }

        // Each list holds exactly one element here, because larger and empty lists have already
        // returned.
        val tagBdlModel = bdlList[0];
        val tagMaxModel = maxList[0];

        val correctAngle = analysisAngle(tagBdlModel, tagMaxModel)

        // zy_logo tags use a fixed 0.1 threshold instead of the per-tag helper.
        val zyLogos = originalResult.filter { it.name == "zy_logo" && (it.confidence >= 0.1f) }


        if (isScanMode) {
            // 1. 仅在扫描模式下有中央区域限制（paperRect 不为 null）
            if (!isAllTagsInRange(
                    paperRect!!,
                    bdlList,
                    maxList,
                    flowerList,
                    bdlLogoList
                )
            ) {
                result.success = false
                result.message = when (currentLanguage) {
                    "zh" -> "请将中心点对准试纸中央区域。"
                    else -> "Please align the center point to the center area of the test strip"
                }
                messageCallback.invoke(
                    result.success,
                    result.message,
                    null
                )
                return result
            }

            // 2. 检查正品Logo
            // 条件：如果有zyLogo在范围内，则非正品
            val isValidProduct =
                zyLogos.isEmpty() || !isAllTagsInRange(paperRect, zyLogos)
            if (!isValidProduct) {
                result.success = false
                result.message = null // 非正品，不返回消息
                return result
            }
        } else {
            if (bdlList.size > 1) {
                result.success = false
                result.message = when (currentLanguage) {
                    "zh" -> "每次仅支持识别一根试纸。"
                    else -> "Only one test strip can be recognized at a time"
                }
                messageCallback.invoke(
                    result.success,
                    result.message,
                    result.filteredTagNameAndConfidenceList
                )
                return result
            }
            // A bdl tag without a rect ends detection silently.
            val baseRect = bdlList[0].rect
            if (baseRect == null) {
                result.success = false
                result.message = null
                return result
            }
            // The search area is the bdl rect grown by its shorter side on every edge and clamped
            // to the bitmap. Example: rect (50,100,250,150) gives padding 50 and area
            // (0,50,300,200).
            val padding = min(baseRect.width(), baseRect.height())
            val rect = RectF(
                max(0, (baseRect.left - padding)).toFloat(),
                max(0, (baseRect.top - padding)).toFloat(),
                min(bitmap.width, (baseRect.right + padding)).toFloat(),
                min(bitmap.height, (baseRect.bottom + padding)).toFloat(),
            )

            // Tags reaching outside the padded area are treated as belonging to another strip,
            // hence the multiple-strip message.
            if (!isAllTagsInRange(rect, bdlList, maxList, flowerList, bdlLogoList)) {
                result.success = false
                result.message = when (currentLanguage) {
                    "zh" -> "每次仅支持识别一根试纸。"
                    else -> "Only one test strip can be recognized at a time"
                }
                messageCallback.invoke(
                    result.success,
                    result.message,
                    result.filteredTagNameAndConfidenceList
                )
                return result
            }

            // 如果有zyLogo在范围内，则非正品
            val isValidProduct = zyLogos.isEmpty() || !isAllTagsInRange(rect, zyLogos)
            if (!isValidProduct) {
                result.success = false
                result.message = null // 非正品，不返回消息
                return result
            }

        }

        val allBdlPoints = bdlList.flatMap { it.bounds }
        if (allBdlPoints.isEmpty()) {
            result.success = false
            result.message = null
            return result
        }

        // The crop is the bounding box of the bdl polygon, clamped to the bitmap, and w and h are
        // measured between the clamped edges.
        val minX = allBdlPoints.minOf { it.x }
        val minY = allBdlPoints.minOf { it.y }
        val maxX = allBdlPoints.maxOf { it.x }
        val maxY = allBdlPoints.maxOf { it.y }
        var x = minX
        var y = minY
        var right = maxX
        var bottom = maxY
        if (x < 0) {
            x = 0
        }
        if (y < 0) {
            y = 0
        }
        if (right > bitmap.width) {
            right = bitmap.width
        }
        if (bottom > bitmap.height) {
            bottom = bitmap.height
        }
        // Example: minX -10 and maxX 120 on a 100-pixel-wide bitmap give x 0, right 100 and w 100.
        val w = right - x
        val h = bottom - y

        val realRect =
            Rect().also { it.set(x, y, right, bottom) }
        // A null crop ends detection silently.
        val clipBitmap = ImageUtils.clip(bitmap, x, y, w, h, false)
        if (clipBitmap == null) {
            result.success = false
            result.message = null
            return result
        }
        var rotateBitmap: Bitmap? = clipBitmap
        // The crop is rotated about its own centre, and only when analysisAngle found a nonzero
        // angle.
        if (correctAngle != 0) {
            rotateBitmap = ImageUtils.rotate(
                clipBitmap,
                correctAngle,
                (clipBitmap.width / 2.0f),
                (clipBitmap.height / 2.0f),
                true
            )
        }
        if (rotateBitmap == null) {
            result.success = false
            result.message = null
            return result
        }
        // cropPosition keeps the clamped crop in original-bitmap coordinates, not in rotated-crop
        // coordinates.
        result.cropPosition = CropBitmap().also {
            it.x = x
            it.y = y
            it.w = w
            it.h = h
        }
        result.saveBitmap(
            rotateBitmap,
            rotateBitmap
        )
        // Together with cropPosition, the saved bitmap and the product name, this field is already
        // set even if the flower check below fails.
        result.pictureDetectResultRect.set(realRect)
        result.product = "bdl"

        val flowerModel = flowerList[0]
        val flowerRect = flowerModel.rect
        if (flowerRect == null) {
            result.success = false
            result.message = null
            return result
        }
        // 旋转 ±90 度时横纵坐标互换
        val dy: Int
        val dx: Int
        // dx and dy are the flower centre's distances from a crop corner chosen by the angle:
        // top-left for 0, bottom-left for 90, top-right for -90 and bottom-right for 180. Example:
        // crop x 100, y 50, w 40, h 300 at 180 with flower centre (130,320) gives dy 30 and dx 10.
        when (correctAngle) {
            0 -> {
                dy = abs(flowerRect.centerY() - y)
                dx = abs(flowerRect.centerX() - x)
            }

            90 -> {
                dx = abs(flowerRect.centerY() - (y + h))
                dy = abs(flowerRect.centerX() - x)
            }

            -90 -> {
                dx = abs(flowerRect.centerY() - y)
                dy = abs(flowerRect.centerX() - (x + w))
            }

            180 -> {
                dy = abs(flowerRect.centerY() - (y + h))
                dx = abs(flowerRect.centerX() - (x + w))
            }

            else -> {
                dy = 0
                dx = 0
            }
        }
        result.flowerPoint = Point(dx, dy)

        result.success = true
        result.message = null
        return result
    }


    /**
     * The angle comes from where the max tag's bounding box extends beyond the bdl box by at least
     * half the bdl width or height. Right is tested first, then left, bottom and top, and the
     * first match wins. Only the right test is signed. Example: bdl x 100..300 gives half-width
     * 100, and a max right edge at 420 exceeds 300 by 120, so the result is 0. With no match, the
     * result is also 0.
     */
    private fun analysisAngle(
        tagBdlModel: BasePolygonResultModel,
        tagMaxModel: BasePolygonResultModel
    ): Int {
        val bdlRight = tagBdlModel.bounds.maxOf { it.x }
        val bdlBottom = tagBdlModel.bounds.maxOf { it.y }
        val bdlLeft = tagBdlModel.bounds.minOf { it.x }
        val bdlTop = tagBdlModel.bounds.minOf { it.y }

        val maxRight = tagMaxModel.bounds.maxOf { it.x }
        val maxBottom = tagMaxModel.bounds.maxOf { it.y }
        val maxLeft = tagMaxModel.bounds.minOf { it.x }
        val maxTop = tagMaxModel.bounds.minOf { it.y }

        val w = (bdlRight - bdlLeft) * 0.5f
        val h = (bdlBottom - bdlTop) * 0.5f
        if (maxRight - bdlRight >= w) {
            return 0
        }
        if (abs(maxLeft - bdlLeft) >= w) {
            return 180
        }
        if (abs(maxBottom - bdlBottom) >= h) {
            return -90
        }
        if (abs(maxTop - bdlTop) >= h) {
            return 90
        }
        return 0;
    }
}
