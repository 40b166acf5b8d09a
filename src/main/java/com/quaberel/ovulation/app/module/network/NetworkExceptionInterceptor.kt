/*
 * OkHttp interceptor that fails a call with NoNetworkException, an IOException, when no network is
 * available, instead of sending it.
 */
package com.quaberel.ovulation.app.module.network

import com.quaberel.ovulation.app.module.R
import com.quaberel.ovulation.app.module.common.ContextHolder
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class NetworkExceptionInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // Throwing before proceed means no request is sent, and callers see an IOException with a
        // localized message.
        if (!NetworkUtils.isNetworkAvailable()) {
            throw NoNetworkException(ContextHolder.context.getString(R.string.error_no_network))
        }
        val request = chain.request()
        return chain.proceed(request)
    }
}
