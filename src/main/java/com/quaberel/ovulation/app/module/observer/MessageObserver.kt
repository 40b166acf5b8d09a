/*
 * Shows each message posted to an observed string LiveData through the activity's toastMessage.
 */
package com.quaberel.ovulation.app.module.observer

import androidx.lifecycle.Observer
import com.quaberel.ovulation.app.module.base.activity.BaseActivity

class MessageObserver(private val activity: BaseActivity<*>) : Observer<String> {
    override fun onChanged(value: String) {
        activity.toastMessage(value)
    }
}
