/*
 * Stands in for the uni-app SDK's io.dcloud.feature.uniapp.common.UniModule (not served by any
 * registry): the base of a native module. The host sets mUniSDKInstance and forwards the host
 * activity's results to the module.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
