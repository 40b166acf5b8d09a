package com.quaberel.ovulation.app.module.permission

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Requests runtime permissions from an Activity or Fragment, with an optional rationale dialog,
 * and reports results through PermissionCallbacks.
 */
object EasyPermissions {
    fun hasPermissions(context: Context, vararg perms: String): Boolean {
        for (perm in perms) {
            val hasPerm: Boolean = ((ContextCompat.checkSelfPermission(context, perm)
                    == PackageManager.PERMISSION_GRANTED))
            if (!hasPerm) {
                return false
            }
        }
        return true
    }

    /**
     * Uses the platform OK and Cancel strings as the rationale dialog's button labels.
     */
    fun requestPermissions(
        `object`: Any, rationale: String,
        requestCode: Int, vararg perms: String,
    ) {
        requestPermissions(
            `object`, rationale,
            android.R.string.ok, android.R.string.cancel, requestCode, *perms
        )
    }

    fun requestPermissions(
        `object`: Any,
        rationale: String,
        positiveButton: Int,
        negativeButton: Int,
        requestCode: Int,
        vararg perms: String,
    ) {
        // Throws IllegalArgumentException before any dialog or request when the caller is neither
        // an Activity nor a Fragment.
        checkCallingObjectSuitability(`object`)

        var shouldShowRationale = false
        // The rationale dialog is shown if any single permission needs a rationale. Every
        // permission is still queried, because the loop does not stop early.
        for (perm in perms) {
            shouldShowRationale = (shouldShowRationale
                    || shouldShowRequestPermissionRationale(`object`, perm))
        }
        if (shouldShowRationale) {
            // A Fragment that is not attached has no Activity. The method then returns without
            // requesting or reporting anything.
            val context = getActivity(`object`) ?: return
            // Only the positive button sends the system request. Negative and back-press or
            // outside-touch both report every requested permission as denied without asking the
            // system.
            AlertDialog.Builder(context)
                .setMessage(rationale)
                .setPositiveButton(positiveButton) { dialog, which ->
                    executePermissionsRequest(
                        `object`, perms, requestCode
                    )
                }
                .setNegativeButton(negativeButton) { dialog, which ->
                    if (`object` is PermissionCallbacks) {
                        `object`.onPermissionsDenied(
                            requestCode, perms.toMutableList()
                        )
                    }
                }
                .setOnCancelListener({ dialog ->
                    if (`object` is PermissionCallbacks) {
                        `object`.onPermissionsDenied(
                            requestCode, perms.toMutableList()
                        )
                    }
                })
                .create()
                .show()
        } else {
            executePermissionsRequest(`object`, perms, requestCode)
        }
    }

    /**
     * Handle the result of a permission request, should be called from the calling [Activity]'s
     * [ActivityCompat.OnRequestPermissionsResultCallback.onRequestPermissionsResult] callback
     *
     *
     * If any permission was granted, [PermissionCallbacks.onPermissionsGranted] will be called,
     * adding the granted permissions to the `perms` parameter.
     *
     *
     * If any permission was denied, [PermissionCallbacks.onPermissionsDenied] will be called,
     * adding the denied permissions to the `perms` parameter.
     */
    fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray, `object`: Any,
    ) {
        checkCallingObjectSuitability(`object`)

        // grantResults is read index by index alongside permissions, so it must be at least as
        // long. An empty permissions array reports nothing at all.
        val granted: MutableList<String> = ArrayList<String>()
        val denied: MutableList<String> = ArrayList<String>()
        var i: Int = 0
        val size: Int = permissions.size
        while (i < size) {
            val perm: String = permissions[i]
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(perm)
            } else {
                denied.add(perm)
            }
            i++
        }

        // Report granted permissions, if any.
        if (!granted.isEmpty()) {
            if (`object` is PermissionCallbacks) {
                `object`.onPermissionsGranted(requestCode, granted)
            }
        }

        // Report denied permissions, if any.
        if (!denied.isEmpty()) {
            if (`object` is PermissionCallbacks) {
                `object`.onPermissionsDenied(requestCode, denied)
            }
        }

        // If 100% successful, report that all permissions were granted
        if (!granted.isEmpty() && denied.isEmpty()) {
            if (`object` is PermissionCallbacks) {
                `object`.onPermissionsAllGranted()
            }
        }
    }

    /**
     * Interface to be implemented by the calling activity or fragment in order to receive event callbacks.
     *
     *
     * Each method has a `List<String>` parameter which will contain all permissions in the
     * given category (granted/denied).  This may be useful if you are requesting multiple
     * permissions at once.
     */
    interface PermissionCallbacks {
        fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>)

        fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>)

        fun onPermissionsAllGranted()
    }


    /**
     * Types other than Activity or Fragment never get a rationale.
     */
    private fun shouldShowRequestPermissionRationale(`object`: Any, perm: String): Boolean {
        if (`object` is Activity) {
            return ActivityCompat.shouldShowRequestPermissionRationale(`object`, perm)
        } else if (`object` is Fragment) {
            return `object`.shouldShowRequestPermissionRationale(perm)
        }
        return false
    }


    fun executePermissionsRequest(`object`: Any, perms: Array<out String>, requestCode: Int) {
        // This method is public, so it checks the caller again instead of relying on
        // requestPermissions.
        checkCallingObjectSuitability(`object`)

        if (`object` is Activity) {
            ActivityCompat.requestPermissions(`object`, perms, requestCode)
        } else if (`object` is Fragment) {
            `object`.requestPermissions(perms, requestCode)
        }
    }

    private fun getActivity(`object`: Any): Activity? {
        if (`object` is Activity) {
            return `object`
        } else if (`object` is Fragment) {
            return `object`.getActivity()
        } else {
            return null
        }
    }


    private fun checkCallingObjectSuitability(`object`: Any?) {
        // Make sure Object is an Activity or Fragment
        val isActivity: Boolean = `object` is Activity
        val isSupportFragment: Boolean = `object` is Fragment

        // Null also fails this check, because null is neither an Activity nor a Fragment.
        require(!(!isSupportFragment && !isActivity)) { "Caller must be an Activity or a Fragment." }
    }
}
