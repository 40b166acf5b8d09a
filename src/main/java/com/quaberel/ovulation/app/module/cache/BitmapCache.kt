package com.quaberel.ovulation.app.module.cache

import android.graphics.Bitmap

/**
 * Hands the two pictures to DetectReportActivity, which recycles and clears them when destroyed.
 */
object BitmapCache {
    var orgBitmap: Bitmap? = null
    var centerBitmap: Bitmap? = null
}
