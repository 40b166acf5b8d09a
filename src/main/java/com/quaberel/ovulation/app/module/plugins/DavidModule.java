/*
 * Exposes native Android features to a uni-app JavaScript layer: storing a user id, checking and
 * opening notification settings, launching a detection screen, and starting analytics after
 * privacy consent. Detection passes through gates in order. startUniToDetect checks runtime
 * permissions, requestAllFilesAccess then checks all-files storage access on Android 11+, and only
 * when both pass does realStartToDetect launch the detection activity. A gate that must wait for
 * the user returns early, and the flow resumes from onRequestPermissionsResult or
 * onActivityResult, which re-run the remaining gates. Results go back to JavaScript as global
 * events fired through mUniSDKInstance, the UniModule field all these methods share.
 */
package com.quaberel.ovulation.app.module.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.baidu.mobstat.StatService;
import com.quaberel.ovulation.app.module.R;
import com.quaberel.ovulation.app.module.app.Constants;
import com.quaberel.ovulation.app.module.bean.DetectToUniBean;
import com.quaberel.ovulation.app.module.common.ContextHolder;
import com.quaberel.ovulation.app.module.dialog.PermissionPromptDialog;
import com.quaberel.ovulation.app.module.permission.EasyPermissions;
import com.quaberel.ovulation.app.module.utils.CrashManager;
import com.quaberel.ovulation.app.module.utils.DavidAIManager;
import com.quaberel.ovulation.app.module.utils.LanguageUtils;
import com.quaberel.ovulation.app.module.utils.SPUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DavidModule extends UniModule {
    /**
     * Codes for the screens this module starts; they must stay distinct from each other and from
     * Activity.RESULT_CANCELED (0), since onActivityResult branches on them.
     */
    public static final int RC_NOTIFICATION_SETTINGS = 10011;
    public static final int RC_DETECT = 10010;
    public static final int RC_NAVIGATION = 10012;
    public static final int RC_ACCESS_SD = 10013;

    /**
     * Set android user id.
     */
    @UniJSMethod(uiThread = false)
    public void setUserId(String userId) {
        CrashManager.INSTANCE.setUserId(userId);
        SPUtils.INSTANCE.setSharedStringData(ContextHolder.INSTANCE.getContext(), "user_id", userId);
    }

    /**
     * Check notification setting; returns "1" if enabled, else "0".
     */
    @UniJSMethod(uiThread = false)
    public String isNotificationEnabled() {
        // Uses the application context from ContextHolder rather than the module's Activity, so
        // the check works off the UI thread (uiThread = false) and from onActivityResult.
        boolean notificationEnabled = NotificationManagerCompat.from(ContextHolder.INSTANCE.getContext()).areNotificationsEnabled();
        return notificationEnabled ? "1" : "0";
    }

    @UniJSMethod(uiThread = true)
    public void openNotificationSettings() {
        // Only an Activity can start another for a result; with any other context the call does
        // nothing and no NotificationSettingEvent is fired.
        Context context = mUniSDKInstance.getContext();
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            Intent intent = new Intent();
            try {
                // Android 8.0 (O) and later take the package through Settings.EXTRA_APP_PACKAGE,
                // while older releases read the "app_package" and "app_uid" extras on the same
                // action string.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, activity.getApplicationInfo().uid);
                } else {
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("app_package", activity.getPackageName());
                    intent.putExtra("app_uid", activity.getApplicationInfo().uid);
                }
                // Started for a result so that returning from settings reaches onActivityResult
                // with RC_NOTIFICATION_SETTINGS, which re-reads the setting and reports it.
                activity.startActivityForResult(intent, RC_NOTIFICATION_SETTINGS);
            } catch (Exception e) {
                // If no screen handles the notification intent, the same Intent is reused to open
                // the app's details page, so its earlier extras stay attached. A second failure is
                // swallowed, leaving the call with no effect.
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.putExtra("package", activity.getPackageName());
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                try {
                    activity.startActivityForResult(intent, RC_NOTIFICATION_SETTINGS);
                } catch (Exception e2) {
                }
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void startUniToDetect(String language, String paperType) {
        // Ignores the call unless the module runs inside an Activity, which the permission request
        // and the activity launch below need.
        if (mUniSDKInstance.getContext() == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        Activity context = (Activity) mUniSDKInstance.getContext();
        // Stored before the permission branches, so the paper type is recorded whichever callback
        // later starts detection.
        SPUtils.INSTANCE.setSharedStringData(context, "PaperType", paperType);
        LanguageUtils.switchLanguage(language, context);
        // When any required permission is missing, a prompt dialog is shown and a system request
        // is made; the flow resumes in onRequestPermissionsResult under
        // Constants.RC_REQUIRED_PERMISSIONS.
        if (!EasyPermissions.INSTANCE.hasPermissions(context, Constants.ALL_REQUIRED_PERMISSIONS)) {
            showPermission(context, "电话通讯录和储存功能权限使用说明：\n申请获取您的电话、通讯录权限，以使用AI识别功能；申请获取储存功能，以使用相机及图片保存功能。");
            StringBuilder builder = new StringBuilder();
            for (String permission : Constants.ALL_REQUIRED_PERMISSIONS)
                builder.append(permission).append('\n');
            builder.deleteCharAt(builder.length() - 1);
            String name = context.getString(R.string.camera_read);
            String message = context.getString(R.string.permission_required, name);
            EasyPermissions.INSTANCE.requestPermissions(context, message, Constants.RC_REQUIRED_PERMISSIONS, Constants.ALL_REQUIRED_PERMISSIONS);
        } else {
            // True means the all-files dialog was shown, so detection waits for onActivityResult
            // with RC_ACCESS_SD.
            if (requestAllFilesAccess()) {
                return;
            }
            realStartToDetect(context);
        }
    }

    @UniJSMethod(uiThread = true)
    public void startToDetect(String language) {
        // Detection started without a chosen paper type stores "allType".
        startUniToDetect(language, "allType");
    }

    private void realStartToDetect(Activity activity) {
        // Every path into detection runs through here, so initConfig always runs before
        // buildDetectIntent.
        DavidAIManager.initConfig("YOUR_DAVID_SDK_APP_ID");
        // The detection screen reports back through its result code (RC_DETECT or RC_NAVIGATION),
        // not the request code.
        activity.startActivityForResult(DavidAIManager.buildDetectIntent(activity), RC_DETECT);
    }

    private static final int ERROR_SCAN_NO_RESULT = -10;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RC_DETECT and RC_NAVIGATION are matched against resultCode, while RC_NOTIFICATION_SETTINGS
        // and RC_ACCESS_SD are matched against requestCode.
        if (resultCode == RC_DETECT) {
            Log.e("TAG", "===onNavigationOnClick=222====");
            DetectToUniBean detectToUniBean = null;
            if (data != null) {
                // The result arrives as a serialized DetectToUniBean under "resultUni"; a missing
                // intent or extra leaves it null.
                detectToUniBean = (DetectToUniBean) data.getSerializableExtra("resultUni");
            }
            Map<String, Object> params = new HashMap<>();
            // Without a result the event still fires, with no fields.
            if (detectToUniBean != null) {
                params.put("picCenterFile", detectToUniBean.getPicCenterFile());
                params.put("picOrgFile", detectToUniBean.getPicOrgFile());
                params.put("product", detectToUniBean.getProduct());
                params.put("flowerPointX", detectToUniBean.getFlowerPointX());
                params.put("flowerPointY", detectToUniBean.getFlowerPointY());
                // Values are passed on exactly as the bean returns them, with no conversion, under
                // "list" for its models and "bitmap" for its bitmap.
                params.put("list", detectToUniBean.getModels());
                params.put("bitmap", detectToUniBean.getBitmap());
            }
            mUniSDKInstance.fireGlobalEventCallback("ScanResultEvent", params);
        } else if (resultCode == RC_NAVIGATION || (resultCode == Activity.RESULT_CANCELED && requestCode != RC_ACCESS_SD && requestCode != RC_NOTIFICATION_SETTINGS)) {
            Map<String, Object> params = new HashMap<>();
            mUniSDKInstance.fireGlobalEventCallback("onNavigation", params);
        } else if (requestCode == RC_NOTIFICATION_SETTINGS) {
            // The setting is read again after the user returns, so the event carries the current
            // state, "1" or "0".
            String result = isNotificationEnabled();
            Map<String, Object> params = new HashMap<>();
            params.put("Result", result);
            mUniSDKInstance.fireGlobalEventCallback("NotificationSettingEvent", params);
        } else if (requestCode == RC_ACCESS_SD) {
            if (mUniSDKInstance.getContext() == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
                return;
            }
            // Leaving the settings screen without granting access asks again.
            if (requestAllFilesAccess()) {
                return;
            }
            realStartToDetect((Activity) mUniSDKInstance.getContext());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The superclass handles the result first; this module continues only for the request code
        // it used.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != Constants.RC_REQUIRED_PERMISSIONS)
            return;
        //Get the final permissions granted.
        List<String> permissionList = new ArrayList<>(permissions.length);
        // grantResults is parallel to permissions, and every permission must be granted. An empty
        // result (an interrupted request) grants nothing.
        for (int i = 0; i < permissions.length; i++)
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                permissionList.add(permissions[i]);
        // Example: two permissions with grants {GRANTED, DENIED} give a list of size 1, not 2, so
        // the toast is shown and detection does not start.
        if (permissions.length > 0 && permissionList.size() == permissions.length) {
            // On Android 11+ runtime permissions are not enough, so the all-files gate runs next,
            // as it does in startUniToDetect.
            if (requestAllFilesAccess()) {
                return;
            }
            // Continue action.
            if (mUniSDKInstance.getContext() == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
                return;
            }
            realStartToDetect((Activity) mUniSDKInstance.getContext());
        } else
            Toast.makeText(mUniSDKInstance.getContext(), R.string.permission_required_not_granted, Toast.LENGTH_SHORT).show();
    }

    private boolean requestAllFilesAccess() {
        final Context context = mUniSDKInstance.getContext();
        // Only Android 11 (R) and later have the all-files-access setting; older releases always
        // return false here, so callers go straight to detection.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R
                && !Environment.isExternalStorageManager()) {
            // Not cancelable, so the dialog closes only through one of its two buttons.
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
            builder.setMessage("需授权访问SD卡文件");
            builder.setCancelable(false);
            builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The system all-files-access screen returns to onActivityResult with
                    // RC_ACCESS_SD, which checks access again.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    ((Activity) context).startActivityForResult(intent, RC_ACCESS_SD);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling only closes the dialog; no event is fired and detection does not
                    // start.
                    dialog.dismiss();
                }
            });
            builder.show();
            // True tells the caller to stop; from here the dialog, not the caller, carries the
            // flow on.
            return true;
        }
        return false;
    }

    @UniJSMethod(uiThread = true)
    public void initAgreePrivacy() {
        Context context = mUniSDKInstance.getContext();
        // Consent is recorded under "isPrivacy" before Baidu statistics and crash reporting start,
        // and these run only when the JavaScript side reports agreement.
        SPUtils.INSTANCE.setSharedBooleanData(context, "isPrivacy", true);
        StatService.setAuthorizedState(context, true);
        StatService.start(context);
        CrashManager.INSTANCE.init(context, false);
    }

    @UniJSMethod(uiThread = true)
    public void initAgreePrivacyafter() {
        Context context = mUniSDKInstance.getContext();
        // Umeng setup is a separate call from initAgreePrivacy, so the JavaScript side chooses
        // when it runs; after setup, page views are collected automatically.
        UMConfigure.setLogEnabled(true);
        UMConfigure.init(context, "YOUR_UMENG_APP_KEY", "DAVID-android", UMConfigure.DEVICE_TYPE_PHONE, "");
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }

    @UniJSMethod(uiThread = true)
    public void onBaiduEvent(String eventId,String label) {
        // Both overloads are exposed to JavaScript as onBaiduEvent; the longer one also forwards a
        // count and an attribute map to StatService.
        StatService.onEvent(mUniSDKInstance.getContext(), eventId, label);
    }

    @UniJSMethod(uiThread = true)
    public void onBaiduEvent(String eventId,String label, int acc, Map<String,String> attributes) {
        StatService.onEvent(mUniSDKInstance.getContext(), eventId, label,acc,attributes);
    }

    public static void showPermission(Context context, String message) {
        // Static, so it works without a module instance; it only shows the prompt and requests no
        // permission itself.
        PermissionPromptDialog permissionPromptDialog = new PermissionPromptDialog(context, message);
        permissionPromptDialog.show();
    }
}
