/*
 * Flags slow detection once. It counts detections longer than 2000 ms in a row, and any detection
 * at or under 2000 ms resets the count. After the first flag every later call returns false.
 */
package com.quaberel.ovulation.app.module.utils

/**
 * 识别超时统计，连续3次检测时长超过2s，则提示检查算法
 */
object DetectStatisticsHelper {
    private var detectCount = 0
    private var overtimeHappened = false

    fun checkAvgDetectTimeInMillis(duration: Long): Boolean {
        if (overtimeHappened) {
            return false
        }
        if (duration > 2000) {
            detectCount++
            if (detectCount >= 3) {
                detectCount = 0
                overtimeHappened = true
                return true
            }
            return false
        } else {
            detectCount = 0
            return false
        }
    }

}
