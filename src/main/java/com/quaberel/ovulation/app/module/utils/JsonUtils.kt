package com.quaberel.ovulation.app.module.utils

import com.google.gson.Gson

object JsonUtils {
    /**
     * Null when the object can't be serialised.
     */
    fun toJSON(data: Any?): String? = try {
        Gson().toJson(data)
    } catch (e: Exception) {
        null
    }
}
