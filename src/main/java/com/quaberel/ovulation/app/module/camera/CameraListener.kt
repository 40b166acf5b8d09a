/*
 * Gets notified when the preview surface is ready and after each camera open.
 */
package com.quaberel.ovulation.app.module.camera

interface CameraListener {

    fun onSurfaceReady()

    fun onSwitchCamera()
}
