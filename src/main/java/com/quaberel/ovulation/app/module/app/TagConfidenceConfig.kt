/*
 * Keeps an ordered list of TagColorConfig bands and picks the band for a confidence value;
 * addConfig, removeConfigAt and clear return the same instance so calls can be chained.
 */
package com.quaberel.ovulation.app.module.app

class TagConfidenceConfig {
    private val configs: MutableList<TagColorConfig> = mutableListOf()

    fun addConfig(config: TagColorConfig): TagConfidenceConfig {
        configs.add(config)
        return this
    }

    /**
     * Indexes outside 0 until size are ignored rather than throwing.
     */
    fun removeConfigAt(index: Int): TagConfidenceConfig {
        if (index >= 0 && index < configs.size) {
            configs.removeAt(index)
        }
        return this
    }

    fun clear(): TagConfidenceConfig {
        configs.clear()
        return this
    }

    /**
     * Returns the first band in insertion order that matches, so overlapping bands resolve to the
     * earlier one. A -1 on either side means that side is unbounded, and a band with both at -1
     * matches any value. With bands 0.0–0.4 and 0.4–0.65, the value 0.4 falls in the second
     * because the maximum is exclusive.
     */
    fun getConfig(confidence: Float): TagColorConfig? {
        if (configs.isEmpty()) {
            return null
        }
        for (config in configs) {
            if (config.minConfidence == -1f && config.maxConfidence == -1f) {
                return config
            } else if (config.minConfidence == -1f && confidence < config.maxConfidence) {
                return config
            } else if (config.maxConfidence == -1f && confidence >= config.minConfidence) {
                return config
            } else if (confidence >= config.minConfidence && confidence < config.maxConfidence) {
                return config
            }
        }
        // Reached when bands exist but none covers the value.
        return null
    }
}
