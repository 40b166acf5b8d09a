package com.quaberel.ovulation.app.module.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

object ImageUtils {

    /**
     * Decodes the picture behind [uri], sampled down by powers of two until it fits within
     * [maxWidth] x [maxHeight]. Null when it can't be read.
     */
    fun decodeFromUri(context: Context, uri: Uri, maxWidth: Int, maxHeight: Int): Bitmap? {
        return try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            val input = context.contentResolver.openInputStream(uri) ?: return null
            input.use { BitmapFactory.decodeStream(it, null, options) }
            if (options.outWidth <= 0 || options.outHeight <= 0) return null
            var sampleSize = 1
            while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
                sampleSize *= 2
            }
            options.inJustDecodeBounds = false
            options.inSampleSize = sampleSize
            context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, options)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Re-encodes [src] as JPEG at the highest quality whose data fits in [maxByteSize] (quality 0
     * when none fits) and decodes it again.
     */
    fun compressByQuality(src: Bitmap, maxByteSize: Long, recycle: Boolean): Bitmap? {
        val baos = ByteArrayOutputStream()
        src.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        var bytes = baos.toByteArray()
        if (bytes.size > maxByteSize) {
            baos.reset()
            src.compress(Bitmap.CompressFormat.JPEG, 0, baos)
            bytes = baos.toByteArray()
            if (bytes.size < maxByteSize) {
                var low = 0
                var high = 100
                while (low < high - 1) {
                    val mid = (low + high) / 2
                    baos.reset()
                    src.compress(Bitmap.CompressFormat.JPEG, mid, baos)
                    if (baos.size() > maxByteSize) {
                        high = mid
                    } else {
                        low = mid
                    }
                }
                baos.reset()
                src.compress(Bitmap.CompressFormat.JPEG, low, baos)
                bytes = baos.toByteArray()
            }
        }
        if (recycle && !src.isRecycled) src.recycle()
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    fun exifToDegrees(orientation: Int): Int = when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }

    /**
     * [bitmap] turned by [degrees] clockwise; 0 gives [bitmap] itself. A new bitmap replaces
     * (recycles) the given one.
     */
    fun createRotateBitmap(bitmap: Bitmap, degrees: Int): Bitmap {
        if (degrees % 360 == 0) return bitmap
        val matrix = Matrix()
        matrix.postRotate(degrees.toFloat())
        val result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        if (result != bitmap) bitmap.recycle()
        return result
    }

    /**
     * [bitmap] mirrored left to right, then turned by [degrees] clockwise (front camera frames).
     */
    fun createMirrorRotateBitmap(bitmap: Bitmap, degrees: Int): Bitmap {
        val matrix = Matrix()
        matrix.postScale(-1f, 1f)
        matrix.postRotate(degrees.toFloat())
        val result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        if (result != bitmap) bitmap.recycle()
        return result
    }

    /**
     * The part of [src] at ([rectX], [rectY]) of size [rectWidth] x [rectHeight]; null when it
     * does not lie inside [src]. [crop] recycles [src] afterwards.
     */
    fun clip(
        src: Bitmap, rectX: Int, rectY: Int, rectWidth: Int, rectHeight: Int, crop: Boolean
    ): Bitmap? {
        return try {
            val result = Bitmap.createBitmap(src, rectX, rectY, rectWidth, rectHeight)
            if (crop && result != src && !src.isRecycled) src.recycle()
            result
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * [src] turned by [degrees] about ([px], [py]); null on failure. [recycle] recycles [src]
     * once a new bitmap is made.
     */
    fun rotate(src: Bitmap, degrees: Int, px: Float, py: Float, recycle: Boolean): Bitmap? {
        if (degrees == 0) return src
        return try {
            val matrix = Matrix()
            matrix.setRotate(degrees.toFloat(), px, py)
            val result = Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
            if (recycle && result != src && !src.isRecycled) src.recycle()
            result
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun save(bitmap: Bitmap, filePath: String, format: Bitmap.CompressFormat): Boolean =
        save(bitmap, File(filePath), format)

    /**
     * Writes [bitmap] to [file] at quality 100, creating missing parent folders.
     */
    fun save(bitmap: Bitmap, file: File, format: Bitmap.CompressFormat): Boolean {
        if (bitmap.isRecycled) return false
        return try {
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { bitmap.compress(format, 100, it) }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
