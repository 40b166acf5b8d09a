/*
 * Handles uncaught exceptions by building one key=value line per device and app property, then
 * passing that text and the throwable to an optional reporter. The reporter's answer decides
 * whether the exception goes on to defaultHandler. Nothing here assigns reporter or
 * defaultHandler, and while defaultHandler is null the exception goes no further.
 */
package com.quaberel.ovulation.app.module.common

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * desc   : 全局捕获异常工具类
 */
open class CrashHandler(context: Context) : Thread.UncaughtExceptionHandler {
    val appContext: Context
    var reporter: CrashCallback? = null
    var defaultHandler: Thread.UncaughtExceptionHandler? = null

    init {
        // Keeps the application context so the handler does not hold on to an Activity.
        appContext = context.applicationContext
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        // 收集设备参数信息
        val context = appContext
        val builder = StringBuilder()

        // 设备厂商
        builder.append("manufacturer").append("=").append(Build.MANUFACTURER).append("\n")

        // 设备品牌
        builder.append("brand").append("=").append(Build.BRAND).append("\n")

        // 设备型号
        builder.append("model").append("=").append(Build.MODEL).append("\n")

        // 系统版本
        builder.append("androidVersion").append("=").append(Build.VERSION.RELEASE).append("\n")
        // If the package lookup throws NameNotFoundException, the version lines are left out and
        // collection goes on.
        try {
            val pm = context.packageManager
            val pi = pm.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES)
            if (pi != null) {
                // app版本名称
                builder.append("versionName").append("=").append(pi.versionName ?: "not set").append("\n")
                // app版本号
                builder.append("versionCode").append("=").apply {
                    // Uses longVersionCode from API 28 on, where versionCode is deprecated.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        append(pi.longVersionCode)
                    } else {
                        append(pi.versionCode)
                    }
                }.append("\n")
            }
        } catch (ignored: PackageManager.NameNotFoundException) {
        }

        // 获取更多设备详细信息
        Build::class.java.declaredFields.forEach {
            try {
                it.isAccessible = true
                // Reads every static Build field by reflection, so manufacturer, brand and model
                // appear a second time; a field that cannot be read is skipped.
                builder.append(it.name).append("=").append(it[null]).append("\n")
            } catch (ignored: Exception) {
            }
        }

        // 是否要交给系统崩溃来处理
        // With no reporter the crash always goes on to the default handler.
        var tryDefaultHandler = true
        // A reporter that returns false keeps the crash from reaching defaultHandler.
        reporter?.let {
            tryDefaultHandler = it.handleCrash(e, builder.toString())
        }

        if (tryDefaultHandler) {
            // 将异常交给默认的异常处理器处理
            defaultHandler?.uncaughtException(t, e)
        }
    }

    /**
     * 崩溃回调接口
     */
    interface CrashCallback {
        /**
         * 处理崩溃
         *
         * @param throwable  异常信息
         * @param deviceInfo 设备信息
         * @return 是否再交给默认的异常处理器处理
         */
        fun handleCrash(throwable: Throwable, deviceInfo: String): Boolean
    }
}
