/*
 * Sets the status bar colour, or makes the bar transparent with the content laid out beneath it.
 * Both methods work by changing the activity window's flags, its system UI visibility and its
 * status bar colour.
 */
package com.quaberel.ovulation.app.module.utils

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.WindowManager
import androidx.annotation.ColorInt

object StatusBarCompat {
    fun setStatusBarColor(activity: Activity, @ColorInt color: Int) {
        val window = activity.window
        // The window must drop translucent status and draw the system bar backgrounds itself, or
        // the statusBarColor set below has no effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = color
    }

    /**
     * Lays the content out under a transparent status bar.
     */
    @Suppress("DEPRECATION")
    fun translucentStatusBar(activity: Activity) {
        val window = activity.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // The layout flags are ORed into the current visibility, so flags already set, such as a
        // light status bar, are kept.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = Color.TRANSPARENT
    }
}
