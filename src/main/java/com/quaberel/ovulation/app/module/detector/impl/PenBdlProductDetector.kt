/*
 * Checks one frame of detections for a pen-style test strip made of four tags (pen_bdl,
 * pen_bdl_window, pen_flower, pen_bdl_logo), then crops the strip and its window out of the bitmap
 * and turns them upright. dealWithProduct runs a fixed series of early-return checks: duplicates,
 * then the scan-mode position, completeness and tilt checks, then range and missing-tag checks.
 * Each failure sets success and message on a ProductDetectResult, and most failures also report
 * through messageCallback. analysisAngle picks one of 0, 90, 180 or -90, and that angle drives
 * both the crop padding and the flower offset. In scan mode paperRect must be non-null.
 */
package com.quaberel.ovulation.app.module.detector.impl

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log

import com.quaberel.ovulation.app.module.R
import com.quaberel.ovulation.app.module.common.ContextHolder
import com.quaberel.ovulation.app.module.detector.CropBitmap
import com.quaberel.ovulation.app.module.detector.DetectorConstants.RADIAN_PEN_BDL_SLOPE
import com.quaberel.ovulation.app.module.detector.IProductDetector
import com.quaberel.ovulation.app.module.detector.ProductDetectResult
import com.quaberel.ovulation.app.module.model.BasePolygonResultModel
import com.quaberel.ovulation.app.module.utils.ImageUtils
import com.quaberel.ovulation.app.module.utils.SPUtils
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.min

/**
 * Holds one frame's raw detections and the bitmap they came from; confidenceThreshold is passed
 * with each tag name to getTagConfidenceThreshold, isScanMode selects the live-scan checks, and
 * paperRect is read only on scan-mode paths.
 */
class PenBdlProductDetector(private val originalResult: List<BasePolygonResultModel>, private val bitmap: Bitmap, private val confidenceThreshold: Float, private val isScanMode: Boolean, private val paperRect: RectF?): IProductDetector {
    /**
     * Returns the filled result; failures from a null rect, a missing tag type or a failed clip or
     * rotate return with a null message and never call messageCallback, and success also returns
     * without a callback.
     */
    override fun dealWithProduct(messageCallback: (success: Boolean?, message: String?, filterList: ArrayList<Pair<String, Float>>?) -> Unit): ProductDetectResult {
        val context = ContextHolder.context
        // Any stored language other than "zh", including a missing key's default being overridden,
        // yields the English messages below.
        val language = SPUtils.getSharedStringData(context, "language", "zh")
        val result = ProductDetectResult()

        // Computed before any check so the multi-target failures can hand this list to the
        // callback.
        result.filteredTagNameAndConfidenceList = IProductDetector.getFilteredTagNameAndConfidence(originalResult)

        // 检测目标
        val tagBdl = originalResult.filter { it.name == "pen_bdl" && it.confidence >= getTagConfidenceThreshold("pen_bdl", isScanMode, confidenceThreshold) }
        // Each list keeps only detections of one tag name at or above that tag's threshold, so it
        // may be empty or hold several entries.
        val tagWindow = originalResult.filter { it.name == "pen_bdl_window" && it.confidence >= getTagConfidenceThreshold("pen_bdl_window", isScanMode, confidenceThreshold) }
        val tagFlower = originalResult.filter { it.name == "pen_flower" && it.confidence >= getTagConfidenceThreshold("pen_flower", isScanMode, confidenceThreshold) }
        val tagBdlLogo = originalResult.filter { it.name == "pen_bdl_logo" && it.confidence >= getTagConfidenceThreshold("pen_bdl_logo", isScanMode, confidenceThreshold) }

        // 多目标
        if (tagBdl.size > 1 || tagWindow.size > 1 || tagFlower.size > 1 || tagBdlLogo.size > 1) {
            // More than one detection of any single tag type rejects the frame before any geometry
            // is looked at.
            result.success = false
            result.message = if (language == "zh") "每次仅支持识别一根试纸。" else "Only one test strip can be recognized at a time"
            messageCallback.invoke(result.success, result.message, result.filteredTagNameAndConfidenceList)
            return result
        }

        // 扫描实时模式判断目标位置及角度
        if (isScanMode) {
            // 判断中心点位置
            val startX = paperRect!!.left
            val startY = paperRect.top
            val endX = paperRect.left + paperRect.width()
            val endY = paperRect.top + paperRect.height()
            // Gathers bound points from every raw detection, including ones below threshold, so
            // any stray detection outside paperRect fails the frame; minOf and maxOf need at least
            // one point here.
            val pointList = mutableListOf<Point>()
            originalResult.forEach {
                pointList.addAll(it.bounds)
            }
            val minX = pointList.minOf { it.x }
            val minY = pointList.minOf { it.y }
            val maxX = pointList.maxOf { it.x }
            val maxY = pointList.maxOf { it.y }
            // Integer point coordinates are compared against the float edges of paperRect, so the
            // box is checked on its exact edges.
            if (minX < startX || minY < startY || maxX > endX || maxY > endY) { // 中心点不在中心区域
                result.success = false
                result.message = if (language == "zh") "请将中心点对准试纸中央区域。" else "Please align the center point to the center area of the test strip"
                messageCallback.invoke(result.success, result.message, null)
                return result
            }

            // 判断目标是否完整
            if (tagBdl.size + tagFlower.size + tagWindow.size + tagBdlLogo.size < 4) {
                // 目标类型有缺失
                result.success = false
                // After the duplicate check each type holds at most one entry, so a total below 4
                // means at least one tag type is absent.
                result.message = if (language == "zh") "请确保试纸完整，并尽量避免杂乱背景或反光。" else "Make sure the test strip is intact and avoid cluttered backgrounds or reflections"
                messageCallback.invoke(result.success, result.message, null)
                return result
            }

            // 检测水平角度
            val tagWindowModelRect = tagWindow[0].rect
            val tagLogoModelRect = tagBdlLogo[0].rect
            // Both lists are known non-empty here, so only a missing rect can fail, and it fails
            // without a callback.
            if (tagWindowModelRect == null || tagLogoModelRect == null) {
                result.success = false
                result.message = null
                return result
            }
            val tagWindowCenterX = tagWindowModelRect.centerX()
            val tagLogoCenterX = tagLogoModelRect.centerX()
            // Slope of the line joining the window and logo centres; e.g. centres 10 px apart
            // vertically and 200 px horizontally give 0.05, which is then compared with
            // RADIAN_PEN_BDL_SLOPE, and a horizontal gap of 0 gives Infinity and is rejected.
            val tangAngle = abs(tagWindowModelRect.centerY() - tagLogoModelRect.centerY()) * 1.0f / abs(tagWindowCenterX - tagLogoCenterX)
            if (tangAngle > RADIAN_PEN_BDL_SLOPE) { // >5度（弧度）
                result.success = false
                result.message =  context.getString(R.string.paper_not_horizontal)
                messageCallback.invoke(result.success, result.message, null)
                return result
            }
        }

        if (isScanMode) {
            // A null success marks progress rather than failure: every scan check has passed and
            // processing goes on to the crop.
            result.success = null
            result.message = context.getString(R.string.detect_target_pen_bdl_test_paper)
            messageCallback.invoke(result.success, result.message, null)
        }

        // 分析角度. Without a window it stays 0, and the missing-tag check below fails the frame.
        val angle = if (tagWindow.isEmpty()) 0 else analysisAngle(tagBdl[0], tagWindow[0])


        // 扫描实时模式
        if (isScanMode) {
            // In scan mode only the strip tag is passed to isAllTagsInRange with paperRect; a
            // false result gives the centre-alignment message.
            if (!isAllTagsInRange(paperRect!!, tagBdl)) {
                result.success = false
                result.message = if (language == "zh") "请将中心点对准试纸中央区域。" else "Please align the center point to the center area of the test strip"
                messageCallback.invoke(result.success, result.message, null)
                return result
            }
        } else {
            // 单目标模式
            if (tagBdl.size > 1) {
                result.success = false
                result.message = if (language == "zh") "每次仅支持识别一根试纸。" else "Only one test strip can be recognized at a time"
                messageCallback.invoke(result.success, result.message, result.filteredTagNameAndConfidenceList)
                return result
            }

            // 扩展图片捕捉区域
            val rect = tagBdl[0].rect
            if (rect == null) {
                result.success = false
                result.message = null
                return result
            }
            // The search area grows the strip rect by its shorter side on every edge, clamped to
            // the bitmap; e.g. a 100x400 rect at left 50 gets margin 100 and its left edge clamps
            // to 0.
            val margin = min(rect.width(), rect.height())
            val searchRect = RectF(max(0, rect.left - margin).toFloat(),
                max(0, rect.top - margin).toFloat(),
                min(rect.right + margin, bitmap.width).toFloat(),
                min(rect.bottom + margin, bitmap.height).toFloat())
            // All four tag types must lie inside that grown area; anything outside is treated as
            // part of a second strip.
            if (!isAllTagsInRange(searchRect, tagBdl, tagWindow, tagFlower, tagBdlLogo)) {
                // 有目标不在区域内，可能是检测到多余目标
                result.success = false
                result.message = if (language == "zh") "每次仅支持识别一根试纸。" else "Only one test strip can be recognized at a time"
                messageCallback.invoke(result.success, result.message, result.filteredTagNameAndConfidenceList)
                return result
            }
        }

        // 目标类型缺失
        if (tagBdl.isEmpty() || tagFlower.isEmpty() || tagBdlLogo.isEmpty() || tagWindow.isEmpty()) {
            // Scan mode already confirmed all four types, so in practice this mainly catches the
            // single-image path.
            result.success = false
            result.message = null
            return result
        }

        // 根据四个点确定矩形
        val pointList = mutableListOf<Point>()
        tagBdl.forEach {
            pointList.addAll(it.bounds)
        }
        // A strip detection with no bound points fails here before any crop is attempted.
        if (pointList.isEmpty() ) {
            result.success = false
            result.message = null
            return result
        }

        // 根据四个点，确定裁剪区域
        val tagBdlRect = tagBdl[0].rect
        val tagWindowRect = tagWindow[0].rect
        if (tagBdlRect == null || tagWindowRect == null) {
            result.success = false
            result.message = null
            return result
        }
        var cropLeft = tagBdlRect.left
        var cropTop = tagBdlRect.top
        var cropRight = tagBdlRect.right
        var cropBottom = tagBdlRect.bottom
        // The strip rect is padded by its full width on one side and half its width on the
        // opposite side; e.g. angle 0 with left 300 and right 500 (width 200) gives cropLeft 100
        // and cropRight 600, and for ±90 the same amounts go to top and bottom.
        when (angle) {
            0 -> {
                cropLeft -= tagBdlRect.width()
                cropRight += tagBdlRect.width() / 2
            }

            90 -> {
                cropBottom += tagBdlRect.width()
                cropTop -= tagBdlRect.width() / 2
            }

            180 -> {
                cropLeft -= tagBdlRect.width() / 2
                cropRight += tagBdlRect.width()
            }

            -90 -> {
                cropBottom += tagBdlRect.width() / 2
                cropTop -= tagBdlRect.width()
            }
        }

        // 纠正
        if (cropLeft < 0) cropLeft = 0
        // Clamping keeps the crop box inside the bitmap, so cropWidth and cropHeight below
        // describe a region that clip can take.
        if (cropTop < 0) cropTop = 0
        if (cropRight > bitmap.width) cropRight = bitmap.width
        if (cropBottom > bitmap.height) cropBottom = bitmap.height

        // 裁剪宽高
        val cropWidth = cropRight - cropLeft
        val cropHeight = cropBottom - cropTop

        // 窗口区域在裁剪图中的位置
        val tagWindowBitmapRect = Rect(tagWindowRect)
        val tagWindowBitmapRectWidth = tagWindowBitmapRect.width()
        val tagWindowBitmapRectHeight = tagWindowBitmapRect.height()
        // The window rect is moved into crop coordinates by subtracting the crop origin and
        // keeping its size; e.g. window left 350 with cropLeft 100 becomes 250, still in the
        // unrotated crop.
        tagWindowBitmapRect.left = tagWindowRect.left - cropLeft
        tagWindowBitmapRect.right = tagWindowBitmapRect.left + tagWindowBitmapRectWidth
        tagWindowBitmapRect.top = tagWindowRect.top - cropTop
        tagWindowBitmapRect.bottom = tagWindowBitmapRect.top + tagWindowBitmapRectHeight

        // Logs the final crop box at error level for debugging.
        Log.e("Detector==", "===11==$cropLeft===$cropTop==$cropWidth==$cropHeight")
        // A null clip result fails the frame silently.
        val cropBitmap = ImageUtils.clip(bitmap, cropLeft, cropTop, cropWidth, cropHeight, false)
        if (cropBitmap == null) {
            result.success = false
            result.message = null
            return result
        }
        // Rotates only when the angle is nonzero, passing the crop centre as the pivot and angle
        // as degrees.
        val cropBitmapRotate = if (angle != 0) { ImageUtils.rotate(cropBitmap, angle, cropBitmap.width / 2.0f, cropBitmap.height / 2.0f, true) } else { cropBitmap }
        if (cropBitmapRotate == null) {
            result.success = false
            result.message = null
            return result
        }

        // The window is cut again straight from the original bitmap, not from the padded crop.
        val cropBitmapWindow = ImageUtils.clip(bitmap, tagWindowRect.left, tagWindowRect.top, tagWindowRect.width(), tagWindowRect.height(), false)
        if (cropBitmapWindow == null) {
            result.success = false
            result.message = null
            return result
        }
        val cropBitmapWindowRotate = if (angle != 0) { ImageUtils.rotate(cropBitmapWindow, angle, cropBitmapWindow.width / 2.0f, cropBitmapWindow.height / 2.0f, true) } else { cropBitmapWindow }
        if (cropBitmapWindowRotate == null) {
            result.success = false
            result.message = null
            return result
        }
        // Records the unrotated crop box in original bitmap coordinates.
        val cropPosition = CropBitmap()
        cropPosition.x = cropLeft
        cropPosition.y = cropTop
        cropPosition.w = cropWidth
        cropPosition.h = cropHeight

        result.cropPosition = cropPosition
        result.saveBitmap(cropBitmapRotate, cropBitmapWindowRotate)
        // Stores the window rect in the unrotated crop's coordinates, not the rotated ones.
        result.pictureDetectResultRect.set(tagWindowBitmapRect)
        result.product = "pen_bdl"

        // 根据角度判断花形位置
        val tagFlowerRect = tagFlower[0].rect
        if (tagFlowerRect == null) {
            result.success = false
            result.message = null
            return result
        }
        // These stay 0 only for an angle outside the four cases, which analysisAngle never
        // returns.
        var cropPositionFlowerX = 0
        var cropPositionFlowerY = 0
        when (angle) {
            0 -> {
                // Flower centre offset from the window corner that the turn brings to the
                // top-left, in original bitmap pixels. For ±90 the axes are swapped, so X runs
                // along the strip.
                cropPositionFlowerX = abs(tagFlowerRect.centerX() - tagWindowRect.left)
                cropPositionFlowerY = abs(tagFlowerRect.centerY() - tagWindowRect.top)
            }
            90 -> {
                // For angle 90, e.g. flower centre y 820 and window bottom 900 give X 80 along the
                // strip.
                cropPositionFlowerX = abs(tagFlowerRect.centerY() - tagWindowRect.bottom)
                cropPositionFlowerY = abs(tagFlowerRect.centerX() - tagWindowRect.left)
            }
            180 -> {
                cropPositionFlowerX = abs(tagFlowerRect.centerX() - tagWindowRect.right)
                cropPositionFlowerY = abs(tagFlowerRect.centerY() - tagWindowRect.bottom)
            }
            -90 -> {
                cropPositionFlowerX = abs(tagFlowerRect.centerY() - tagWindowRect.top)
                cropPositionFlowerY = abs(tagFlowerRect.centerX() - tagWindowRect.right)
            }
        }

        // The offset is in original pixel scale relative to the chosen window corner; success is
        // set with a null message and no callback.
        result.flowerPoint = Point(cropPositionFlowerX, cropPositionFlowerY)
        result.success = true
        result.message = null
        return result
    }

    /**
     * Picks the strip orientation by comparing the window's bounding extents with the strip's; the
     * first test that passes wins, in the order right, left, bottom, top.
     */
    private fun analysisAngle(tagBdlModel: BasePolygonResultModel, tagWindowModel: BasePolygonResultModel): Int {
        val bdlMax = arrayOf(tagBdlModel.bounds.maxOf { it.x }, tagBdlModel.bounds.maxOf { it.y }) // right bottom
        val bdlMin = arrayOf(tagBdlModel.bounds.minOf { it.x }, tagBdlModel.bounds.minOf { it.y }) // left top


        val windowMax = arrayOf(tagWindowModel.bounds.maxOf { it.x }, tagWindowModel.bounds.maxOf { it.y }) // right bottom
        val windowMin = arrayOf(tagWindowModel.bounds.minOf { it.x }, tagWindowModel.bounds.minOf { it.y }) // left top

        // 以五分之二的宽高作为偏差值
        val toleranceX = (bdlMax[0] - bdlMin[0]) * 2.0f / 5.0f
        val toleranceY = (bdlMax[1] - bdlMin[1]) * 2.0f / 5.0f

        // 判断角度
        if ((windowMax[0] - bdlMax[0]).absoluteValue >= toleranceX) {
            return 0
        }
        if ((windowMin[0] - bdlMin[0]).absoluteValue >= toleranceX) {
            return 180
        }
        if ((windowMax[1] - bdlMax[1]).absoluteValue >= toleranceY) {
            return -90
        }
        if ((windowMin[1] - bdlMin[1]).absoluteValue >= toleranceY) {
            return 90
        }
        // Reached when the window lies within tolerance of all four strip edges, which defaults to
        // the horizontal case.
        return 0
    }
}
