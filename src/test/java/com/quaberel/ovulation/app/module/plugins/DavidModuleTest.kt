/*
 * Tests DavidModule, whose methods are called from JS, against Robolectric shadows and the SDK
 * classes it uses. setUp gives the module a resumed AppCompatActivity wrapped in a UniSDKInstance.
 * events reads back what the module fired through that instance as name-to-params pairs. The
 * detection tests follow one path: a start call stores paper type and language, asks for the
 * required permissions behind a prompt dialog, then asks for all-files access, and only then
 * starts DetectActivity for RC_DETECT, whose result turns into an event.
 */
package com.quaberel.ovulation.app.module.plugins

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import com.baidu.mobstat.StatService
import com.quaberel.ovulation.app.module.R
import com.quaberel.ovulation.app.module.app.Constants
import com.quaberel.ovulation.app.module.bean.DetectToUniBean
import com.quaberel.ovulation.app.module.dialog.PermissionPromptDialog
import com.quaberel.ovulation.app.module.ui.activity.DetectActivity
import com.quaberel.ovulation.app.module.utils.SPUtils
import com.tencent.bugly.crashreport.CrashReport
import com.umeng.commonsdk.UMConfigure
import io.dcloud.feature.uniapp.UniSDKInstance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DavidModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = DavidModule()
    private lateinit var host: AppCompatActivity
    /**
     * A getter, so every read sees all events fired up to that point.
     */
    private val events get() = module.mUniSDKInstance.firedEvents.map { it.name to it.params }
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        ShadowEnvironment.addExternalDir("sdcard")
        // All-files access follows the MANAGE_EXTERNAL_STORAGE permission, as on a device.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_DEFAULT)
        host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The module fires events and starts activities through this instance, so it must be set
        // before any module call.
        module.mUniSDKInstance = UniSDKInstance(host)
    }

    private fun stored(key: String) = SPUtils.getSharedStringData(app, key, "")

    /**
     * Plays the system's part. It checks that the pending request is the required-permissions one,
     * grants those permissions in the shadow app only for a granted result, then hands the module
     * the same result for every permission.
     */
    private fun answer(result: Int) {
        val asked = shadowOf(host).lastRequestedPermission
        assertEquals(Constants.RC_REQUIRED_PERMISSIONS, asked.requestCode)
        assertEquals(Constants.ALL_REQUIRED_PERMISSIONS.toList(), asked.requestedPermissions.toList())
        // Granting here as well keeps later permission checks in step with the results array.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(*asked.requestedPermissions)
        module.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { result })
    }

    /**
     * DetectActivity is started for a result with RC_DETECT, so its answer comes back through
     * onActivityResult.
     */
    private fun assertDetectStarted() {
        val detect = shadowOf(host).nextStartedActivityForResult
        assertEquals(DetectActivity::class.java.name, detect.intent.component!!.className)
        assertEquals(DavidModule.RC_DETECT, detect.requestCode)
    }

    @Test
    fun setUserId() {
        // Bugly takes a user id once the privacy terms are agreed, as JS calls them.
        module.initAgreePrivacy()
        // The id is saved in shared preferences under user_id and is also passed to CrashReport.
        module.setUserId("user-42")
        assertEquals("user-42", stored("user_id"))
        assertEquals("user-42", CrashReport.getUserId())
    }

    @Test
    fun isNotificationEnabled() {
        notifications.setNotificationsEnabled(false)
        // JS gets the strings "0" and "1", not a Boolean.
        assertEquals("0", module.isNotificationEnabled())
        notifications.setNotificationsEnabled(true)
        assertEquals("1", module.isNotificationEnabled())
    }

    @Test
    fun openNotificationSettings() {
        notifications.setNotificationsEnabled(false)
        module.openNotificationSettings()
        val settings = shadowOf(host).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.intent.action)
        assertEquals(app.packageName, settings.intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertEquals(DavidModule.RC_NOTIFICATION_SETTINGS, settings.requestCode)
        notifications.setNotificationsEnabled(true)
        // The system settings screen sets no result: the host hands back RESULT_CANCELED.
        module.onActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("NotificationSettingEvent" to mapOf("Result" to "1")), events)
    }

    @Test
    fun startToDetectAsksForPermissionsAndAllFilesAccess() {
        module.startToDetect("en")
        // startToDetect always stores allType. startUniToDetect stores the type it is given.
        assertEquals("allType", stored(Constants.PAPER_TYPE))
        assertEquals("en", stored(Constants.LANGUAGE))
        assertTrue(ShadowDialog.getLatestDialog() is PermissionPromptDialog)
        answer(PackageManager.PERMISSION_GRANTED)

        // Permissions are granted but all-files access is not, so the module asks for it with an
        // alert. Its positive button opens the system all-files access screen for RC_ACCESS_SD.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("需授权访问SD卡文件", shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val settings = shadowOf(host).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, settings.intent.action)
        assertEquals(DavidModule.RC_ACCESS_SD, settings.requestCode)
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        // Detection still starts after RESULT_CANCELED, because access was granted while the
        // settings screen was open.
        module.onActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null)
        assertDetectStarted()
        // Neither permission step fires an event to JS.
        assertEquals(emptyList<Any>(), events)
    }

    @Test
    fun startUniToDetectRefusedThenAllowed() {
        module.startUniToDetect("zh", "pt")
        assertEquals("pt", stored(Constants.PAPER_TYPE))
        assertEquals("zh", stored(Constants.LANGUAGE))
        // A denial shows a toast and starts no detection.
        answer(PackageManager.PERMISSION_DENIED)
        assertEquals(app.getString(R.string.permission_required_not_granted), ShadowToast.getTextOfLatestToast())
        assertNotEquals(DetectActivity::class.java.name, shadowOf(host).nextStartedActivityForResult?.intent?.component?.className)

        // With everything already granted, the second call skips both prompts and goes straight to
        // detection.
        shadowOf(app).grantPermissions(*Constants.ALL_REQUIRED_PERMISSIONS, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        module.startUniToDetect("zh", "pt")
        assertDetectStarted()
    }

    @Test
    fun detectResultsFireEvents() {
        val bean = DetectToUniBean().apply {
            picCenterFile = "/files/center.jpg"; picOrgFile = "/files/org.jpg"; product = "pt"
            flowerPointX = 12; flowerPointY = 34; models = "[]"; bitmap = "b64"
        }
        // With result code RC_DETECT, an intent holding a resultUni bean gives a ScanResultEvent
        // with the bean's fields, with models sent as "list". A null intent gives an empty
        // ScanResultEvent. RC_NAVIGATION and RESULT_CANCELED both give onNavigation with no
        // params.
        module.onActivityResult(DavidModule.RC_DETECT, DavidModule.RC_DETECT, Intent().putExtra("resultUni", bean))
        module.onActivityResult(DavidModule.RC_DETECT, DavidModule.RC_DETECT, null)
        module.onActivityResult(DavidModule.RC_DETECT, DavidModule.RC_NAVIGATION, null)
        module.onActivityResult(DavidModule.RC_DETECT, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(
            "ScanResultEvent" to mapOf<String, Any>("picCenterFile" to "/files/center.jpg", "picOrgFile" to "/files/org.jpg",
                "product" to "pt", "flowerPointX" to 12, "flowerPointY" to 34, "list" to "[]", "bitmap" to "b64"),
            "ScanResultEvent" to emptyMap(), "onNavigation" to emptyMap(), "onNavigation" to emptyMap()), events)
    }

    @Test
    fun initAgreePrivacy() {
        // The stand-in keeps its state for the whole sandbox: start from unauthorised.
        StatService.setAuthorizedState(host, false)
        StatService.start(host)
        // initAgreePrivacy records the agreement under IS_PRIVACY and leaves StatService started.
        // UMConfigure is initialised only by the second call, initAgreePrivacyafter.
        module.initAgreePrivacy()
        assertTrue(SPUtils.getSharedBooleanData(app, Constants.IS_PRIVACY, false))
        assertTrue(StatService.isStarted())
        module.initAgreePrivacyafter()
        assertTrue(UMConfigure.getInitStatus())
    }

    @Test
    fun onBaiduEvent() {
        module.onBaiduEvent("scan", "start")
        module.onBaiduEvent("result", "pt", 2, mapOf("lang" to "zh"))
        // Events are recorded as id|label|count, plus attributes when given. The two-argument form
        // counts 1.
        assertEquals(listOf("scan|start|1", "result|pt|2|{lang=zh}"), StatService.getEvents().takeLast(2))
    }
}
