package com.quaberel.ovulation.app.module.utils

import android.app.Activity
import android.view.View

object StatusBarUtils {
    /**
     * Dark status bar icons and text, for a light status bar.
     */
    @Suppress("DEPRECATION")
    fun statusBarLightMode(activity: Activity) {
        val decorView = activity.window.decorView
        decorView.systemUiVisibility =
            decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
}
