/*
 * Retrofit interface for the back-end. It fetches the test-paper parameters, uploads two pictures
 * with the product and an optional flower point as a multipart form, and downloads an image by
 * full URL. Every call is a suspend function, so Repository calls them from coroutines.
 */
package com.quaberel.ovulation.app.module.api

import com.quaberel.ovulation.app.module.api.response.DetectResultData
import com.quaberel.ovulation.app.module.bean.TestPaperBean
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Url

interface ApiService {

    @GET("param")
    suspend fun getParam(): TestPaperBean

    /**
     * Retrofit leaves out a null flowerX or flowerY part, so the server gets the point only when
     * both callers' values exist.
     */
    @Multipart
    @POST("check")
    suspend fun check(
        @Part centerFile: MultipartBody.Part,
        @Part orgFile: MultipartBody.Part,
        @Part product: MultipartBody.Part,
        @Part flowerX: MultipartBody.Part?,
        @Part flowerY: MultipartBody.Part?
    ): DetectResultData

    @GET
    suspend fun downloadImage(@Url url: String): ResponseBody
}
