package com.quaberel.ovulation.app

import com.quaberel.ovulation.app.databinding.ActivityMainBinding
import com.quaberel.ovulation.app.module.activity.BaseActivity
import com.quaberel.ovulation.app.module.config.PermissionConfig
import com.quaberel.ovulation.app.module.permission.PermissionHelper
import com.quaberel.ovulation.app.module.utils.SdkHelper
import com.quaberel.ovulation.app.module.utils.showToast
import com.quaberel.ovulation.app.module.utils.showToastRes

class MainActivity : BaseActivity<ActivityMainBinding>(), PermissionHelper.Callback {

    override fun initView() {
        SdkHelper.setAppKey("YOUR_SDK_KEY")
        binding.btnStart.setOnClickListener(StartClickListener(this))
    }

    /**
     * When the hardware check fails, a toast is shown and no activity is started.
     */
    fun startSdkIfSupported() {
        if (!SdkHelper.isSupported()) {
            showToast("硬件不支持SDK")
        } else {
            startActivity(SdkHelper.createIntent(this))
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // Only request code 10086 is handled, and only when every permission in
        // PermissionConfig.PERMISSIONS is in the granted list, so a partial grant does nothing
        // here.
        if (requestCode == 10086 && perms.containsAll(PermissionConfig.PERMISSIONS.toList())) {
            startSdkIfSupported()
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        if (requestCode == 10086) {
            showToastRes(R.string.permission_required_not_granted)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The super call comes first so the normal AppCompat dispatch still happens, then
        // PermissionHelper routes the result to the Callback methods.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.handleResult(requestCode, permissions, grantResults, this)
    }

    companion object {
        const val DEFAULT_FLAG = 0
    }
}
