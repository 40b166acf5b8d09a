package com.quaberel.ovulation.app.module.app

import android.graphics.Color

/**
 * 标签边框/背景 颜色配置
 * 通过 [minConfidence] 和 [maxConfidence] 进行区分
 * [borderColor] 用于标签边框颜色，[fillColor]用于标签背景（标签文字背景）颜色
 * 如果 [minConfidence]==-1，则说明可信度没有最小值
 * 如果 [maxConfidence]==-1，则说明可信度没有最大值
 */
data class TagColorConfig(
    val minConfidence: Float,
    val maxConfidence: Float,
    val borderColor: Int,
    val fillColor: Int,
    val textColor: Int = Color.WHITE,
    val dpTextSize: Float = 14F
)
