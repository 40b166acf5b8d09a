package com.quaberel.ovulation.app

import com.quaberel.ovulation.app.databinding.ActivityMainBinding
import com.quaberel.ovulation.app.module.app.Constants
import com.quaberel.ovulation.app.module.base.activity.BaseActivity
import com.quaberel.ovulation.app.module.common.toast
import com.quaberel.ovulation.app.module.permission.EasyPermissions
import com.quaberel.ovulation.app.module.utils.DavidAIManager

class MainActivity : BaseActivity<ActivityMainBinding>(), EasyPermissions.PermissionCallbacks {

    override fun initView() {
        DavidAIManager.initConfig("YOUR_SDK_KEY")
        binding.btnStart.setOnClickListener(StartClickListener(this))
    }

    /**
     * When the hardware check fails, a toast is shown and no activity is started.
     */
    fun startSdkIfSupported() {
        if (!DavidAIManager.checkChip()) {
            toast("硬件不支持SDK")
        } else {
            startActivity(DavidAIManager.buildDetectIntent(this))
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // Only request code 10086 is handled, and only when every permission in
        // Constants.ALL_REQUIRED_PERMISSIONS is in the granted list, so a partial grant does nothing
        // here.
        if (requestCode == Constants.RC_REQUIRED_PERMISSIONS && perms.containsAll(Constants.ALL_REQUIRED_PERMISSIONS.toList())) {
            startSdkIfSupported()
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        if (requestCode == Constants.RC_REQUIRED_PERMISSIONS) {
            toast(getString(R.string.permission_required_not_granted))
        }
    }

    override fun onPermissionsAllGranted() {}

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The super call comes first so the normal AppCompat dispatch still happens, then
        // EasyPermissions routes the result to the PermissionCallbacks methods.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    companion object {
        const val DEFAULT_FLAG = 0
    }
}
