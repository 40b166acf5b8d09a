/*
 * Puts the application instance into ContextHolder.context when the process starts, so later code
 * can read it.
 */
package com.quaberel.ovulation.app

import android.app.Application
import com.quaberel.ovulation.app.module.common.ContextHolder

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        ContextHolder.context = this
    }
}
