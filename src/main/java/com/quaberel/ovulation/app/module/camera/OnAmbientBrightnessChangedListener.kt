/*
 * Receives whether recent preview frames look dark after each sample.
 */
package com.quaberel.ovulation.app.module.camera

interface OnAmbientBrightnessChangedListener {
    fun onAmbientBrightnessChanged(isDark: Boolean)
}
