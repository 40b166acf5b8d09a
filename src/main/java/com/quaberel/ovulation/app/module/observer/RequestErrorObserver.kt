/*
 * When a fragment is given, it handles the error and the activity is ignored. With neither, the
 * error is dropped without a trace.
 */
package com.quaberel.ovulation.app.module.observer

import androidx.lifecycle.Observer
import com.quaberel.ovulation.app.module.base.activity.BaseActivity
import com.quaberel.ovulation.app.module.base.fragment.BaseFragment

/**
 * Closes the loading dialog of a failed request and toasts its error.
 */
class RequestErrorObserver(
    private val fragment: BaseFragment<*>?,
    private val activity: BaseActivity<*>?
) : Observer<Throwable> {
    /**
     * Fragments and activities name their dialog methods differently, so each branch calls its own
     * pair.
     */
    override fun onChanged(value: Throwable) {
        if (fragment != null) {
            fragment.dismissProgressDialog()
            fragment.toastError(value)
        } else {
            activity?.dismissLoadingDialog()
            activity?.toastError(value)
        }
    }
}
