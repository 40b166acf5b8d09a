package com.quaberel.ovulation.app.module.utils

import android.graphics.Rect

object CameraUtils {
    /**
     * Turns a focus area centred at ([centerX], [centerY]) of size [width] x [height] (times
     * [coefficient]), in preview pixels of a [previewWidth] x [previewHeight] preview, into the
     * camera's area coordinates (-1000..1000 on both axes), kept inside that range.
     */
    fun calculateFocusMeteringArea(
        coefficient: Float,
        centerX: Float, centerY: Float,
        width: Int, height: Int,
        previewWidth: Int, previewHeight: Int
    ): Rect {
        val halfWidth = (width * coefficient / previewWidth * 1000).toInt()
        val halfHeight = (height * coefficient / previewHeight * 1000).toInt()
        val x = (centerX / previewWidth * 2000 - 1000).toInt()
        val y = (centerY / previewHeight * 2000 - 1000).toInt()
        val left = clamp(x - halfWidth)
        val top = clamp(y - halfHeight)
        val right = clamp(x + halfWidth)
        val bottom = clamp(y + halfHeight)
        return Rect(left, top, right, bottom)
    }

    private fun clamp(value: Int): Int = value.coerceIn(-1000, 1000)
}
