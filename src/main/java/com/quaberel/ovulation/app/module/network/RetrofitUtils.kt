/*
 * Shortcut that initializes RetrofitFactory with only a server URL and connection-failure retry
 * turned on.
 */
package com.quaberel.ovulation.app.module.network

object RetrofitUtils {
    fun init(serverUrl: String) {
        val config = RetrofitConfig()
            .setServerUrl(serverUrl)
            .setRetryOnConnectionFailure(true)
        RetrofitFactory.init(config)
    }
}
