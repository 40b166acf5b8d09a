/*
 * Holds two tests run by hand, not checks. app launches the manifest's launcher activity, prints
 * its visible texts and writes a screenshot. plugin acts as the uni-app host for DavidModule
 * through the permission, settings and detect steps, printing what each step shows or records.
 * Each test has a BackendServer on port 8001, started before it and stopped after it. Each also
 * runs on a native-graphics 360x640 dp screen, so drawing yields real pixels.
 */
package com.quaberel.ovulation.app

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.quaberel.backend.BackendServer
import com.quaberel.ovulation.app.module.plugins.DavidModule
import io.dcloud.feature.uniapp.UniSDKInstance
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The two starts, run by hand after the test command (see README):
 * `mvn -q test -Dtest=Start#app` and `mvn -q test -Dtest=Start#plugin`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class Start {

    @Before
    fun startBackend() = BackendServer.start(8001)

    @After
    fun stopBackend() = BackendServer.stop()

    /** Launches the manifest's launcher activity, prints what it shows and writes a PNG of it. */
    @Test
    fun app() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        // The launcher comes from the manifest, so the test follows whichever activity is declared
        // there; the !! fails the test if there is none.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        val root = activity.window.decorView
        println("${launcher.simpleName} shows: ${texts(root)}")
        val png = File("target/start-app.png")
        // The bitmap takes the decor view's laid-out size, which follows the configured
        // qualifiers.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
    }

    /** Does the uni-app host's part for DavidModule: JS call, permissions and results. */
    @Test
    fun plugin() {
        // Registers an external storage directory in the shadow environment before the module
        // runs.
        ShadowEnvironment.addExternalDir("sdcard")
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val module = DavidModule()
        // The module reaches the host through this instance, so its permission requests and
        // started activities are recorded on host.
        module.mUniSDKInstance = UniSDKInstance(host)

        module.startToDetect("zh")
        val asked = shadowOf(host).lastRequestedPermission
        println("permissions asked: ${asked.requestedPermissions.joinToString()}")
        // Granting on the shadow application makes later permission checks pass; passing results
        // to the callback alone does not change them.
        shadowOf(host.application).grantPermissions(*asked.requestedPermissions)
        module.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })

        // All-files access: the module's dialog sends the user to the settings screen.
        val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        // This block runs only when a dialog was shown. After the positive click, the storage
        // permission is granted and the settings request is answered with RESULT_CANCELED and no
        // data.
        if (dialog != null) {
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            // Runs the main looper so work posted by the click, such as starting the activity, is
            // done before it is read.
            ShadowLooper.idleMainLooper()
            val settings = shadowOf(host).nextStartedActivityForResult
            println("started: ${settings.intent.action} for ${settings.requestCode}")
            shadowOf(host.application).grantPermissions(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE)
            module.onActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null)
        }

        // The detect screen was started for a result; its intent is used to build that activity
        // for real, then its request code routes the result back.
        val detect = shadowOf(host).nextStartedActivityForResult
        println("started: ${detect.intent.component?.shortClassName} for ${detect.requestCode}")
        val scan = Robolectric.buildActivity(Class.forName(detect.intent.component!!.className)
            .asSubclass(Activity::class.java), detect.intent).setup().get()
        ShadowLooper.idleMainLooper()
        println("scan screen shows: ${org.robolectric.shadows.ShadowDialog.getLatestDialog()
            ?.window?.decorView?.let { texts(it) }}")
        // Leaves the scan screen with back; whatever result it then holds is handed to the module
        // the way a host would pass it.
        scan.onBackPressed()
        val result = shadowOf(scan)
        module.onActivityResult(detect.requestCode, result.resultCode, result.resultIntent)
        // Prints each event recorded on the instance during the run.
        module.mUniSDKInstance.firedEvents.forEach { println("event: $it") }
    }

    /**
     * Collects the non-blank texts of visible TextViews, depth first. A hidden view hides its
     * whole subtree, and a TextView's children are not searched.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
