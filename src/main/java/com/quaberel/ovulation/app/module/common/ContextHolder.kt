package com.quaberel.ovulation.app.module.common

import android.content.Context

/**
 * Holds the application context, set once at start by the app's Application.
 */
object ContextHolder {
    lateinit var context: Context
}
