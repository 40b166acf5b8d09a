/*
 * Wraps Bugly's CrashReport so the app can start crash reporting and attach a user id, scene tag
 * and key-value data to reports. Call init before the setters, which take ContextHolder's context.
 */
package com.quaberel.ovulation.app.module.utils

import android.content.Context

import com.quaberel.ovulation.app.module.common.ContextHolder
import com.tencent.bugly.crashreport.CrashReport

object CrashManager {
    private const val APP_ID = "YOUR_BUGLY_APP_ID"

    fun init(context: Context, debug: Boolean) {
        CrashReport.initCrashReport(context.applicationContext, APP_ID, debug)
    }

    fun setUserId(userId: String){
        CrashReport.setUserId(userId)
    }

    fun setSceneTag(sceneTag: Int){
        CrashReport.setUserSceneTag(ContextHolder.context, sceneTag)
    }

    fun setUserData(key: String, value: String) {
        CrashReport.putUserData(ContextHolder.context, key, value)
    }
}
