/*
 * Checks a set of named, scored detections against the rules for a single "pt" test strip, then
 * crops and rotates the strip image from the source bitmap. dealWithProduct filters detections per
 * tag, applies a chain of rejection checks, and finally fills a ProductDetectResult with the crop,
 * the rotated bitmap and the flower position. The rejection checks differ between scan mode, which
 * uses paperRect, and normal mode, which uses a window around the strip. analysisAngle supplies
 * the rotation from the relative position of the "pt" and "max" boxes. Messages are localized from
 * the stored "language" preference and are reported through the caller's callback.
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

/**
 * originalResult holds every raw detection. bitmap is the frame that gets cropped. paperRect is
 * required whenever isScanMode is true, because it is dereferenced with !! in that mode.
 */
class PtProductDetector(
    private val originalResult: List<BasePolygonResultModel>,
    private val bitmap: Bitmap,
    private val confidenceThreshold: Float,
    private val isScanMode: Boolean,
    private val paperRect: RectF?
) : IProductDetector {

    /**
     * success ends true only on the final crop-and-rotate path. Scan mode may first send success =
     * null with a product name. Failures that leave message null return without calling
     * messageCallback.
     */
    override fun dealWithProduct(messageCallback: (success: Boolean?, message: String?, filteredTagNameAndConfidence: ArrayList<Pair<String, Float>>?) -> Unit): ProductDetectResult {
        val context = ContextHolder.context
        // Any stored language other than "zh" selects the English messages.
        val language = SPUtils.getSharedStringData(context, "language", "zh")
        val productType = SPUtils.getSharedStringData(context, "PaperType", "allType")
        val result = ProductDetectResult()

        // 保存过滤后的标签名称 with confidence
        result.filteredTagNameAndConfidenceList =
            IProductDetector.getFilteredTagNameAndConfidence(originalResult)

        // Each tag has its own threshold from getTagConfidenceThreshold, so only detections at or
        // above it are counted.
        val tagModelPtList =
            originalResult.filter { it.name == "pt" && it.confidence >= getTagConfidenceThreshold("pt", isScanMode, confidenceThreshold) }

        //判別產品上的logo
        val tagModelMaxList =
            originalResult.filter { it.name == "max" && it.confidence >= getTagConfidenceThreshold("max", isScanMode, confidenceThreshold) }
        val tagModelFlowerList =
            originalResult.filter { it.name == "flower" && it.confidence >= getTagConfidenceThreshold("flower", isScanMode, confidenceThreshold) }
        val tagPtLogoList =
            originalResult.filter { it.name == "pt_logo" && it.confidence >= getTagConfidenceThreshold("pt_logo", isScanMode, confidenceThreshold) }

        //判断检测结果是否正确
        if (tagModelPtList.size > 1 || tagModelFlowerList.size > 1 || tagModelMaxList.size > 1 || tagPtLogoList.size > 1) {
            // Finding more than one confident detection of any of the four tags is reported as
            // several strips in view.
            result.success = false
            result.message = if ("zh" == language) "每次仅支持识别一根试纸。"
                else "Only one test strip can be recognized at a time"
            messageCallback(result.success, result.message, result.filteredTagNameAndConfidenceList)
            return result
        }

        //扫描模式时判断所有标签是否都在试纸框内
        if (isScanMode) {
            // This throws NullPointerException if scan mode is used without a paperRect.
            val scanRect = paperRect!!
            val left = scanRect.left
            val top = scanRect.top
            val width = scanRect.width()
            val height = scanRect.height()
            val allPoints = mutableListOf<Point>()
            // Every detection is collected here, including low-confidence ones and other tag
            // names, so any stray box outside the frame triggers rejection.
            for (model in originalResult) {
                allPoints.addAll(model.bounds)
            }
            // minBy throws NoSuchElementException when no points were collected, for example when
            // originalResult is empty.
            val allMinX = allPoints.minBy { it.x }.x
            val allMinY = allPoints.minBy { it.y }.y
            val allMaxX = allPoints.maxBy { it.x }.x
            val allMaxY = allPoints.maxBy { it.y }.y
            // The union box of all points must lie inside the paper rect, whose right and bottom
            // edges are taken as left+width and top+height.
            if (allMinX < left || allMinY < top || allMaxX > left + width || allMaxY > top + height) {
                result.success = false
                result.message = if ("zh" == language) "请将中心点对准试纸中央区域。"
                    else "Please align the center point to the center area of the test strip"
                messageCallback(result.success, result.message, null)
                return result
            }
        }

        //扫描模式时的画面判断
        if (isScanMode && (tagModelPtList.isEmpty() || tagModelFlowerList.isEmpty() || tagModelMaxList.isEmpty() || tagPtLogoList.isEmpty())) {
            // Scan mode needs all four tags, whereas normal mode with a tag missing falls through
            // to the final failure return.
            result.success = false
            result.message =   if ("zh" == language) "请确保试纸完整，并尽量避免杂乱背景或反光。"
                else "Make sure the test strip is intact and avoid cluttered backgrounds or reflections"
            messageCallback(result.success, result.message, null)
            return result
        }

        //判断检测结果是否正确
        if (tagModelPtList.isNotEmpty() && tagModelMaxList.isNotEmpty() && tagModelFlowerList.isNotEmpty() && tagPtLogoList.isNotEmpty()) {
            var angle: Int

            if (isScanMode) {
                // A null success marks an interim state: the strip is recognized and announced,
                // but the checks below still decide the outcome.
                result.success = null
                // PaperType only changes the Chinese wording ("zy", "pl" or other), while English
                // always gets the generic text.
                val productName = if ("zh" == language) {
                    when (productType) {
                        "zy" -> "检测到普通早孕试纸"
                        "pl" -> "检测到普通排卵试纸"
                        else -> "检测到普通试纸"
                    }
                } else {
                    "detects standard ovulation test strip"
                }
                result.message = productName
                messageCallback(result.success, result.message, null)
                //旋转角度
                angle = analysisAngle(tagModelPtList[0], tagModelMaxList[0])
            } else {
                //正常模式
                //旋转角度
                angle = analysisAngle(tagModelPtList[0], tagModelMaxList[0])
            }

            //判断是否识别到水印
            val tagZyLogoList = originalResult.filter { it.name == "zy_logo" && it.confidence >= 0.1f }

            var searchRect: RectF? = null
            //先做一遍排除
            if (isScanMode) {
                // In scan mode, the four tag lists must pass the range check against the paper
                // rect.
                if (!isAllTagsInRange(paperRect!!, tagModelPtList, tagModelMaxList, tagModelFlowerList, tagPtLogoList)) {
                    result.success = false
                    result.message = if ("zh" == language) "请将中心点对准试纸中央区域。"
                        else "Please align the center point to the center area of the test strip"
                    messageCallback(result.success, result.message, null)
                    return result
                }
                // zy_logo detections use a fixed 0.1 threshold rather than confidenceThreshold.
                // Any of them in range rejects the frame with a null message and no callback.
                if (tagZyLogoList.isNotEmpty() && isAllTagsInRange(paperRect, tagZyLogoList)) {
                    result.success = false
                    result.message = null
                    return result
                }
            } else {
                if (tagModelPtList.size > 1) {
                    result.success = false
                    result.message = if ("zh" == language) "每次仅支持识别一根试纸。"
                    else "Only one test strip can be recognized at a time"
                    messageCallback(result.success, result.message, result.filteredTagNameAndConfidenceList)
                    return result
                }
                // A "pt" detection without a rect fails silently.
                val ptRect = tagModelPtList[0].rect
                if (ptRect == null) {
                    result.success = false
                    result.message = null
                    return result
                }
                // The window grows by the rect's shorter side on every edge and is clamped to the
                // bitmap. Example: rect (100,200)-(150,500) gives size 50 and a window of
                // (50,150)-(200,550), with bottom capped at bitmap.height.
                val width = ptRect.width()
                val height = ptRect.height()
                val size = width.coerceAtMost(height)
                val left = maxOf(0, ptRect.left - size).toFloat()
                val top = maxOf(0, ptRect.top - size).toFloat()
                val right = minOf(ptRect.right + size, bitmap.width).toFloat()
                val bottom = minOf(ptRect.bottom + size, bitmap.height).toFloat()
                searchRect = RectF(left, top, right, bottom)
                
                // A tag outside the window around the strip is taken as belonging to a second
                // strip.
                if (!isAllTagsInRange(searchRect, tagModelPtList, tagModelMaxList, tagModelFlowerList, tagPtLogoList)) {
                    result.success = false
                    result.message = if ("zh" == language) "每次仅支持识别一根试纸。"
                        else "Only one test strip can be recognized at a time"
                    messageCallback(result.success, result.message, result.filteredTagNameAndConfidenceList)
                    return result
                }
                if (tagZyLogoList.isNotEmpty() && isAllTagsInRange(searchRect, tagZyLogoList)) {
                    result.success = false
                    result.message = null
                    return result
                }
            }


            //截取矩形范围
            val points = mutableListOf<Point>()
            // The crop box comes only from the "pt" polygon points, not from the other tags.
            for (model in tagModelPtList) {
                points.addAll(model.bounds)
            }
            if (points.isEmpty()) {
                result.success = false
                result.message = null
                return result
            }
            var minX = points.minBy { it.x }.x
            var minY = points.minBy { it.y }.y
            var maxX = points.maxBy { it.x }.x
            var maxY = points.maxBy { it.y }.y

            // Clamping keeps the crop inside the bitmap. Example: minX -12 becomes 0, and maxX
            // 1100 on a 1080-wide bitmap becomes 1080.
            if (minX < 0) {
                minX = 0
            }
            if (minY < 0) {
                minY = 0
            }
            if (maxX > bitmap.width) {
                maxX = bitmap.width
            }
            if (maxY > bitmap.height) {
                maxY = bitmap.height
            }
            val rect = Rect().apply { set(minX, minY, maxX, maxY) }

            // CropBitmap records the crop origin and size in source-bitmap coordinates, before
            // rotation.
            val cropBitmap = CropBitmap().apply {
                x = minX
                y = minY
                this@apply.w = maxX - minX
                this@apply.h = maxY - minY
            }

            result.cropPosition = cropBitmap
            // clip may return null, in which case run records a failure and returns immediately.
            val clipBitmap =
                ImageUtils.clip(bitmap, minX, minY, maxX - minX, maxY - minY, false) ?: run {
                    result.success = false
                    result.message = null
                    return result
                }

            // The bitmap is rotated about its own centre by the angle from analysisAngle, and an
            // angle of 0 skips rotation. A null from rotate also ends in failure.
            val rotateBitmap = if (angle != 0) {
                ImageUtils.rotate(
                    clipBitmap, angle,
                    clipBitmap.width / 2f, clipBitmap.height / 2f, true
                )
            } else {
                clipBitmap
            } ?: run {
                result.success = false
                result.message = null
                return result
            }

            // The same rotated bitmap is passed as both arguments.
            result.saveBitmap(rotateBitmap, rotateBitmap)
            // pictureDetectResultRect keeps the clamped, unrotated crop box.
            result.pictureDetectResultRect.set(rect)
            result.product = "pt"

            //计算flower坐标
            val flowerRect = tagModelFlowerList[0].rect
            if (flowerRect == null) {
                result.success = false
                result.message = null
                return result
            }
            // The flower centre is measured from the crop edge that becomes the top-left after
            // rotation. Example: crop (100,50)-(400,150) with the flower centre at (130,100) gives
            // (30,50) for 0 and (270,50) for 180.
            result.flowerPoint = when (angle) {
                -90 -> Point(
                    kotlin.math.abs(flowerRect.centerY() - minY),
                    kotlin.math.abs(flowerRect.centerX() - maxX)
                )

                90 -> Point(
                    kotlin.math.abs(flowerRect.centerY() - maxY),
                    kotlin.math.abs(flowerRect.centerX() - minX)
                )

                180 -> Point(
                    kotlin.math.abs(flowerRect.centerX() - maxX),
                    kotlin.math.abs(flowerRect.centerY() - maxY)
                )

                0 -> Point(
                    kotlin.math.abs(flowerRect.centerX() - minX),
                    kotlin.math.abs(flowerRect.centerY() - minY)
                )

                else -> Point(0, 0)
            }
            // This is the only path that sets success to true.
            result.success = true
            result.message = null
            return result
        }
        // Normal mode reaches here when any of the four tags is missing, and no callback is made.
        result.success = false
        result.message = null
        return result
    }

    /**
     * 分析角度
     */
    private fun analysisAngle(tagPtModel: BasePolygonResultModel, tagMaxModel: BasePolygonResultModel): Int {

        // These are the bounding extents of each polygon, and maxBy/minBy throw if a model has no
        // bounds points.
        val ptRight = tagPtModel.bounds.maxBy { it.x }.x
        val ptBottom = tagPtModel.bounds.maxBy { it.y }.y
        val ptLeft = tagPtModel.bounds.minBy { it.x }.x
        val ptTop = tagPtModel.bounds.minBy { it.y }.y

        val maxRight = tagMaxModel.bounds.maxBy { it.x }.x
        val maxBottom = tagMaxModel.bounds.maxBy { it.y }.y
        val maxLeft = tagMaxModel.bounds.minBy { it.x }.x
        val maxTop = tagMaxModel.bounds.minBy { it.y }.y

        // Half the strip's width and height act as the distance needed to decide a side.
        val deltaxPt =  kotlin.math.abs(ptRight - ptLeft) * 0.5f
        val deltayPt =  kotlin.math.abs(ptBottom - ptTop) * 0.5f

        // deltaxr and deltaxl compare the right and left edges. deltayt compares the bottom edges
        // and deltayb the top edges.
        val deltaxr = kotlin.math.abs(maxRight - ptRight).toFloat()
        val deltaxl = kotlin.math.abs(maxLeft - ptLeft).toFloat()
        val deltayt = kotlin.math.abs(maxBottom - ptBottom).toFloat()
        val deltayb = kotlin.math.abs(maxTop - ptTop).toFloat()

        // The first matching case wins, checked in the order right, left, then vertical. Example:
        // pt x 100..300 (half 100) with max right edge 420 gives 120 >= 100, so the result is 0.
        return when {
            //max吊在右边
            deltaxr >= deltaxPt -> 0
            //max吊在左边
            deltaxl >= deltaxPt -> 180
            //max吊在上面
            deltayt >= deltayPt -> -90
            //max吊在下面
            deltayb >= deltayPt -> 90
            else -> 0
        }
    }
}
