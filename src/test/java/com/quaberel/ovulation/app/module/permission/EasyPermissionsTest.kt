/*
 * Checks how EasyPermissions turns a permission result into callbacks on a host, and when its
 * rationale dialog leads to a real system request. Host records every callback as a string in
 * calls. route clears that list, feeds one result per permission for request code 7, and returns
 * the list, so each assertion compares the exact callbacks and their order.
 */
package com.quaberel.ovulation.app.module.permission

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.RECORD_AUDIO
import android.content.DialogInterface
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class EasyPermissionsTest {
    /**
     * Each callback appends a line such as "granted 7 [..]", so grouping and order can be compared
     * as plain strings.
     */
    class Host : AppCompatActivity(), EasyPermissions.PermissionCallbacks {
        val calls = mutableListOf<String>()
        override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) { calls += "granted $requestCode $perms" }
        override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) { calls += "denied $requestCode $perms" }
        override fun onPermissionsAllGranted() { calls += "all" }
    }

    /**
     * Lazy, so the activity is built only inside a test under the Robolectric runner. setup()
     * takes it through create, start and resume.
     */
    private val host by lazy { Robolectric.buildActivity(Host::class.java).setup().get() }
    private val perms = arrayOf(CAMERA, READ_PHONE_STATE, RECORD_AUDIO)

    /**
     * Results pair with perms by index: route(GRANTED, DENIED, GRANTED) grants CAMERA and
     * RECORD_AUDIO and denies READ_PHONE_STATE.
     */
    private fun route(vararg results: Int): List<String> {
        host.calls.clear()
        EasyPermissions.onRequestPermissionsResult(7, perms, results, host)
        return host.calls
    }

    @Test
    fun resultsAreRoutedByOutcome() {
        assertEquals(listOf("granted 7 [$CAMERA, $RECORD_AUDIO]", "denied 7 [$READ_PHONE_STATE]"),
            route(PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED))
        // "all" follows the granted call only when every result is granted. When all are denied,
        // there is a single denied call and no granted one.
        assertEquals(listOf("granted 7 ${perms.toList()}", "all"), route(PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED))
        assertEquals(listOf("denied 7 ${perms.toList()}"), route(PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_DENIED))
        // A receiver that does not implement PermissionCallbacks is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            EasyPermissions.onRequestPermissionsResult(7, perms, IntArray(3), Any())
        }
    }

    @Test
    fun rationaleDialogAsksOnlyOnPositive() {
        // One permission of three needing a rationale is enough for the dialog.
        shadowOf(host.packageManager).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true)
        // Each call makes a new request, so each dialog() shows a fresh rationale dialog.
        fun dialog(): AlertDialog {
            EasyPermissions.requestPermissions(host, "why", 9, *perms)
            return ShadowDialog.getLatestDialog() as AlertDialog
        }

        // The negative button and a cancel each report the whole set as denied, which gives two
        // identical lines, and neither asks the system for anything.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        dialog().cancel()
        ShadowLooper.idleMainLooper()
        assertEquals(List(2) { "denied 9 ${perms.toList()}" }, host.calls)
        assertNull(shadowOf(host).lastRequestedPermission)

        // Only the positive button goes on to the system request, with the same code 9 and all
        // three permissions.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val asked = shadowOf(host).lastRequestedPermission
        assertEquals(9, asked.requestCode)
        assertEquals(perms.toList(), asked.requestedPermissions.toList())
    }
}
