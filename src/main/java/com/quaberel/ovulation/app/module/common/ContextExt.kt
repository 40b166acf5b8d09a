/*
 * Small extensions for colours, dp conversion, short toasts and JSON, each with a plain-function
 * twin for Java callers; @JvmName keeps each twin's JVM signature apart from its extension's.
 */
package com.quaberel.ovulation.app.module.common

import android.content.Context
import android.util.TypedValue
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.gson.Gson

@ColorInt
fun Context.color(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

@ColorInt
@JvmName("colorOf")
fun color(context: Context, @ColorRes id: Int): Int = context.color(id)

/**
 * For example, 8 dp on a screen of density 2.0 gives 16 px.
 */
fun Context.dp2px(dp: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)

@JvmName("dp2pxOf")
fun dp2px(context: Context, dp: Float): Float = context.dp2px(dp)

fun Context.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun Context.toast(@StringRes resId: Int) {
    Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
}

/**
 * Shows nothing when the fragment is detached and has no context.
 */
fun Fragment.toast(message: String) {
    context?.toast(message)
}

/**
 * Builds a new Gson on every call.
 */
fun Any.toJson(): String = Gson().toJson(this)
