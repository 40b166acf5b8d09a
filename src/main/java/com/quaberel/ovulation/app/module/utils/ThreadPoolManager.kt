package com.quaberel.ovulation.app.module.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ThreadPoolManager {
    private val pool: ExecutorService = Executors.newCachedThreadPool()

    /** One worker: tasks given here run one after another, in order. */
    private val singlePool: ExecutorService = Executors.newSingleThreadExecutor()

    fun execute(runnable: Runnable) {
        pool.execute(runnable)
    }

    fun executeSingle(runnable: Runnable) {
        singlePool.execute(runnable)
    }
}
