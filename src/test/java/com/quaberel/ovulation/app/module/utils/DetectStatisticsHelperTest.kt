/*
 * Checks DetectStatisticsHelper's slow-run warning through one ordered sequence, since the helper
 * carries state between calls: true comes only on a third straight run above 2000 ms, and not
 * again after that.
 */
package com.quaberel.ovulation.app.module.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class DetectStatisticsHelperTest {

    @Test
    fun warnsOnceAfterThreeSlowRunsInARow() {
        fun check(vararg millis: Long) = millis.map { DetectStatisticsHelper.checkAvgDetectTimeInMillis(it) }
        assertEquals(listOf(false, false, false, false, false), check(2100, 2500, 1800, 2001, 2001))
        assertEquals(listOf(false, false, false), check(2000, 2001, 2001))
        assertEquals(listOf(true), check(5000))
        assertEquals(listOf(false, false, false, false), check(3000, 3000, 3000, 3000))
    }
}
