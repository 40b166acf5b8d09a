/*
 * Exposes a touch area size as a float.
 */
package com.quaberel.ovulation.app.module.ui.widgets

interface IPreview {

    val touchAreaSize: Float
}
