/*
 * Reads and writes strings and booleans in the private preferences file named config. Writes use
 * apply, so they are saved in the background, while reads made right after already see the new
 * value.
 */
package com.quaberel.ovulation.app.module.utils

import android.content.Context
import android.content.SharedPreferences

object SPUtils {
    private const val SP_NAME = "config"

    private fun sp(context: Context): SharedPreferences =
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

    fun setSharedStringData(context: Context, key: String, value: String?) {
        sp(context).edit().putString(key, value).apply()
    }

    /**
     * The elvis keeps the result non-null for Kotlin callers, falling back to defValue.
     */
    fun getSharedStringData(context: Context, key: String, defValue: String): String =
        sp(context).getString(key, defValue) ?: defValue

    fun setSharedBooleanData(context: Context, key: String, value: Boolean) {
        sp(context).edit().putBoolean(key, value).apply()
    }

    fun getSharedBooleanData(context: Context, key: String, defValue: Boolean): Boolean =
        sp(context).getBoolean(key, defValue)
}
