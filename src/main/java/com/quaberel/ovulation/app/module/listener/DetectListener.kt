/*
 * Callback that receives a possibly null list of polygon detection results.
 */
package com.quaberel.ovulation.app.module.listener

import com.quaberel.ovulation.app.module.model.BasePolygonResultModel

interface DetectListener {
    fun onResult(models: List<BasePolygonResultModel>?)
}
