/*
 * Presses MainActivity's start button under Robolectric and checks what follows: a request for the
 * required permissions, then either DetectActivity started with extras from the demo/config.json
 * asset, or a toast. The permission answer is fed back through onRequestPermissionsResult by hand.
 * One test swaps ContextHolder's context for one whose assets come from a temporary APK, so every
 * test resets the config flag and restores the context both before and after it runs.
 */
package com.quaberel.ovulation.app

import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.content.res.AssetManager
import com.quaberel.ovulation.app.module.app.Constants
import com.quaberel.ovulation.app.module.common.ContextHolder
import com.quaberel.ovulation.app.module.ui.activity.DetectActivity
import com.quaberel.ovulation.app.module.utils.DavidAIManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    // DavidAIManager reads its config once per process; the sandbox keeps it between tests.
    @Before
    @After
    fun freshConfig() {
        // Clears the private initialized flag by reflection so the next start reads the config
        // again; setBoolean accepts a null receiver only because the field is static.
        DavidAIManager::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        // Puts back the application context that unsupportedSocShowsToast replaces with its
        // wrapper.
        ContextHolder.context = app
    }

    /**
     * Builds the activity through its whole lifecycle, then clicks start. This raises the
     * permission request, or, when the permissions are already held, goes on to the config check.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { it.binding.btnStart.performClick() }

    /**
     * Checks that the request carries the expected code and permission list in order, then answers
     * every permission with the same result.
     */
    private fun askAndAnswer(result: Int): MainActivity {
        val activity = start()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(Constants.RC_REQUIRED_PERMISSIONS, asked.requestCode)
        assertEquals(Constants.ALL_REQUIRED_PERMISSIONS.toList(), asked.requestedPermissions.toList())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { result })
        return activity
    }

    @Test
    fun grantedStartsDetectWithConfig() {
        val activity = askAndAnswer(PackageManager.PERMISSION_GRANTED)
        // The expected extras are read from the same asset path the activity reads, so the test
        // follows that file's content rather than fixed values.
        val config = JSONObject(app.assets.open("demo/config.json").reader().readText())
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(DetectActivity::class.java.name, started.component!!.className)
        assertEquals(config.getString("modelName"), started.getStringExtra("name"))
        assertEquals(config.getInt("modelType"), started.getIntExtra("model_type", -1))
        assertEquals("YOUR_SDK_KEY", started.getStringExtra("serial_num"))
        // Robolectric's hardware is neither qcom nor kirin and has no OpenCL: the config's last choice.
        assertEquals(config.getString("soc").split(",").last(), started.getStringExtra("soc"))
    }

    @Test
    fun refusedShowsToast() {
        val activity = askAndAnswer(PackageManager.PERMISSION_DENIED)
        assertEquals(app.getString(R.string.permission_required_not_granted), ShadowToast.getTextOfLatestToast())
        // nextStartedActivity may be null here; the safe calls make null count as "not
        // DetectActivity".
        assertNotEquals(DetectActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
    }

    @Test
    fun unsupportedSocShowsToast() {
        // Builds a one-entry APK whose config has no soc choice the Robolectric device can take,
        // so start must stop at the hardware check.
        val apk = File.createTempFile("config", ".apk").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/demo/config.json"))
            it.write("""{"modelName":"m","modelType":2,"soc":"dsp,npu-vinci"}""".toByteArray())
        }
        @Suppress("DEPRECATION")
        val assets = AssetManager().apply { addAssetPath(apk.path) }
        ContextHolder.context = object : ContextWrapper(app) {
            override fun getAssets() = assets
        }
        // Granted up front, so start passes no permission request and goes straight to the config
        // check.
        shadowOf(app).grantPermissions(*Constants.ALL_REQUIRED_PERMISSIONS)
        val activity = start()
        assertEquals("硬件不支持SDK", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
