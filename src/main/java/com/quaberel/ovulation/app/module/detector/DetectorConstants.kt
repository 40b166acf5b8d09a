/*
 * Shared constants for detection: the tag names that results are grouped by, default confidence
 * thresholds for each capture mode, per-tag threshold overrides and an angle constant.
 */
package com.quaberel.ovulation.app.module.detector

object DetectorConstants {
    const val STATISTICS_DETECT_COUNT = 3

    const val THRESHOLD_DETECT_TIME_MILLIS = 2000L

    // 扫描模式与拍照模式的默认置信度阈值
    const val DEFAULT_CONFIDENCE_THRESHOLD_SCAN_MODE = 0.3f
    /**
     * Picture mode has the lower default, 0.2 against 0.3 for scan mode, so it keeps more
     * low-confidence detections.
     */
    const val DEFAULT_CONFIDENCE_THRESHOLD_PICTURE_MODE = 0.2f

    // ================常量 TAG 开始================
    const val TAG_AUTO = "pt_auto"
    const val TAG_AUTO_LOGO = "pt_auto_logo"
    const val TAG_AUTO_MAX = "pt_auto_max"
    const val TAG_PT = "pt"
    const val TAG_PT_LOGO = "pt_logo"
    const val TAG_BDL = "bdl"
    const val TAG_BDL_LOGO = "bdl_logo"
    const val TAG_PEN_BDL = "pen_bdl"
    const val TAG_PEN_BDL_LOGO = "pen_bdl_logo"
    const val TAG_PEN_BDL_WINDOW = "pen_bdl_window"
    const val TAG_PEN_BDL_FLOWER = "pen_flower"
    const val TAG_PEN_PT = "pen_pt"
    /**
     * This string equals TAG_PEN_BDL_FLOWER, and TAG_PEN_PT_BDL_WINDOW equals TAG_PEN_BDL_WINDOW,
     * so each pair names a single tag.
     */
    const val TAG_PEN_PT_FLOWER = "pen_flower"
    const val TAG_PEN_PT_BDL_WINDOW = "pen_bdl_window"
    const val TAG_PEN_PT_LID = "pen_pt_lid"
    const val TAG_PEN_PT_NO_LID = "pen_no_lid"
    const val TAG_FLOWER = "flower"
    const val TAG_MAX = "max"
    const val TAG_PT_US = "pt_us"
    const val TAG_PT_USA = "pt_usa"
    const val TAG_PT_USA_LOGO = "pt_usa_logo"
    const val TAG_ZY = "zy" // 真佑PT
    const val TAG_ZY_AUTO = "zy_auto" // 真佑T型检测棒
    const val TAG_ZY_AUTO_LOGO = "zy_auto_logo"
    const val TAG_ZY_LOGO = "zy_logo"
    const val TAG_PEN_PT_ZY_LID = "pen_zy_lid"

    // ================常量 TAG 结束================

    // 特殊tag conficence 配置
    val SPECIAL_CONFIDENCE_THRESHOLD = mapOf(
        TAG_FLOWER to (0.35f to 0.25f), // TAG_FLOWER
        TAG_PEN_BDL_FLOWER to (0.35f to 0.25f), // TAG_PEN_BDL_FLOWER
        TAG_PEN_PT_FLOWER to (0.35f to 0.25f)  // TAG_PEN_PT_FLOWER
    )

    // 弧度表示_斜率0.08726646259971647 <--> 5 角度
    const val RADIAN_PEN_BDL_SLOPE = 0.08726646259971647
}
