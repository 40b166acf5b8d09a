/*
 * Reports whether a connected active network exists, using ContextHolder's context, so App must
 * have started first.
 */
package com.quaberel.ovulation.app.module.network

import android.content.Context
import android.net.ConnectivityManager
import com.quaberel.ovulation.app.module.common.ContextHolder

object NetworkUtils {
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(): Boolean {
        val manager = ContextHolder.context
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives null, which counts as offline.
        return manager.activeNetworkInfo?.isConnected == true
    }
}
