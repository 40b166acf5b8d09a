/*
 * Mutable holder that a product detector fills with one detection's outcome; it also owns up to
 * two bitmaps and recycles them when they are replaced or removed.
 */
package com.quaberel.ovulation.app.module.detector

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect

/**
 * 最终检测的结果，包括1.检测是否成功。 2.产品名称 3.给当事人的message
 */
class ProductDetectResult {

    var success: Boolean? = null
    var product: String? = null
    var message: String? = null
    var cropPosition: CropBitmap? = null
    val pictureDetectResultRect = Rect()
    var filteredTagNameAndConfidenceList: ArrayList<Pair<String, Float>>? = null

    /** 定义一个 flower 的点 */
    var flowerPoint: Point? = null
    /** 保存的是用于剪切的bitmap */
    var clipBitmap: Bitmap? = null
    var detectAreaBitmap: Bitmap? = null

    /** 缓存两个 bitmap*/
    fun saveBitmap(clipBitmap: Bitmap, detectAreaBitmap: Bitmap) {
        // Old bitmaps are recycled first; the new ones then belong to this result, and a later
        // save or removeAllBitmap recycles them.
        removeAllBitmap()
        this.clipBitmap = clipBitmap
        this.detectAreaBitmap = detectAreaBitmap
    }

    fun removeAllBitmap() {
        clipBitmap?.run {
            if (!isRecycled) {
                recycle()
            }
        }.run {
            // This run is called on the result of the safe call, so it executes whether or not a
            // bitmap was held, and the field is cleared in both cases.
            clipBitmap = null
        }

        detectAreaBitmap?.run {
            if (!isRecycled) {
                recycle()
            }
        }.run {
            detectAreaBitmap = null
        }
    }

}
