package com.quaberel.ovulation.app.module.observer

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import com.quaberel.ovulation.app.module.R

/**
 * Shows a message as a tip dialog; blank messages and finishing activities show nothing.
 */
class MessageTipObserver(private val activity: Activity) : Observer<String> {
    override fun onChanged(value: String) {
        if (value.isBlank() || activity.isFinishing || activity.isDestroyed) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.tip)
            .setMessage(value)
            .setNegativeButton(R.string.close, null)
            .show()
    }
}
