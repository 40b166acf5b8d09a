package com.quaberel.ovulation.app.module.common

/**
 * An error reported by the back-end (or by a request's checks): [code] is the server's result
 * code as text, [msg] the message to show.
 */
class ApiException(val code: String?, val msg: String?) : Exception(msg)
