package com.quaberel.ovulation.app.module.ui.activity

import androidx.lifecycle.Observer
import com.quaberel.ovulation.app.module.api.response.DetectResultData
import com.quaberel.ovulation.app.module.ui.fragment.DetectConfirmFragment

/**
 * The upload has ended: the loading dialog closes, and a result brings up the confirm page.
 * A null value (failure or cleared result) shows nothing.
 */
class DetectResultObserver(private val activity: DetectReportActivity) :
    Observer<Pair<DetectResultData, ArrayList<Pair<String, Float>>>?> {
    override fun onChanged(value: Pair<DetectResultData, ArrayList<Pair<String, Float>>>?) {
        activity.dismissLoadingDialog()
        if (value == null) return
        activity.supportFragmentManager.beginTransaction()
            .replace(activity.binding.fragmentContainer.id, DetectConfirmFragment())
            .commit()
    }
}
