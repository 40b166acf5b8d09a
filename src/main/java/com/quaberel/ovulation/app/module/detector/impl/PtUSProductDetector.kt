/*
 * Checks one set of polygon detections for a "pt_usa" test strip, then crops the strip and its
 * reading window out of the bitmap, turning both to one orientation. dealWithProduct first filters
 * the "pt_usa_logo", "max" and "pt_usa" tags by confidence. It then runs mode-dependent position
 * checks and asks analysisAngle for a rotation from where the max tag sits relative to the logo.
 * The strip crop, the window crop, the crop offset and the window rectangle relative to the strip
 * all go into one ProductDetectResult. Failures that carry a message are also sent through
 * messageCallback before returning.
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
import com.quaberel.ovulation.app.module.detector.IProductDetector
import com.quaberel.ovulation.app.module.detector.ProductDetectResult
import com.quaberel.ovulation.app.module.model.BasePolygonResultModel
import com.quaberel.ovulation.app.module.utils.ImageUtils
import com.quaberel.ovulation.app.module.utils.SPUtils

/**
 * In scan mode paperRect must be non-null, because dealWithProduct dereferences it with !!; bitmap
 * is the full frame that every coordinate in originalResult refers to.
 */
class PtUSProductDetector(
    private val originalResult: List<BasePolygonResultModel>,
    private val bitmap: Bitmap,
    private val confidenceThreshold: Float,
    private val isScanMode: Boolean,
    private val paperRect: RectF?,
) : IProductDetector {

    /**
     * Returns success true with product "pt_us" only after every check passes. Failures with a
     * null message return silently without invoking messageCallback, and the success path never
     * invokes it either.
     */
    override fun dealWithProduct(messageCallback: (success: Boolean?, message: String?, foundTags: ArrayList<Pair<String, Float>>?) -> Unit): ProductDetectResult {
        val context = ContextHolder.context
        Log.e("TAG", "==========PtUSProductDetector============")
        val saveLanguage = SPUtils.getSharedStringData(context, "language", "zh")
        val detectResult = ProductDetectResult()
        detectResult.filteredTagNameAndConfidenceList =
            IProductDetector.getFilteredTagNameAndConfidence(originalResult)
        // Each tag is kept only if its confidence reaches the threshold that
        // getTagConfidenceThreshold returns for that tag name, mode and base threshold.
        val tagLogoModelList = originalResult.filter {
            it.name == "pt_usa_logo" && it.confidence >= getTagConfidenceThreshold(
                "pt_usa_logo",
                isScanMode,
                confidenceThreshold
            )
        }
        val tagMaxModelList = originalResult.filter {
            it.name == "max" && it.confidence >= getTagConfidenceThreshold(
                "max",
                isScanMode,
                confidenceThreshold
            )
        }
        val tagPtUsaModelList = originalResult.filter {
            it.name == "pt_usa" && it.confidence >= getTagConfidenceThreshold(
                "pt_usa",
                isScanMode,
                confidenceThreshold
            )
        }
        if(isScanMode){
            // Throws NullPointerException if scan mode is used without a paper rectangle.
            val paperLeft = paperRect!!.left
            val paperTop = paperRect.top
            val paperWidth = paperRect.width()
            val paperHeight = paperRect.height()
            val allPoints = ArrayList<Point>()
            // The box spans the points of every detected model, not just the three tags.
            // minOf/maxOf throw NoSuchElementException when there are no points at all. Example:
            // paper left 100 and width 400 put the right edge at 500, so any point with x 510
            // fails the check.
            for (model in originalResult) {
                allPoints.addAll(model.bounds)
            }
            val allMinX = allPoints.minOf { it.x }
            val allMinY = allPoints.minOf { it.y }
            val allMaxX = allPoints.maxOf { it.x }
            val allMaxY = allPoints.maxOf { it.y }
            //所有标签都须位于试纸区域内
            val isOutOfBounds = allMinX < paperLeft || allMinY < paperTop ||
                    allMaxX > paperLeft + paperWidth || allMaxY > paperTop + paperHeight
            if (isOutOfBounds) {
                detectResult.success = false
                detectResult.message = if ("zh" == saveLanguage) {
                    "请将中心点对准试纸中央区域。"
                } else {
                    "Please align the center point to the center area of the test strip"
                }
                messageCallback(detectResult.success, detectResult.message, null)
                return detectResult
            }
            // Exactly one of max and logo present is reported as an incomplete strip; with both
            // missing, control falls through to the silent failure below.
            if((tagMaxModelList.isEmpty() && tagLogoModelList.isNotEmpty()) || (tagMaxModelList.isNotEmpty() && tagLogoModelList.isEmpty())){
                detectResult.success = false
                detectResult.message = if ("zh" == saveLanguage) {
                    "请确保试纸完整，并尽量避免杂乱背景或反光。"
                } else {
                    "Make sure the test strip is intact and avoid cluttered backgrounds or reflections"
                }
                messageCallback(detectResult.success, detectResult.message, null)
                return detectResult
            }
        }
        // All three tags are required in both modes, and this failure reports no message.
        if (tagMaxModelList.isEmpty() || tagPtUsaModelList.isEmpty() || tagLogoModelList.isEmpty()) {
            detectResult.success = false
            detectResult.message = null
            return detectResult
        }
        if(isScanMode){
            // A null success marks an in-progress notice, not a verdict; processing continues
            // after the callback.
            detectResult.success = null
            detectResult.message = context.getString(R.string.detect_target_pt_auto_test_paper)
            messageCallback.invoke(detectResult.success, detectResult.message, null)
        }
        // Only the first max and logo models feed the angle, so list order decides which pair is
        // used when duplicates exist.
        val tagMaxModel = tagMaxModelList[0]
        val tagLogoModel = tagLogoModelList[0]
        // The angle is computed before the position checks but is only used for rotating the two
        // crops and choosing the window edges.
        val angle = analysisAngle(tagMaxModel, tagLogoModel)
        if(isScanMode){
            if (!isAllTagsInRange(paperRect!!, tagPtUsaModelList)) {
                detectResult.success = false
                detectResult.message = if ("zh" == saveLanguage) {
                    "请将中心点对准试纸中央区域。"
                } else {
                    "Please align the center point to the center area of the test strip"
                }
                messageCallback(detectResult.success, detectResult.message, null)
                return detectResult
            }
        }else{
            // Outside scan mode, more than one pt_usa detection is rejected outright, and the
            // callback receives the filtered tag list.
            if(tagPtUsaModelList.size > 1){
                detectResult.success = false
                detectResult.message = if ("zh" != saveLanguage) {
                    "Only one test strip can be recognized at a time"
                } else {
                    "每次仅支持识别一根试纸。"
                }
                messageCallback(detectResult.success, detectResult.message, detectResult.filteredTagNameAndConfidenceList)
                return detectResult
            }
            val rectPtUsa = tagPtUsaModelList[0].rect
            if(rectPtUsa == null){
                detectResult.success = false
                detectResult.message = null
                return detectResult
            }
            // The pt_usa box is grown on every side by its shorter side, clamped to the bitmap.
            // Example: a 200x60 box at left 30 gives margin 60 and left max(30-60, 0) = 0.
            // isAllTagsInRange then checks the tags against this grown area.
            val margin = rectPtUsa.width().coerceAtMost(rectPtUsa.height())
            val left = (rectPtUsa.left - margin).coerceAtLeast(0).toFloat()
            val top = (rectPtUsa.top - margin).coerceAtLeast(0).toFloat()
            val right =
                (rectPtUsa.right + margin).coerceAtMost(bitmap.width)
                    .toFloat()
            val bottom =
                (rectPtUsa.bottom + margin).coerceAtMost(bitmap.height)
                    .toFloat()
            val targetRectF = RectF(left, top, right, bottom)
            if (!isAllTagsInRange(targetRectF, tagMaxModelList, tagLogoModelList, tagPtUsaModelList)) {
                detectResult.success = false
                detectResult.message = if ("zh" == saveLanguage) {
                    "每次仅支持识别一根试纸。"
                } else {
                    "Only one test strip can be recognized at a time"
                }
                messageCallback(detectResult.success, detectResult.message, detectResult.filteredTagNameAndConfidenceList)
                return detectResult
            }
        }

        // This list can only be empty if the pt_usa models carry no points.
        val listPtUSA = ArrayList<Point>()
        for (model in tagPtUsaModelList) {
            val bounds = model.bounds
            listPtUSA.addAll(bounds)
        }
        if (listPtUSA.isEmpty()) {
            detectResult.success = false
            detectResult.message = null
            return detectResult
        }
        // The strip crop is the bounding box of all pt_usa points, clamped to the bitmap.
        val minX = listPtUSA.minOf { it.x }
        val minY = listPtUSA.minOf { it.y }
        val maxX = listPtUSA.maxOf { it.x }
        val maxY = listPtUSA.maxOf { it.y }
        // Minimums are clamped to 0 and maximums to the bitmap size, so the crop rectangle stays
        // inside the frame. crop records the unrotated offset and size within bitmap.
        val minPointX = minX.coerceAtLeast(0)
        val minPointY = minY.coerceAtLeast(0)
        val maxPointX =
            if (maxX > bitmap.width) {//超出区域
                bitmap.width
            } else {
                maxX
            }
        val maxPointY =
            if (maxY > bitmap.height) {//超出区域
                bitmap.height
            } else {
                maxY
            }
        val rectPlatformPtUSA = Rect()
        rectPlatformPtUSA.set(minPointX, minPointY, maxPointX, maxPointY)
        val crop = CropBitmap()
        crop.x = minPointX
        crop.y = minPointY
        crop.w = maxPointX - minPointX
        crop.h = maxPointY - minPointY
        detectResult.cropPosition = crop
        Log.e("TAG",
            "=======minX==" + minPointX + "===" + minPointY + "===" + maxPointX + "===" + maxPointY
        )
        val clipBitmap = ImageUtils.clip(
            bitmap,
            minPointX,
            minPointY,
            maxPointX - minPointX,
            maxPointY - minPointY,
            false
        )
        if (clipBitmap == null) {
            detectResult.success = false
            detectResult.message = null
            return detectResult
        }
        // When the angle is non-zero, the strip crop is rotated about its own centre; otherwise
        // the unrotated crop is kept.
        var rotationBitmap = clipBitmap
        if (angle != 0) {
            val rotated = ImageUtils.rotate(
                clipBitmap,
                angle,
                clipBitmap.width / 2f,
                clipBitmap.height / 2f,
                true
            )
            if (rotated == null) {
                detectResult.success = false
                detectResult.message = null
                return detectResult
            }
            rotationBitmap = rotated
        }

        // The max and logo points gathered here decide the window edges in the when block below.
        val list = ArrayList<Point>()//提前准备，便于处理图片
        val listLogo = ArrayList<Point>()//提前准备，便于处理图片
        for (model in tagMaxModelList) {
            val bounds = model.bounds
            list.addAll(bounds)
        }
        for (model in tagLogoModelList) {
            val bounds = model.bounds
            listLogo.addAll(bounds)
        }
        // For each angle, the window lies between the max tag's inner edge and the logo's inner
        // edge along the strip, and covers the union of both tags across it. Example at angle 0:
        // max x 10..50 and logo x 200..260 give a window x from 50 to 200. The else branch gives a
        // zero-size window, but analysisAngle only returns 0, -90, 90 or 180.
        val minXaM: Int
        val minYaM: Int
        val maxXaM: Int
        val maxYaM: Int
        //按方向取max与logo之间的检测区域
        when (angle) {
            -90 -> {
                minXaM = list.minOf { it.x }.coerceAtMost(listLogo.minOf { it.x })
                minYaM = list.maxOf { it.y }
                maxXaM = listLogo.maxOf { it.x }.coerceAtLeast(list.maxOf { it.x })
                maxYaM = listLogo.minOf { it.y }
            }
            0 -> {
                minXaM = list.maxOf { it.x }
                minYaM = list.minOf { it.y }.coerceAtMost(listLogo.minOf { it.y })
                maxXaM = listLogo.minOf { it.x }
                maxYaM = listLogo.maxOf { it.y }.coerceAtLeast(list.maxOf { it.y })
            }
            90 -> {
                minXaM = listLogo.minOf { it.x }.coerceAtMost(list.minOf { it.x })
                minYaM = listLogo.maxOf { it.y }
                maxXaM = list.maxOf { it.x }.coerceAtLeast(listLogo.maxOf { it.x })
                maxYaM = list.minOf { it.y }
            }
            180 -> {
                minXaM = listLogo.maxOf { it.x }
                minYaM = listLogo.minOf { it.y }.coerceAtMost(list.minOf { it.y })
                maxXaM = list.minOf { it.x }
                maxYaM = listLogo.maxOf { it.y }.coerceAtLeast(list.maxOf { it.y })
            }
            else -> {
                minXaM = 0
                minYaM = 0
                maxXaM = 0
                maxYaM = 0
            }
        }
        // The same clamping as for the strip crop is applied, so the window clip stays inside
        // bitmap.
        val windowMinX = minXaM.coerceAtLeast(0)
        val windowMinY = minYaM.coerceAtLeast(0)
        val windowMaxX =
            if (maxXaM > bitmap.width) {//超出区域
                bitmap.width
            } else {
                maxXaM
            }
        val windowMaxY =
            if (maxYaM > bitmap.height) {
                bitmap.height
            } else {
                maxYaM
            }
        val rect = Rect()
        rect.set(windowMinX, windowMinY, windowMaxX, windowMaxY)
        Log.e("TAG",
            "=======minX==" + windowMinX + "===" + windowMinY + "===" + windowMaxX + "===" + windowMaxY
        )
        var pictureBitmap =
            ImageUtils.clip(
                bitmap,
                windowMinX,
                windowMinY,
                windowMaxX - windowMinX,
                windowMaxY - windowMinY,
                false
            )
        if (pictureBitmap == null) {
            detectResult.success = false
            detectResult.message = null
            return detectResult
        }
        // The pivot comes from rotationBitmap's dimensions, not from pictureBitmap's own size.
        if (angle != 0) {
            val rotated = ImageUtils.rotate(
                pictureBitmap,
                angle,
                rotationBitmap.width / 2f,
                rotationBitmap.height / 2f,
                true
            )
            if (rotated == null) {
                detectResult.success = false
                detectResult.message = null
                return detectResult
            }
            pictureBitmap = rotated
        }
        // The strip crop and the window crop are stored together, after any rotation.
        detectResult.saveBitmap(rotationBitmap, pictureBitmap)
        // The window is expressed relative to the strip crop's top-left in unrotated coordinates.
        // Example: window left 250 and strip left 200 give relative left 50, and the width and
        // height carry over unchanged.
        val relativeRect = Rect()
        val left = rect.left - rectPlatformPtUSA.left
        val top = rect.top - rectPlatformPtUSA.top
        relativeRect.set(left, top, left + rect.width(), top + rect.height())
        detectResult.pictureDetectResultRect.set(relativeRect)
        detectResult.product = "pt_us"
        detectResult.success = true
        detectResult.message = null
        return detectResult
    }

    /**
     * The max tag's bounding box is compared with the logo's in a fixed order. Max wholly left of
     * the logo gives 0, wholly above gives -90, wholly right gives 180, and wholly below gives 90.
     * Overlapping boxes also fall back to 0. Because of the order, max both left of and above the
     * logo returns 0. Example: max x 10..50 against logo min x 80 returns 0.
     */
    private fun analysisAngle(
        tagMaxModel: BasePolygonResultModel,
        tagLogoModel: BasePolygonResultModel,
    ): Int {
        val maxXValue = tagMaxModel.bounds.maxOf { it.x }
        val maxYValue = tagMaxModel.bounds.maxOf { it.y }
        val minXValue = tagMaxModel.bounds.minOf { it.x }
        val minYValue = tagMaxModel.bounds.minOf { it.y }
        run {
            //图像无变化
            val minXLogoRightValue = tagLogoModel.bounds.minOf { it.x }
            if (maxXValue < minXLogoRightValue) {
                return 0
            }
        }
        //顺时针旋转270度，逆时针旋转90度
        run {
            val minYLogoBottomValue = tagLogoModel.bounds.minOf { it.y }
            if (maxYValue < minYLogoBottomValue) {
                return -90
            }
        }
        //顺时针旋转180度，逆时针旋转180度
        run {
            val maxXLogoRightValue = tagLogoModel.bounds.maxOf { it.x }
            if (minXValue > maxXLogoRightValue) {
                return 180
            }
        }
        //顺时针旋转90度，逆时针旋转270度
        run {
            val maxYLogoBottomValue = tagLogoModel.bounds.maxOf { it.y }
            if (minYValue > maxYLogoBottomValue) {
                return 90
            }
        }
        return 0
    }

}
