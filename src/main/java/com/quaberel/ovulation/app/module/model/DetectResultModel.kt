/*
 * Detection result that adds nothing to its base class and only forwards index, name, confidence
 * and bounds.
 */
package com.quaberel.ovulation.app.module.model

import android.graphics.Rect

class DetectResultModel : BasePolygonResultModel {
    constructor() : super()
    constructor(index: Int, name: String?, confidence: Float, bounds: Rect) : super(
        index,
        name,
        confidence,
        bounds
    )
}
