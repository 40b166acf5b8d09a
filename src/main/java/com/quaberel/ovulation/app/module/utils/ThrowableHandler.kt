package com.quaberel.ovulation.app.module.utils

import android.util.Log
import com.quaberel.ovulation.app.module.common.ContextHolder
import com.quaberel.ovulation.app.module.common.toast

object ThrowableHandler {
    /**
     * Logs the error and shows its message, if it has one, as a toast.
     */
    fun handleThrowable(throwable: Throwable) {
        Log.e("ThrowableHandler", throwable.message, throwable)
        val message = throwable.message
        if (!message.isNullOrEmpty()) {
            ContextHolder.context.toast(message)
        }
    }
}
