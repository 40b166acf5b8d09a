/*
 * Single path to the back-end. It wraps ApiService, turns files and numbers into multipart parts,
 * and decodes downloaded bytes into a Bitmap. The service is built lazily on the first request,
 * with the build's API_URL as server address, and callers run each function inside a coroutine.
 */
package com.quaberel.ovulation.app.module.api

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.quaberel.ovulation.app.module.BuildConfig
import com.quaberel.ovulation.app.module.api.response.DetectResultData
import com.quaberel.ovulation.app.module.bean.BackObj
import com.quaberel.ovulation.app.module.network.RetrofitFactory
import com.quaberel.ovulation.app.module.network.RetrofitUtils
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

object Repository {

    // Both starts (launcher and uni-app plug-in) reach the server only through here, so Retrofit
    // is set up on the first request.
    private val api: ApiService by lazy {
        // Retrofit gets the server address here, before createApi builds the service from it.
        RetrofitUtils.init(BuildConfig.API_URL)
        RetrofitFactory.createApi(ApiService::class.java)
    }

    /**
     * The server's per-tag thresholds.
     */
    suspend fun getParam(): BackObj? = api.getParam().backObj

    /**
     * Both pictures go as JPEG file parts named centerFile and orgFile. A flower coordinate is
     * sent as text, so flowerX = 12 becomes the field "12", while a null coordinate sends no
     * field.
     */
    suspend fun check(
        centerFile: File,
        orgFile: File,
        product: String,
        flowerX: Int?,
        flowerY: Int?
    ): DetectResultData = api.check(
        filePart("centerFile", centerFile),
        filePart("orgFile", orgFile),
        MultipartBody.Part.createFormData("product", product),
        flowerX?.let { MultipartBody.Part.createFormData("flowerX", it.toString()) },
        flowerY?.let { MultipartBody.Part.createFormData("flowerY", it.toString()) }
    )

    /**
     * The result is null when the bytes are not an image, and use closes the stream in both cases.
     */
    suspend fun downloadImage(url: String): Bitmap? =
        api.downloadImage(url).byteStream().use { BitmapFactory.decodeStream(it) }

    /**
     * The upload names the part after the file itself and always labels it image/jpeg, whatever
     * the file holds.
     */
    private fun filePart(name: String, file: File) = MultipartBody.Part.createFormData(
        name, file.name, file.asRequestBody("image/jpeg".toMediaType())
    )
}
