package com.quaberel.ovulation.app

import android.view.View
import com.quaberel.ovulation.app.module.app.Constants
import com.quaberel.ovulation.app.module.permission.EasyPermissions

/**
 * The launcher's Start button: asks for the required permissions with request code 10086, whose
 * result comes back to [MainActivity]'s callbacks, or starts the SDK when they are already granted.
 */
class StartClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (EasyPermissions.hasPermissions(activity, *Constants.ALL_REQUIRED_PERMISSIONS)) {
            activity.startSdkIfSupported()
        } else {
            val message = activity.getString(R.string.permission_required, activity.getString(R.string.camera_read))
            EasyPermissions.requestPermissions(activity, message, Constants.RC_REQUIRED_PERMISSIONS, *Constants.ALL_REQUIRED_PERMISSIONS)
        }
    }
}
