package com.quaberel.ovulation.app.module.api.response

import java.io.Serializable

/**
 * The server's answer to an upload; result 0 means OK, otherwise error says why.
 */
class DetectResultData : Serializable {
    val result: Int = 0
    val error: String? = null
    val resultUrl: String? = null
    val orgUrl: String? = null
    val centerUrl: String? = null
    var product: String? = null
}
