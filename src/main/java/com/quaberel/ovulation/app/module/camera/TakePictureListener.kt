/*
 * Receives the bitmap produced when a picture is taken.
 */
package com.quaberel.ovulation.app.module.camera

import android.graphics.Bitmap

interface TakePictureListener {
    fun onTakenPicture(bitmap: Bitmap?)
}
