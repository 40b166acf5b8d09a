/*
 * Checks a pen-type test strip's detection results and, when they pass, crops the strip and its
 * window out of the bitmap. dealWithProduct filters the detector's tagged polygons by name and
 * per-tag confidence. It rejects a cap-off, duplicated, misplaced, tilted or incomplete strip,
 * then calls analysisAngle on the pen_pt and window boxes to estimate a rotation. That angle
 * decides how far the crop reaches around the pen_pt box, how both crops are rotated and which
 * window corner the flower offset is measured from. Results come back in the returned
 * ProductDetectResult; every exit that sets a message also invokes messageCallback, while several
 * failure exits return success false silently.
 */
package com.quaberel.ovulation.app.module.detector.impl

import android.content.Context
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

import java.util.ArrayList
import java.util.Collections

import kotlin.Pair
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The constructor arguments are copied into private fields in init and only read by
 * dealWithProduct, so each call on the same instance works from the same inputs.
 */
class PenPtProductDetector constructor(
    originalResult: List<BasePolygonResultModel>,
    bitmap: Bitmap,
    confidenceThreshold: Float,
    isScanMode: Boolean,
    paperRect: RectF?
) : IProductDetector {
    /**
     * paperRect may be null only when isScanMode is false, because every scan-mode path
     * dereferences it with !! and would throw NullPointerException.
     */
    private val originalResult: List<BasePolygonResultModel>
    private val bitmap: Bitmap
    private val confidenceThreshold: Float
    private val isScanMode: Boolean
    private val paperRect: RectF?

    init {
        this.originalResult = originalResult
        this.bitmap = bitmap
        this.confidenceThreshold = confidenceThreshold
        this.isScanMode = isScanMode
        this.paperRect = paperRect
    }

    /**
     * Returns a result whose success is true, false or null. The callback receives success,
     * message and, on some exits, the filtered tag list, and it may fire twice in one call in scan
     * mode.
     */
    override fun dealWithProduct(messageCallback: (Boolean?, String?, ArrayList<Pair<String, Float>>?) -> Unit): ProductDetectResult {
        val context: Context = ContextHolder.context
        // Any stored language other than exactly "zh" selects the English text of the inline
        // messages; resource strings follow the Android locale instead.
        val language: String? = SPUtils.getSharedStringData(context, "language", "zh")

        val detectModelResult = ProductDetectResult()
        // Filled before any check so that every exit, including early failures, carries the
        // filtered tag list.
        detectModelResult.filteredTagNameAndConfidenceList = IProductDetector.getFilteredTagNameAndConfidence(originalResult)

        val tagNoCapModels: MutableList<BasePolygonResultModel> = ArrayList()
        // Each tag is kept only if its name matches and its confidence reaches the per-tag minimum
        // from getTagConfidenceThreshold, which receives the scan flag and the constructor
        // threshold.
        for (model: BasePolygonResultModel in originalResult) {
            if ("pen_no_lid".equals(model.name)
                && (model.confidence >= getTagConfidenceThreshold("pen_no_lid", isScanMode, confidenceThreshold))
            ) {
                tagNoCapModels.add(model)
            }
        }
        // An open cap is checked before anything else. In scan mode success is left null rather
        // than false, and the tag list is passed to the callback only outside scan mode.
        if (!tagNoCapModels.isEmpty()) {
            detectModelResult.success = if (isScanMode) null else false
            detectModelResult.message = context.getString(R.string.pen_pt_close_pen_cap)
            messageCallback.invoke(
                detectModelResult.success,
                detectModelResult.message,
                if (!isScanMode) detectModelResult.filteredTagNameAndConfidenceList else null
            )
            return detectModelResult
        }

        val tagPtLidModels: MutableList<BasePolygonResultModel> = ArrayList()
        for (model: BasePolygonResultModel in originalResult) {
            if ("pen_pt_lid".equals(model.name)
                && (model.confidence >= getTagConfidenceThreshold("pen_pt_lid", isScanMode, confidenceThreshold))
            ) {
                tagPtLidModels.add(model)
            }
        }
        // Exactly one pen_pt_lid is required. Zero or several end detection here with success
        // false, no message and no callback.
        if (tagPtLidModels.size != 1) {
            detectModelResult.success = false
            detectModelResult.message = null
            return detectModelResult
        }

        val tagZyLidModels: MutableList<BasePolygonResultModel> = ArrayList()
        for (model: BasePolygonResultModel in originalResult) {
            if ("pen_zy_lid".equals(model.name)
                && (model.confidence >= getTagConfidenceThreshold("pen_zy_lid", isScanMode, confidenceThreshold))
            ) {
                tagZyLidModels.add(model)
            }
        }

        val tagBdlModels: MutableList<BasePolygonResultModel> = ArrayList()
        for (model: BasePolygonResultModel in originalResult) {
            if ("pen_pt".equals(model.name)
                && (model.confidence >= getTagConfidenceThreshold("pen_pt", isScanMode, confidenceThreshold))
            ) {
                tagBdlModels.add(model)
            }
        }

        val tagWindowModels: MutableList<BasePolygonResultModel> = ArrayList()
        for (model: BasePolygonResultModel in originalResult) {
            if ("pen_bdl_window".equals(model.name)
                && (model.confidence >= getTagConfidenceThreshold("pen_bdl_window", isScanMode, confidenceThreshold))
            ) {
                tagWindowModels.add(model)
            }
        }

        val tagFlowerModels: MutableList<BasePolygonResultModel> = ArrayList()
        for (model: BasePolygonResultModel in originalResult) {
            if ("pen_flower".equals(model.name)
                && (model.confidence >= getTagConfidenceThreshold("pen_flower", isScanMode, confidenceThreshold))
            ) {
                tagFlowerModels.add(model)
            }
        }

        // Each of these three tags may appear at most once, so after this check every list holds
        // zero or one model.
        if (tagBdlModels.size > 1 || tagWindowModels.size > 1 || tagFlowerModels.size > 1) {
            detectModelResult.success = false
            detectModelResult.message = if ("zh" == language) "每次仅支持识别一根试纸。" else "Only one test strip can be recognized at a time"
            messageCallback.invoke(detectModelResult.success, detectModelResult.message, detectModelResult.filteredTagNameAndConfidenceList)
            return detectModelResult
        }

        // 扫一扫模式下需要判断试纸摆放的位置是否正确（在中间）
        if (isScanMode) {
            // A null paperRect throws here, because these lines run only in scan mode.
            val paperLeft: Float = paperRect!!.left
            val paperTop: Float = paperRect!!.top
            val paperWidth: Float = paperRect!!.width()
            val paperHeight: Float = paperRect!!.height()

            // 获取各个标签的位置点
            val contentPointList: MutableList<Point> = ArrayList()
            // The bounding box covers every model in originalResult, whatever its name or
            // confidence. The list cannot be empty here because a pen_pt_lid passed the filter.
            for (model: BasePolygonResultModel in originalResult) {
                contentPointList.addAll(model.getBounds())
            }
            val minPointX: Int = Collections.min<Point>(contentPointList) { p1, p2 -> p1.x.compareTo(p2.x) }!!.x
            val minPointY: Int = Collections.min<Point>(contentPointList) { p1, p2 -> p1.y.compareTo(p2.y) }!!.y
            val maxPointX: Int = Collections.max<Point>(contentPointList) { p1, p2 -> p1.x.compareTo(p2.x) }!!.x
            val maxPointY: Int = Collections.max<Point>(contentPointList) { p1, p2 -> p1.y.compareTo(p2.y) }!!.y

            // The whole box must lie inside paperRect. For example, a point at x 95 with paper
            // left 100 fails, and so does a bottom of 610 against paper top 100 and height 500.
            if (minPointX < paperLeft || minPointY < paperTop || maxPointX > paperLeft + paperWidth || maxPointY > paperTop + paperHeight) {
                detectModelResult.success = false
                detectModelResult.message =
                    if ("zh" == language) "请将中心点对准试纸中央区域。" else "Please align the center point to the center area of the test strip"
                messageCallback.invoke(detectModelResult.success, detectModelResult.message, null)
                return detectModelResult
            }

            // 检测BDL WINDOW 花 这三个标签的总数是否小于三个，如果是的话说明试纸不完整
            if (tagBdlModels.size + tagFlowerModels.size + tagWindowModels.size < 3) {
                // Because each list was capped at one above, a sum below 3 means at least one of
                // pen_pt, flower or window is missing.
                detectModelResult.success = false
                detectModelResult.message =
                    if ("zh" == language) "请确保试纸完整，并尽量避免杂乱背景或反光。" else "Make sure the test strip is intact and avoid cluttered backgrounds or reflections"
                messageCallback.invoke(detectModelResult.success, detectModelResult.message, null)
                return detectModelResult
            }

            // 判断有没有倾斜角度 如果有倾斜需要提示
            val bdlModel: BasePolygonResultModel? = tagBdlModels.get(0)
            val windowModel: BasePolygonResultModel? = tagWindowModels.get(0)
            val bdlRect: Rect? = bdlModel?.getRect()
            val windowRect: Rect? = windowModel?.getRect()
            // All three tags are present at this point, so get(0) succeeds; the null case arises
            // only if getRect returns null.
            if (null == windowRect || null == bdlRect) {
                detectModelResult.success = false
                detectModelResult.message = null
                return detectModelResult
            }

            // The slope divides the centre offsets as floats. For a window centre at (300, 110)
            // and a pen_pt centre at (200, 100) it is 10 / 100 = 0.1. Equal centre x values give
            // Infinity, which always counts as tilted, unless both offsets are zero, which gives
            // NaN and passes.
            if (abs((windowRect.centerY() - bdlRect.centerY()).toFloat()) / abs(
                    windowRect.centerX() - bdlRect.centerX()
                ) > RADIAN_PEN_BDL_SLOPE
            ) {
                detectModelResult.success = false
                detectModelResult.message = context.getString(R.string.paper_not_horizontal)
                messageCallback.invoke(detectModelResult.success, detectModelResult.message, null)
                return detectModelResult
            }
        }

        // When a pen_zy_lid is present, detection stops here with success null and no message or
        // callback, before the scan-mode prompt below.
        if (tagZyLidModels.isNotEmpty()) {
            detectModelResult.success = null
            detectModelResult.message = null
            return detectModelResult
        }

        // This callback does not end the method. A later scan-mode failure sends a second callback
        // with its own message, while a success sends none.
        if (isScanMode) {
            detectModelResult.success = null
            detectModelResult.message = context.getString(R.string.detect_target_pen_pt_test_paper)
            messageCallback.invoke(detectModelResult.success, detectModelResult.message, null)
        }

        // Without a pen_pt or a window the angle stays 0, and the missing-tag check below fails.
        var angle: Int = if (tagBdlModels.isEmpty() || tagWindowModels.isEmpty()) 0 else analysisAngle(tagBdlModels.get(0), tagWindowModels.get(0))
        // In scan mode the lid list is checked again against paperRect; a false result reuses the
        // alignment message.
        if (isScanMode && !isAllTagsInRange(paperRect!!, tagPtLidModels)) {
            detectModelResult.success = false
            detectModelResult.message = if ("zh" == language) "请将中心点对准试纸中央区域。" else "Please align the center point to the center area of the test strip"
            messageCallback.invoke(detectModelResult.success, detectModelResult.message, null)
            return detectModelResult
        }

        // 产品检测过程
        if (tagPtLidModels.isEmpty() || tagBdlModels.isEmpty() || tagFlowerModels.isEmpty() || tagWindowModels.isEmpty()) {
            // Outside scan mode, this is where a missing pen_pt, flower or window ends detection.
            // In scan mode the three-tag check has already ruled that out.
            detectModelResult.success = false
            detectModelResult.message = null
            return detectModelResult
        }

        if (tagPtLidModels.size > 1) {
            detectModelResult.success = false
            detectModelResult.message = if ("zh" == language) "每次仅支持识别一根试纸。" else "Only one test strip can be recognized at a time"
            messageCallback.invoke(detectModelResult.success, detectModelResult.message, detectModelResult.filteredTagNameAndConfidenceList)
            return detectModelResult
        }

        val model: BasePolygonResultModel? = tagPtLidModels.get(0)
        val ptLidRect: Rect? = model?.getRect()
        if (null == ptLidRect) {
            detectModelResult.success = false
            detectModelResult.message = null
            return detectModelResult
        }

        // The search area grows the lid box by its shorter side in every direction, clamped to the
        // bitmap. A lid at (100, 50, 160, 90) is 60 by 40, so targetLen is 40 and the area is (60,
        // 10, 200, 130).
        val targetLen: Int = min(ptLidRect.width(), ptLidRect.height())
        val targetRect = RectF(
            max(0, ptLidRect.left - targetLen).toFloat(),
            max(0, ptLidRect.top - targetLen).toFloat(),
            min(ptLidRect.right + targetLen, bitmap.getWidth()).toFloat(),
            min(ptLidRect.bottom + targetLen, bitmap.getHeight()).toFloat()
        )
        // If any pen_pt, window or flower falls outside the area around the lid, the tags are
        // treated as belonging to more than one strip.
        val isAllTagsInRange: Boolean =
            isAllTagsInRange(targetRect, tagBdlModels, tagWindowModels, tagFlowerModels)

        if (!isAllTagsInRange) {
            detectModelResult.success = false
            detectModelResult.message = if ("zh" == language) "每次仅支持识别一根试纸。" else "Only one test strip can be recognized at a time"
            messageCallback.invoke(detectModelResult.success, detectModelResult.message, detectModelResult.filteredTagNameAndConfidenceList)
            return detectModelResult
        }

        // The pen_pt tag must supply at least one boundary point, or detection fails silently.
        val pointList: MutableList<Point?> = ArrayList()
        for (tagModel: BasePolygonResultModel in tagBdlModels) {
            pointList.addAll(tagModel.getBounds())
        }
        if (pointList.isEmpty()) {
            detectModelResult.success = false
            detectModelResult.message = null
            return detectModelResult
        }

        val oneBdlTagRect: Rect? = tagBdlModels.get(0).getRect()
        val oneWindowTagRect: Rect? = tagWindowModels.get(0).getRect()
        if (null == oneBdlTagRect || null == oneWindowTagRect) {
            detectModelResult.success = false
            detectModelResult.message = null
            return detectModelResult
        }

        // The crop starts as the pen_pt box and is extended along the strip's long axis according
        // to the angle.
        var cropX: Int = oneBdlTagRect.left
        var cropY: Int = oneBdlTagRect.top
        var cropRight: Int = oneBdlTagRect.right
        var cropBottom: Int = oneBdlTagRect.bottom

        // The extension is one full box width on one side and half a width on the other. For angle
        // 0, a box with left 200 and right 300 (width 100) becomes left 100 and right 350. For 90
        // the top moves up by half a width and the bottom moves down by a full width.
        when (angle) {
            90 -> {
                cropY = cropY - oneBdlTagRect.width() / 2
                cropBottom = cropBottom + oneBdlTagRect.width()
            }

            -90 -> {
                cropY = cropY - oneBdlTagRect.width()
                cropBottom = cropBottom + oneBdlTagRect.width() / 2
            }

            180 -> {
                cropX = cropX - oneBdlTagRect.width() / 2
                cropRight = cropRight + oneBdlTagRect.width()
            }

            0 -> {
                cropX = cropX - oneBdlTagRect.width()
                cropRight = cropRight + oneBdlTagRect.width() / 2
            }

            else -> {}
        }

        // Only the edges that can leave the image are clamped: left and top at 0, right and bottom
        // at the bitmap size.
        cropX = if (cropX < 0) 0 else cropX
        cropY = if (cropY < 0) 0 else cropY
        cropRight = if (cropRight > bitmap.getWidth()) bitmap.getWidth() else cropRight
        cropBottom = if (cropBottom > bitmap.getHeight()) bitmap.getHeight() else cropBottom

        // The size comes from the clamped edges, so it can be smaller than the extension in the
        // switch above.
        val cropW: Int = cropRight - cropX
        val cropH: Int = cropBottom - cropY

        // A copy is shifted into crop coordinates so that oneWindowTagRect stays in full-image
        // pixels for the second clip and for the offsets below. With a window left of 250, width
        // 40 and cropX 100, it becomes left 150 and right 190.
        val windowRect: Rect = Rect(oneWindowTagRect)
        val rectW: Int = windowRect.width()
        val rectH: Int = windowRect.height()
        windowRect.left = windowRect.left - cropX
        windowRect.right = windowRect.left + rectW

        windowRect.top = windowRect.top - cropY
        windowRect.bottom = windowRect.top + rectH


        Log.e("Detector==","===22=="+cropX+"==="+cropY+"=="+cropW+"=="+cropH)

        // Both this crop and the window crop below are rotated by angle about their own centres,
        // and only when angle is non-zero. A null from clip or rotate fails silently.
        var cropBitmap: Bitmap? = ImageUtils.clip(bitmap, cropX, cropY, cropW, cropH, false)
        if (null == cropBitmap) {
            detectModelResult.success = false
            detectModelResult.message = null
            return detectModelResult
        }
        if (angle != 0) {
            cropBitmap = ImageUtils.rotate(
                cropBitmap,
                angle,
                cropBitmap.getWidth() / 2.0f,
                cropBitmap.getHeight() / 2.0f,
                true
            )
        }
        if (null == cropBitmap) {
            detectModelResult.success = false
            detectModelResult.message = null
            return detectModelResult
        }

        // flowerBitmap is clipped from the window tag's rectangle in the full image, not from the
        // flower tag's rectangle.
        var flowerBitmap: Bitmap? = ImageUtils.clip(
            bitmap,
            oneWindowTagRect.left,
            oneWindowTagRect.top,
            oneWindowTagRect.width(),
            oneWindowTagRect.height(),
            false
        )
        if (null == flowerBitmap) {
            detectModelResult.success = false
            detectModelResult.message = null
            return detectModelResult
        }
        if (angle != 0) {
            flowerBitmap = ImageUtils.rotate(
                flowerBitmap,
                angle,
                flowerBitmap.getWidth() / 2.0f,
                flowerBitmap.getHeight() / 2.0f,
                true
            )
        }
        if (null == flowerBitmap) {
            detectModelResult.success = false
            detectModelResult.message = null
            return detectModelResult
        }

        // The recorded crop position is in full-image pixels and describes the area before
        // rotation.
        val position: CropBitmap = CropBitmap()
        position.x = cropX
        position.y = cropY
        position.w = cropW
        position.h = cropH
        detectModelResult.cropPosition = (position)
        detectModelResult.saveBitmap(cropBitmap, flowerBitmap)
        // The stored window rectangle is in crop coordinates but is not rotated with cropBitmap.
        detectModelResult.pictureDetectResultRect.set(windowRect)
        detectModelResult.product = "pen_pt"

        // If this fails, the returned result still holds the crop position, bitmaps, window
        // rectangle and product set above, with success false.
        val flowerTagRect: Rect? = tagFlowerModels.get(0).getRect()
        if (null == flowerTagRect) {
            detectModelResult.success = false
            detectModelResult.message = null
            return detectModelResult
        }

        var offsetX: Int
        var offsetY: Int
        // Offsets are the flower centre's distance from the window corner that the turn brings to
        // the top-left, in full-image pixels. For ±90 the axes swap, so offsetX is a vertical
        // distance. For 0, a flower centre at (150, 210) with the window's left at 120 and top at
        // 200 gives (30, 10).
        when (angle) {
            90 -> {
                offsetX = abs(flowerTagRect.centerY() - oneWindowTagRect.bottom)
                offsetY = abs(flowerTagRect.centerX() - oneWindowTagRect.left)
            }

            -90 -> {
                offsetX = abs(flowerTagRect.centerY() - oneWindowTagRect.top)
                offsetY = abs(flowerTagRect.centerX() - oneWindowTagRect.right)
            }

            180 -> {
                offsetY = abs(flowerTagRect.centerY() - oneWindowTagRect.bottom)
                offsetX = abs(flowerTagRect.centerX() - oneWindowTagRect.right)
            }

            0 -> {
                offsetY = abs(flowerTagRect.centerY() - oneWindowTagRect.top)
                offsetX = abs(flowerTagRect.centerX() - oneWindowTagRect.left)
            }

            else -> {
                offsetY = 0
                offsetX = 0
            }
        }
        // The success exit does not invoke messageCallback; callers read flowerPoint and the crops
        // from the returned result.
        detectModelResult.flowerPoint = Point(offsetX, offsetY)
        detectModelResult.success = true
        detectModelResult.message = null
        return detectModelResult
    }

    /**
     * 通过bdl和window来分析角度
     */
    private fun analysisAngle(
        tagBdlModel: BasePolygonResultModel?,
        tagWindowModel: BasePolygonResultModel?
    ): Int {
        // ================== 通过四个点计算角度 ==================
        // BDL
        // 获取数据
        // BDL的位置点信息
        val bdlPointList: List<Point> = tagBdlModel!!.getBounds()
        // Both inputs must be non-null and have at least one boundary point. Otherwise !! throws
        // NullPointerException or Collections.max throws NoSuchElementException.
        val bdlMaxX: Int = Collections.max<Point>(bdlPointList) { p1, p2 -> p1.x.compareTo(p2.x) }!!.x
        val bdlMaxY: Int = Collections.max<Point>(bdlPointList) { p1, p2 -> p1.y.compareTo(p2.y) }!!.y
        val bdlMinX: Int = Collections.min<Point>(bdlPointList) { p1, p2 -> p1.x.compareTo(p2.x) }!!.x
        val bdlMinY: Int = Collections.min<Point>(bdlPointList) { p1, p2 -> p1.y.compareTo(p2.y) }!!.y

        // Window
        // Window的位置点信息
        val windowPointList: List<Point> = tagWindowModel!!.getBounds()
        val windowMaxX: Int = Collections.max<Point>(windowPointList) { p1, p2 -> p1.x.compareTo(p2.x) }!!.x
        val windowMaxY: Int = Collections.max<Point>(windowPointList) { p1, p2 -> p1.y.compareTo(p2.y) }!!.y
        val windowMinX: Int = Collections.min<Point>(windowPointList) { p1, p2 -> p1.x.compareTo(p2.x) }!!.x
        val windowMinY: Int = Collections.min<Point>(windowPointList) { p1, p2 -> p1.y.compareTo(p2.y) }!!.y

        // Each tolerance is two fifths of the pen_pt box's size on that axis; a pen_pt box 100
        // wide gives toleranceX 40.
        val toleranceX: Float = (bdlMaxX - bdlMinX) * 2f / 5f
        val toleranceY: Float = (bdlMaxY - bdlMinY) * 2f / 5f

        // 三种角度情况：0 180 90或270度三种情况
        return if (kotlin.math.abs(windowMaxX - bdlMaxX) < toleranceX) {
            // The checks run in order, and the first edge that differs by at least its tolerance
            // decides: right x gives 0, left x gives 180, bottom y gives -90, top y gives 90, and
            // all four within tolerance give 0. For a pen_pt spanning x 100 to 200 and a window
            // spanning x 150 to 190, the right edges differ by 10 and the left edges by 50, so the
            // result is 180.
            if (kotlin.math.abs(windowMinX - bdlMinX) < toleranceX) {
                if (kotlin.math.abs(windowMaxY - bdlMaxY) < toleranceY) {
                    if (kotlin.math.abs(windowMinY - bdlMinY) < toleranceY) { // -90~90
                        0
                    } else { // 90
                        90
                    }
                } else { // -90
                    -90
                }
            } else { // - 180
                180
            }
        } else { // - 0度
            // A window whose right edge is far from the pen_pt's right edge is treated as 0
            // regardless of the other edges.
            0
        }
    }
}
