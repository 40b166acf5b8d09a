/*
 * Reads the detection model settings from the bundled asset demo/config.json once, picks the
 * inference chip the device supports, and packs the model name, type, serial number and chosen soc
 * into an Intent for DetectActivity. initConfig must run before buildDetectIntent. Otherwise soc
 * stays null and name stays empty.
 */
package com.quaberel.ovulation.app.module.utils

import android.content.Context
import android.content.Intent
import android.os.Build

import com.baidu.ai.edge.core.base.CallException
import com.baidu.ai.edge.core.infer.InferManager
import com.baidu.ai.edge.core.util.FileUtil
import com.quaberel.ovulation.app.module.common.ContextHolder
import com.quaberel.ovulation.app.module.ui.activity.DetectActivity

import org.json.JSONObject

object DavidAIManager {
    private var name: String = ""
    private var type: Int = 0
    private var apiUrl: String? = null
    private var ak: String? = null
    private var sk: String? = null
    private var soc: String? = null
    private var serialNo: String = ""

    /**
     * Set only after a successful parse and chip check, so a failed initConfig can be retried by
     * calling it again.
     */
    private var initialized = false

    /**
     * Filled from the comma-separated "soc" value. Entries are not trimmed, so "dsp, arm" gives "
     * arm", which no check below matches.
     */
    private val socList = ArrayList<String>()

    @JvmStatic
    fun initConfig(serialNo: String){
        if (initialized) return
        // Stored before parsing, so it is kept even when the config cannot be read.
        this.serialNo = serialNo
        try {
            val config = FileUtil.readAssetFileUtf8String(ContextHolder.context.assets, "demo/config.json")
            val json = JSONObject(config)
            name = json.getString("modelName")
            type = json.getInt("modelType")
            // When apiUrl is present, ak and sk are also required; a missing one throws and leaves
            // the manager uninitialized.
            if (json.has("apiUrl")) {
                apiUrl = json.getString("apiUrl")
                ak = json.getString("ak")
                sk = json.getString("sk")
            }
            val socConfig = json.getString("soc")
            socList.clear()
            socList.addAll(socConfig.split(","))
        }catch (e: Exception) {
            initialized = false
            return
        }
        checkChip()
        initialized = true
    }

    @JvmStatic
    fun checkChip(): Boolean {
        // The dsp and adreno-gpu choices need Build.HARDWARE to equal "qcom", ignoring case.
        if (socList.contains("dsp") && Build.HARDWARE.equals("qcom", true)) {
            soc = "dsp"
            return true
        }
        if (socList.contains("adreno-gpu") && Build.HARDWARE.equals("qcom", true)) {
            soc = "adreno-gpu"
            return true
        }

        if (socList.contains("npu")) {
            if (Build.HARDWARE.contains("kirin970")) {
                soc = "npu150"
                return true
            }
            if (Build.HARDWARE.contains("kirin980")) {
                soc = "npu200"
                return true
            }
        }

        if (socList.contains("npu-vinci")) {
            if (Build.HARDWARE.contains("kirin810")) {
                soc = "npu-vinci"
                return true
            }
            if (Build.HARDWARE.contains("kirin820")) {
                soc = "npu-vinci"
                return true
            }
            if (Build.HARDWARE.contains("kirin990")) {
                soc = "npu-vinci"
                return true
            }
        }

        if (socList.contains("arm-gpu")) {
            try {
                // A CallException from the OpenCL probe is ignored, and the check falls through to
                // plain arm.
                if (InferManager.isSupportOpencl()) {
                    soc = "arm-gpu"
                    return true
                }
            } catch (e: CallException) {
            }
        }

        if (socList.contains("arm")) {
            soc = "arm"
            return true
        }
        return false
    }

    @JvmStatic
    fun buildDetectIntent(context: Context): Intent {
        val intent =  Intent(context, DetectActivity::class.java)
        intent.putExtra("name", name)
        intent.putExtra("model_type", type)
        intent.putExtra("serial_num", serialNo)
        // soc may be null if initConfig failed or no chip matched.
        intent.putExtra("soc", soc)
        return intent
    }

}
