package com.quaberel.ovulation.app.module.common

/**
 * State of the last request; TYPE_UNKNOWN means none is running.
 */
enum class ResponseState {
    TYPE_UNKNOWN
}
