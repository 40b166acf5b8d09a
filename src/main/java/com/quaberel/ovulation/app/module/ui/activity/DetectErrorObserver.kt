/*
 * Passes each ApiException it observes to the report activity, which closes through
 * finishWithError.
 */
package com.quaberel.ovulation.app.module.ui.activity

import androidx.lifecycle.Observer
import com.quaberel.ovulation.app.module.common.ApiException

class DetectErrorObserver(private val activity: DetectReportActivity) : Observer<ApiException> {
    override fun onChanged(value: ApiException) {
        activity.finishWithError(value)
    }
}
