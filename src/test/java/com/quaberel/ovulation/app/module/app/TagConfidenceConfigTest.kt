/*
 * Checks how TagConfidenceConfig maps a confidence to a TagColorConfig band. It covers the app's
 * bands from Constants and hand-built bands with open ends, a gap, an overlap and no bands at all.
 */
package com.quaberel.ovulation.app.module.app

import com.quaberel.ovulation.app.module.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TagConfidenceConfigTest {

    @Test
    fun appBandsColourEachConfidence() {
        val app = RuntimeEnvironment.getApplication()
        // Gives these band edges: gray below 0.4, yellow from 0.4 up to but not including 0.65,
        // green from 0.65 up to 1, and no band for a negative confidence.
        val colour = { c: Float -> Constants.TAG_CONFIDENCE_CONFIG.getConfig(c)?.fillColor }
        assertEquals(app.getColor(R.color.transparent_9_gray), colour(0f))
        assertEquals(app.getColor(R.color.transparent_9_gray), colour(0.39f))
        assertEquals(app.getColor(R.color.transparent_9_yellow), colour(0.4f))
        assertEquals(app.getColor(R.color.transparent_9_yellow), colour(0.64f))
        assertEquals(app.getColor(R.color.transparent_9_green), colour(0.65f))
        assertEquals(app.getColor(R.color.transparent_9_green), colour(1f))
        assertNull(colour(-0.1f))
    }

    @Test
    fun openBoundsGapsAndOrder() {
        // -1 leaves a bound open. The upper bound is exclusive: 0.2 misses low and 0.7 misses mid.
        // Where bands overlap, the first one added wins: 0.65 lies in both mid and high but gets
        // mid, and 0.6 goes to all ahead of mid.
        val low = TagColorConfig(-1f, 0.2f, 1, 1)
        val mid = TagColorConfig(0.5f, 0.7f, 2, 2)
        val high = TagColorConfig(0.6f, -1f, 3, 3)
        val config = TagConfidenceConfig().addConfig(low).addConfig(mid).addConfig(high)
        assertEquals(low, config.getConfig(-5f))
        assertNull(config.getConfig(0.2f))
        assertNull(config.getConfig(0.45f))
        assertEquals(mid, config.getConfig(0.65f))
        assertEquals(high, config.getConfig(0.7f))
        assertEquals(high, config.getConfig(100f))
        val all = TagColorConfig(-1f, -1f, 4, 4)
        assertEquals(all, TagConfidenceConfig().addConfig(all).addConfig(mid).getConfig(0.6f))
        assertNull(TagConfidenceConfig().getConfig(0.5f))
    }
}
