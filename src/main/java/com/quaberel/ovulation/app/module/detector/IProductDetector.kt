/*
 * Sets the contract that each product detector fulfils and adds shared helpers: a threshold lookup
 * with per-tag overrides, a containment check against a pixel range, and a conversion of results
 * into name and confidence pairs.
 */
package com.quaberel.ovulation.app.module.detector

import android.graphics.RectF

import com.quaberel.ovulation.app.module.detector.DetectorConstants.SPECIAL_CONFIDENCE_THRESHOLD
import com.quaberel.ovulation.app.module.model.BasePolygonResultModel

interface IProductDetector {
    /**
     * The three callback arguments are all nullable.
     */
    fun dealWithProduct(messageCallback: (success: Boolean?, message: String?, filteredTagNameAndConfidence: ArrayList<Pair<String, Float>>?) -> Unit): ProductDetectResult

    companion object {
        fun getFilteredTagNameAndConfidence(results: List<BasePolygonResultModel>): ArrayList<Pair<String, Float>>? {
            // Only null or blank names are dropped, and no confidence filter is applied; a list is
            // always built, so despite the nullable type this never returns null.
            return results.filter { !it.name.isNullOrBlank() }.mapTo(ArrayList()) { Pair(it.name!!, it.confidence) }
        }
    }

    /**
     * 获取特定 conficence threshold
     */
    fun getTagConfidenceThreshold(
        tagName: String,
        isScanMode: Boolean,
        defaultConfidenceThreshold: Float
    ): Float {
        // A flower tag resolves to 0.35 in scan mode and 0.25 in picture mode, while a tag with no
        // entry, such as pt, falls back to defaultConfidenceThreshold.
        return SPECIAL_CONFIDENCE_THRESHOLD[tagName]?.let {
            if (isScanMode) {
                it.first
            } else {
                it.second
            }
        } ?: defaultConfidenceThreshold
    }

    /**
     * 判断所有结果标签是否在 range 内,
     * 即所有标签的矩形都在 range 内部
     * @param range 像素坐标范围，分别是左上角和右下角的像素点的坐标
     */
    fun isAllTagsInRange(range: RectF, vararg tags: List<BasePolygonResultModel>): Boolean {
        for (result in tags) {
            for (model in result) {
                val rect = model.rect
                // A model with no rect is skipped and so counts as inside; with no tags, or only
                // empty lists, the method returns true.
                if (rect != null) {
                    val modelRect = RectF(rect)
                    // The first model found outside range ends the search with false.
                    if (!range.contains(modelRect)) {
                        return false
                    }
                }
            }
        }
        return true // all coordinates are within range
    }

}
