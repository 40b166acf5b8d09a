package com.quaberel.ovulation.app.module.common

/**
 * Kind of request a view model starts; observers show a loading dialog for it.
 */
enum class RequestType {
    TYPE_REFRESH
}
