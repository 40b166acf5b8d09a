/*
 * Checks which inference backend DavidAIManager picks from a config's soc list for a given
 * hardware string. chip packs a demo config.json into a temporary APK and serves its assets to
 * DavidAIManager through a ContextWrapper set as ContextHolder.context. It then fakes the hardware
 * with ShadowBuild and reruns initConfig. The pick is the detect intent's soc extra, or null when
 * checkChip says no, and the After hook restores the application context.
 */
package com.quaberel.ovulation.app.module.utils

import android.content.ContextWrapper
import android.content.res.AssetManager
import com.quaberel.ovulation.app.module.common.ContextHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class DavidAIManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun realConfig() {
        ContextHolder.context = app
        resetConfig()
    }

    /**
     * The field is static, hence the null receiver; clearing it makes initConfig read the config
     * afresh.
     */
    private fun resetConfig() =
        DavidAIManager::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)

    /** The backend chosen for [hardware] from the config's [soc] list, or null when none fits. */
    private fun chip(hardware: String, soc: String): String? {
        ShadowBuild.setHardware(hardware)
        val apk = File.createTempFile("config", ".apk").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/demo/config.json"))
            it.write("""{"modelName":"m","modelType":2,"soc":"$soc"}""".toByteArray())
        }
        @Suppress("DEPRECATION")
        val assets = AssetManager().apply { addAssetPath(apk.path) }
        ContextHolder.context = object : ContextWrapper(app) {
            override fun getAssets() = assets
        }
        resetConfig()
        DavidAIManager.initConfig("sn")
        return if (DavidAIManager.checkChip()) DavidAIManager.buildDetectIntent(app).getStringExtra("soc") else null
    }

    @Test
    fun qualcommBackendsNeedQcomHardware() {
        // Expected: on qcom hardware dsp wins although listed last, and the case of the hardware
        // string does not matter; other hardware falls back to arm, and with no arm there is no
        // pick.
        assertEquals("dsp", chip("qcom", "arm,adreno-gpu,dsp"))
        assertEquals("adreno-gpu", chip("QCOM", "arm,adreno-gpu"))
        assertEquals("arm", chip("mt6765", "dsp,adreno-gpu,arm"))
        assertEquals(null, chip("mt6765", "dsp,adreno-gpu"))
    }

    @Test
    fun kirinBackendsFollowTheChip() {
        // The same npu entry yields npu150 on kirin970 and npu200 on kirin980, while kirin710 gets
        // neither npu kind.
        assertEquals("npu150", chip("kirin970", "arm,npu-vinci,npu"))
        assertEquals("npu200", chip("kirin980", "arm,npu"))
        assertEquals("arm", chip("kirin710", "npu,arm"))
        for (kirin in listOf("kirin810", "kirin820", "kirin990")) assertEquals("npu-vinci", chip(kirin, "arm,npu-vinci"))
        assertEquals("arm", chip("kirin710", "npu-vinci,arm"))
        assertEquals(null, chip("kirin710", "npu-vinci"))
    }

    @Test
    fun armGpuNeedsOpenCl() {
        // The engine stand-in has no OpenCL runtime.
        assertEquals("arm", chip("mt6765", "arm-gpu,arm"))
        assertEquals(null, chip("mt6765", "arm-gpu"))
    }
}
