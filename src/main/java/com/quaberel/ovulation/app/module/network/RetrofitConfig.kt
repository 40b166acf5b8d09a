/*
 * Settings for building the Retrofit client. Only the server URL and the retry flag can be
 * changed, through setters that return this same config for chaining; the timeouts stay at 30, and
 * the client and interceptor lists stay unset or empty.
 */
package com.quaberel.ovulation.app.module.network

import okhttp3.Interceptor
import okhttp3.OkHttpClient

class RetrofitConfig {
    var serverUrl: String = ""
        private set
    val okHttpClient: OkHttpClient? = null
    val interceptors: List<Interceptor> = emptyList()
    val networkInterceptors: List<Interceptor> = emptyList()
    val connectTimeout: Long = 30
    val readTimeout: Long = 30
    val writeTimeout: Long = 30
    var retryOnConnectionFailure: Boolean = false
        private set

    fun setServerUrl(serverUrl: String) = apply { this.serverUrl = serverUrl }

    fun setRetryOnConnectionFailure(retryOnConnectionFailure: Boolean) =
        apply { this.retryOnConnectionFailure = retryOnConnectionFailure }
}
