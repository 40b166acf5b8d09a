/*
 * Callback that receives a possibly null list of polygon result models.
 */
package com.quaberel.ovulation.app.module.listener

import com.quaberel.ovulation.app.module.model.BasePolygonResultModel

interface ListListener {
    fun onResult(models: List<BasePolygonResultModel>?)
}
