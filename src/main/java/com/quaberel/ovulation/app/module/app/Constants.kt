/*
 * Holds app-wide constants: detection and image-compression limits, camera and ambient-brightness
 * settings, permission request codes, preference keys and image-source type codes. The lazily
 * built TAG_CONFIDENCE_CONFIG maps a confidence value to tag colors through three back-to-back
 * bands (gray, yellow, green). TagConfidenceConfig.getConfig does the lookup.
 */
package com.quaberel.ovulation.app.module.app

import android.Manifest
import com.quaberel.ovulation.app.module.R
import com.quaberel.ovulation.app.module.common.ContextHolder
import com.quaberel.ovulation.app.module.common.color

object Constants {
    /**
     * 检测模型
     */
    const val MODEL_DETECT = 2

    /**
     * 图片压缩参数
     */
    const val LIMIT_COMPRESS_WIDTH = 5000

    const val LIMIT_COMPRESS_HEIGHT = 5000

    /**
     * 100 * 1000 * 1000 is 100,000,000 bytes; the product fits in Int and is then widened to Long.
     */
    const val LIMIT_COMPRESS_BYTE_SIZE = (100 * 1000 * 1000).toLong()

    /**
     * 相机参数
     */
    const val DEFAULT_EV = -1

    const val LIMIT_SIZE_AUTO = 5

    /**
     * android获取相机权限请求码
     */
    const val RC_CAMERA = 100

    /**
     * 当前环境亮度状态码
     */
    const val AMBIENT_BRIGHTNESS_DARK = 40

    /**
     * 获取环境亮度数值前的等待时间
     */
    const val AMBIENT_BRIGHTNESS_WAIT_SCAN_TIME = 200

    /**
     * 环境亮度过暗时，是否要求用户处理
     */
    const val AMBIENT_BRIGHTNESS_HANDLE_REQUIRED = true

    /**
     * 所需要的权限
     */
    @JvmField
    val ALL_REQUIRED_PERMISSIONS = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_NETWORK_STATE,
    )

    /**
     * 请求权限列表code
     */
    const val RC_REQUIRED_PERMISSIONS = 10086

    /**
     * 语言选项
     */
    const val LANGUAGE = "language"

    const val IS_PRIVACY = "isPrivacy"

    //图片来源类型
    const val TYPE_SCAN = 1
    const val TYPE_ALBUM = 2
    const val TYPE_CAMERA = 3

    const val SERIAL_NUM = "YOUR_SERIAL_NUM"

    const val KEY_GUIDE_VIEW_SHOWN_FLAG = "guide_shown"

    const val PAPER_TYPE = "PaperType"

    const val TESTPAPERTYPE = "TestPaperType"

    /**
     * Built on first read, so ContextHolder.context must already be set by then; the three colors
     * are resolved once and the result is reused on later reads.
     */
    val TAG_CONFIDENCE_CONFIG: TagConfidenceConfig by lazy {
        TagConfidenceConfig()
            .apply {
                val transparent9Gray = ContextHolder.context.color(R.color.transparent_9_gray)
                val transparent9Yellow = ContextHolder.context.color(R.color.transparent_9_yellow)
                val transparent9Green = ContextHolder.context.color(R.color.transparent_9_green)
                // Bands are tried in this insertion order, with the lower bound inclusive and the
                // upper bound exclusive. So 0.3 gets gray, 0.4 gets yellow and 0.65 gets green.
                addConfig(
                    TagColorConfig(
                        0.0f,
                        0.4f,
                        transparent9Gray,
                        transparent9Gray
                    )
                )
                addConfig(
                    TagColorConfig(
                        0.4f,
                        0.65f,
                        transparent9Yellow,
                        transparent9Yellow
                    )
                )
                // A max of -1 leaves this band open above, so 1.0 or any larger value is green; a
                // negative confidence matches no band and getConfig returns null.
                addConfig(
                    TagColorConfig(
                        0.65f,
                        -1f,
                        transparent9Green,
                        transparent9Green
                    )
                )
            }
    }
}
