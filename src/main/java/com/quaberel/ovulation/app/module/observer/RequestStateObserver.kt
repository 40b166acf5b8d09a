package com.quaberel.ovulation.app.module.observer

import androidx.lifecycle.Observer
import com.quaberel.ovulation.app.module.base.activity.BaseActivity
import com.quaberel.ovulation.app.module.base.fragment.BaseFragment
import com.quaberel.ovulation.app.module.common.RequestType

/**
 * Shows the loading dialog of the fragment, or else of the activity, when a request starts.
 */
class RequestStateObserver(
    private val fragment: BaseFragment<*>?,
    private val activity: BaseActivity<*>?
) : Observer<RequestType> {
    override fun onChanged(value: RequestType) {
        if (fragment != null) {
            fragment.showProgressDialog()
        } else {
            activity?.showLoadingDialog()
        }
    }
}
