package com.quaberel.ovulation.app.module.utils

import com.quaberel.ovulation.app.module.base.activity.BaseActivity
import com.quaberel.ovulation.app.module.base.viewmodel.BaseViewModel
import com.quaberel.ovulation.app.module.common.RequestType
import com.quaberel.ovulation.app.module.common.ResponseState

object ViewModelObserverHandler {
    /**
     * Shows the activity's loading dialog when a request starts and dismisses it when the
     * response state is reset.
     */
    fun registerLiveDataObserver(viewModel: BaseViewModel, activity: BaseActivity<*>) {
        viewModel.requestTypeLiveData.observe(activity) {
            if (it == RequestType.TYPE_REFRESH) {
                activity.showLoadingDialog()
            }
        }
        viewModel.responseStateLiveData.observe(activity) {
            if (it == ResponseState.TYPE_UNKNOWN) {
                activity.dismissLoadingDialog()
            }
        }
    }
}
