/*
 * Checks that CrashHandler, with no reporter, passes an uncaught exception unchanged to the
 * handler held in defaultHandler.
 */
package com.quaberel.ovulation.app.module.common

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashHandlerTest {

    @Test
    fun withoutReporterTheCrashGoesToTheDefaultHandler() {
        val handed = mutableListOf<Throwable>()
        val handler = CrashHandler(RuntimeEnvironment.getApplication())
        // A recorder replaces the real default handler, so the crash is captured instead of ending
        // the test.
        handler.defaultHandler = Thread.UncaughtExceptionHandler { _, e -> handed += e }
        val crash = IllegalStateException("crash")
        handler.uncaughtException(Thread.currentThread(), crash)
        assertEquals(listOf(crash), handed)
    }
}
