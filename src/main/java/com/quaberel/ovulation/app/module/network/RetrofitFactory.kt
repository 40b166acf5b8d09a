/*
 * Holds one shared Retrofit instance built from a RetrofitConfig; init must run before createApi,
 * and each init call replaces the client and Retrofit that later createApi calls use.
 */
package com.quaberel.ovulation.app.module.network

import android.util.Log
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitFactory {

    private var okHttpClient: OkHttpClient? = null
    private var retrofit: Retrofit? = null

    fun init(config: RetrofitConfig) {
        // A blank server URL is rejected before anything is built, which leaves any earlier client
        // and Retrofit in place.
        if (config.serverUrl.isBlank()) {
            throw IllegalStateException("You must call init first")
        }
        // A supplied client is used as is, so the config's interceptors, timeouts and the network
        // check are not applied to it.
        if (config.okHttpClient != null) {
            Log.e("TAG","================111111======")
            okHttpClient = config.okHttpClient
        } else {
            Log.e("TAG","================222222======")
            val builder = OkHttpClient.Builder()
                // Added first, so the network check runs before any configured application
                // interceptor.
                builder.addInterceptor(NetworkExceptionInterceptor())

            config.interceptors.forEach {
                builder.addInterceptor(it)
            }

            config.networkInterceptors.forEach {
                builder.addNetworkInterceptor(it)
            }
            // Each timeout value from the config is read as seconds.
            builder.connectTimeout(config.connectTimeout, TimeUnit.SECONDS)
                .readTimeout(config.readTimeout, TimeUnit.SECONDS)
                .writeTimeout(config.writeTimeout, TimeUnit.SECONDS)
                .retryOnConnectionFailure(config.retryOnConnectionFailure)

            okHttpClient = builder.build()
        }

        // Both branches set okHttpClient, so the non-null assertion below holds.
        retrofit = Retrofit.Builder()
            .baseUrl(config.serverUrl)
            .client(okHttpClient!!)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    fun <T> createApi(apiServiceClazz: Class<T>): T {
        return retrofit?.create(apiServiceClazz) ?: throw IllegalArgumentException("You must call init first")
    }
}
