package com.quaberel.ovulation.app.module.network

import java.io.IOException

/**
 * 没有网络
 */
class NoNetworkException(msg: String) : IOException(msg)
