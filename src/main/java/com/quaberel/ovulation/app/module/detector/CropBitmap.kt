package com.quaberel.ovulation.app.module.detector

/**
 * Where the strip was cropped from the source picture, in its pixels before rotation.
 */
class CropBitmap {
    var x: Int = 0
    var y: Int = 0
    var w: Int = 0
    var h: Int = 0
}
