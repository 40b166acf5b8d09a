/*
 * Decides whether one bitmap's polygon detections form a complete "zy_auto" strip and, if they do,
 * crops and orients it. dealWithProduct filters the detections by tag name and confidence. It then
 * runs scan-mode or single-image layout checks, crops the strip box and the region between the
 * "pt_auto_max" and "zy_auto_logo" tags, and rotates both by the angle that analysisAngle derives
 * from those two tags. Every outcome goes into a ProductDetectResult. Failures that carry a
 * message are also sent to messageCallback, while failures with a null message return without a
 * callback.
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
import kotlin.math.max
import kotlin.math.min

/**
 * confidenceThreshold and isScanMode are passed together to getTagConfidenceThreshold for each tag
 * name. paperRect is read only in scan mode, where it must be non-null.
 */
class ZyAutoProductDetector(private val originalResult: List<BasePolygonResultModel>
    , private val bitmap: Bitmap, private val confidenceThreshold: Float, private val isScanMode: Boolean,private val paperRect: RectF?) : IProductDetector {
    /**
     * Returns at the first failed check. success is true only after both bitmaps are saved, and it
     * is null only for the interim scan-mode notice. So in scan mode the callback can fire twice:
     * first with null success, then again if the strip range check fails.
     */
    override fun dealWithProduct(messageCallback:(success:Boolean?,message:String?,filterConfidenceResult:ArrayList<Pair<String,Float>>?) -> Unit): ProductDetectResult {
        val context = ContextHolder.context
        // The preference defaults to "zh". Only an exact "zh" selects the escaped messages below;
        // any other value gets the English text.
        val languageId = SPUtils.getSharedStringData(context,"language","zh")
        val result = ProductDetectResult()
        // Computed before any check so that every returned result carries it, though only the
        // single-image failures also hand it to the callback.
        result.filteredTagNameAndConfidenceList = IProductDetector.getFilteredTagNameAndConfidence(originalResult)
        // Each tag keeps only the detections that reach its own threshold. A list may be empty or
        // hold several entries.
        val tagLogoList = originalResult.filter { it.name== "zy_auto_logo" && it.confidence >= getTagConfidenceThreshold("zy_auto_logo",isScanMode, confidenceThreshold) }
        val tagMaxList = originalResult.filter { it.name== "pt_auto_max" && it.confidence >= getTagConfidenceThreshold("pt_auto_max",isScanMode, confidenceThreshold) }
        val tagDetectList = originalResult.filter { it.name== "zy_auto" && it.confidence >= getTagConfidenceThreshold("zy_auto",isScanMode, confidenceThreshold) }
        if (isScanMode) {
            // The !! throws if paperRect is null, so scan mode requires a paper rectangle.
            val paperRect = this.paperRect!!
            val paperLeft = paperRect.left
            val paperTop = paperRect.top
            val paperWidth = paperRect.width()
            val paperHeight = paperRect.height()
            // every detected tag must lie inside the paper area
            val allPointList = ArrayList<Point>()
            // Collects the points of every detection, including ones below threshold, so even a
            // weak detection outside the paper rejects the frame. The minBy calls below throw if
            // no detection has any point.
            originalResult.forEach {
                allPointList.addAll(it.bounds)
            }
            val allLeft = allPointList.minBy { it.x }.x
            val allTop = allPointList.minBy { it.y }.y
            val allRight = allPointList.maxBy { it.x }.x
            val allBottom = allPointList.maxBy { it.y }.y
            // The paper's right and bottom edges are taken as left + width and top + height.
            if(allLeft < paperLeft || allTop < paperTop || allRight > paperLeft + paperWidth || allBottom > paperTop + paperHeight){
                result.success = false
                result.message = if("zh" == languageId)
                    "\u8bf7\u5c06\u4e2d\u5fc3\u70b9\u5bf9\u51c6\u8bd5\u7eb8\u4e2d\u592e\u533a\u57df\u3002"
                else
                    "Please align the center point to the center area of the test strip"
                messageCallback.invoke(result.success,result.message,null)
                return result
            }
            // Exactly one of the max and logo tags present means the strip is only partly in view.
            // When both are missing, the code falls through to the silent failure at the end.
            if((tagMaxList.isEmpty() && tagLogoList.isNotEmpty()) || (tagMaxList.isNotEmpty() && tagLogoList.isEmpty())){
                result.success = false
                result.message =  if("zh" == languageId)
                    "\u8bf7\u786e\u4fdd\u8bd5\u7eb8\u5b8c\u6574\uff0c\u5e76\u5c3d\u91cf\u907f\u514d\u6742\u4e71\u80cc\u666f\u6216\u53cd\u5149\u3002"
                else
                    "Make sure the test strip is intact and avoid cluttered backgrounds or reflections"
                messageCallback.invoke(result.success,result.message,null)
                return result
            }
        }
        // All three tags are required. Without them, the result is the final failure with a null
        // message and no callback.
        if (tagMaxList.isNotEmpty() &&tagDetectList.isNotEmpty() && tagLogoList.isNotEmpty()) {
            if (isScanMode) {
                // A null success marks a progress notice rather than a verdict, and processing
                // continues after the callback.
                result.success = null
                result.message = context.getString(R.string.detect_target_pt_auto_test_paper)
                messageCallback.invoke(result.success,result.message,null)
            }
            // Only the first max and logo detections decide the angle, even if more passed the
            // threshold.
            val rotate = analysisAngle(tagMaxList[0],tagLogoList[0])
            if(isScanMode){
                if(!isAllTagsInRange(paperRect!!,tagDetectList)){
                    result.success = false
                    result.message = if("zh" == languageId)
                        "\u8bf7\u5c06\u4e2d\u5fc3\u70b9\u5bf9\u51c6\u8bd5\u7eb8\u4e2d\u592e\u533a\u57df\u3002"
                    else
                        "Please align the center point to the center area of the test strip"
                    messageCallback.invoke(result.success,result.message,null)
                    return result
                }
            }else{
                // In single-image mode, more than one strip detection is rejected outright.
                if(tagDetectList.size>1){
                    result.success = false
                    result.message = if("zh" == languageId)
                        "\u6bcf\u6b21\u4ec5\u652f\u6301\u8bc6\u522b\u4e00\u6839\u8bd5\u7eb8\u3002"
                    else
                        "Only one test strip can be recognized at a time"
                    messageCallback.invoke(result.success,result.message,result.filteredTagNameAndConfidenceList)
                    return result
                }
                val tagDetectRect = tagDetectList[0].rect ?: run {
                    result.success = false
                    result.message = null
                    return result
                }
                // Grows the strip box by its shorter side on every edge, clamped to the bitmap.
                // For example, box (200,400)-(300,430) gives r = 30 and range (170,370)-(330,460).
                // Tags found outside that range are treated as belonging to another strip.
                val r = min(tagDetectRect.width(),tagDetectRect.height())
                if(!isAllTagsInRange(
                        RectF(
                            max(0, tagDetectRect.left-r).toFloat(),
                            max(0, tagDetectRect.top-r).toFloat(),
                            min(tagDetectRect.right+r,bitmap.width).toFloat(),
                            min(tagDetectRect.bottom+r,bitmap.height).toFloat()
                        ),
                        tagMaxList,tagLogoList,tagDetectList)){
                    result.success = false
                    result.message =  if("zh" == languageId)
                        "\u6bcf\u6b21\u4ec5\u652f\u6301\u8bc6\u522b\u4e00\u6839\u8bd5\u7eb8\u3002"
                    else
                        "Only one test strip can be recognized at a time"
                    messageCallback.invoke(result.success,result.message,result.filteredTagNameAndConfidenceList)
                    return result
                }
            }
            // The strip crop is the bounding box of all strip polygons. A polygon without points
            // leaves the list empty, which fails silently.
            val pointList = ArrayList<Point>()
            tagDetectList.forEach {
                pointList.addAll(it.bounds)
            }
            if(pointList.isEmpty()) {
                result.success = false
                result.message = null
                return result
            }
            var left = pointList.minBy { it.x }.x
            var top = pointList.minBy { it.y }.y
            var right = pointList.maxBy { it.x }.x
            var bottom = pointList.maxBy { it.y }.y
            // Clamping keeps the clip inside the bitmap; the box keeps its unclamped edge wherever
            // it was within bounds.
            if(left <0){
                left = 0
            }
            if(top <0){
                top = 0
            }
            if(right>bitmap.width){
                right = bitmap.width
            }
            if(bottom>bitmap.height){
                bottom = bitmap.height
            }
            var width = right-left
            var height = bottom-top
            val oldRect = Rect()
            // oldRect keeps the strip box so that the inner crop can later be expressed relative
            // to it.
            oldRect.set(left,top,right,bottom)
            val cropPosition = CropBitmap()
            cropPosition.x = left
            cropPosition.y = top
            cropPosition.w = right - left
            cropPosition.h = bottom - top
            result.cropPosition = cropPosition
            // A null from ImageUtils.clip ends the call as a silent failure, as does a null from
            // the rotation below.
            val clipBitmap = ImageUtils.clip(bitmap, left, top, width, height,false)?:run {
                result.success = false
                result.message = null
                return result
            }
            val newBitmap = (if(rotate!=0) ImageUtils.rotate(clipBitmap, rotate, (clipBitmap.width/2.0F), (clipBitmap.height/2.0F),true) else clipBitmap)?:run {
                result.success = false
                result.message = null
                return result
            }
            val maxPointList = ArrayList<Point>()
            val logoPointList = ArrayList<Point>()
            tagMaxList.forEach {
                maxPointList.addAll(it.bounds)
            }
            tagLogoList.forEach {
                logoPointList.addAll(it.bounds)
            }
            left = 0
            top = 0
            right = 0
            bottom = 0
            // area between the max tag and the logo, depending on the strip orientation
            when(rotate){
                0 ->{
                    left = maxPointList.maxBy { it.x }.x
                    top = minOf(maxPointList.minBy { it.y }.y,logoPointList.minBy { it.y }.y)
                    right = logoPointList.minBy { it.x }.x
                    bottom = maxOf(logoPointList.maxBy { it.y }.y,maxPointList.maxBy { it.y }.y)
                }
                90 -> {
                    left = minOf(logoPointList.minBy { it.x }.x, maxPointList.minBy { it.x }.x)
                    top = logoPointList.maxBy { it.y }.y
                    right = maxOf(maxPointList.maxBy { it.x }.x,logoPointList.maxBy { it.x }.x)
                    bottom = maxPointList.minBy { it.y }.y
                }
                180 -> {
                    left = logoPointList.maxBy { it.x }.x
                    top = minOf(logoPointList.minBy { it.y }.y,maxPointList.minBy { it.y }.y)
                    right = maxPointList.minBy { it.x }.x
                    bottom = maxOf(logoPointList.maxBy { it.y }.y,maxPointList.maxBy { it.y }.y)
                }
                -90 -> {
                    left = minOf(maxPointList.minBy { it.x }.x, logoPointList.minBy { it.x }.x)
                    top = maxPointList.maxBy { it.y }.y
                    right = maxOf(logoPointList.maxBy { it.x }.x,maxPointList.maxBy { it.x }.x)
                    bottom = logoPointList.minBy { it.y }.y
                }
            }
            // The same bitmap clamping as for the strip box, applied to the region between the
            // tags.
            if(left <0){
                left = 0
            }
            if(top <0){
                top = 0
            }
            if(right>bitmap.width){
                right = bitmap.width
            }
            if(bottom>bitmap.height){
                bottom = bitmap.height
            }
            width = right-left
            height = bottom-top
            val cropRect = Rect()
            cropRect.set(left,top,right,bottom)
            val clipCropBitmap = ImageUtils.clip(bitmap, left, top, width, height,false)?:run {
                result.success = false
                result.message = null
                return result
            }
            val cropBitmap = (if(rotate!=0) ImageUtils.rotate(clipCropBitmap, rotate,(newBitmap.width/2.0F), (newBitmap.height/2.0F),true) else clipCropBitmap)?:run {
                result.success = false
                result.message = null
                return result
            }
            // Both the strip image and the region image are handed to the result before it is
            // marked successful.
            result.saveBitmap(newBitmap,cropBitmap)
            val newCropRect = Rect()
            // Translates cropRect into coordinates relative to oldRect's top-left corner. For
            // example, oldRect at (100,50) and cropRect (150,60)-(250,90) give (50,10)-(150,40).
            newCropRect.set(cropRect.left-oldRect.left,cropRect.top-oldRect.top,cropRect.width()+cropRect.left-oldRect.left,cropRect.height()+cropRect.top-oldRect.top)
            result.pictureDetectResultRect.set(newCropRect)
            result.product = "zy_auto"
            result.success = true
            result.message = null
            return result
        }
        result.success = false
        result.message = null
        return result
    }

    /**
     * Derives the orientation from where the max box sits relative to the logo box. The tests run
     * in order (left, above, right, below), and the first match wins. Boxes that overlap on both
     * axes fall through to 0. For example, max x 10..50 with logo x 60..100 returns 0, and max y
     * 0..20 with logo y 30..60 (x overlapping) returns -90.
     */
    private fun analysisAngle(tagMaxModel:BasePolygonResultModel,tagLogoModel:BasePolygonResultModel):Int{
        val maxRight = tagMaxModel.bounds.maxBy { it.x }.x
        val maxBottom = tagMaxModel.bounds.maxBy { it.y }.y
        val maxLeft = tagMaxModel.bounds.minBy { it.x }.x
        val maxTop = tagMaxModel.bounds.minBy { it.y }.y

        val logoLeft = tagLogoModel.bounds.minBy { it.x }.x
        val logoTop = tagLogoModel.bounds.minBy { it.y }.y
        val logoRight = tagLogoModel.bounds.maxBy { it.x }.x
        val logoBottom = tagLogoModel.bounds.maxBy { it.y }.y
        //左边
        if(maxRight<logoLeft){
            return 0
        }
        //顶部
        if(maxBottom<logoTop){
            return -90
        }
        //右边
        if(maxLeft>logoRight){
            return 180
        }
        //底部
        if(maxTop>logoBottom){
            return 90
        }
        return 0
    }
}
