/*
 * Runs a camera screen that loads an on-device detection model, keeps capturing preview frames and
 * checks each one for a test paper, and also lets the user submit a photo from the camera app or
 * the album for the same check. Startup runs from onCreate's permission request to init, which
 * builds detectManager on a pool thread and then starts the auto-capture loop. Both the loop and
 * external pictures go through resolveDetectResult and viewModel.checkDetectResult, and a passing
 * result is handed to the view model through checkAndStartToShowDetectResult. LiveData observers
 * then show dialogs or finish the activity with a result. The flags isProcessingExternalPicture,
 * isProcessingAutoDetectPicture, detectResultDisplaying, guideViewShown and anyDialogDisplaying
 * are written from both the UI thread and pool tasks, and the loop captures only while all of them
 * are false.
 */
package com.quaberel.ovulation.app.module.ui.activity

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Bundle
import android.os.SystemClock
import android.text.SpannableString
import android.util.Log
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.baidu.ai.edge.core.base.BaseException
import com.baidu.ai.edge.core.ddk.DDKConfig
import com.baidu.ai.edge.core.ddk.DDKDaVinciConfig
import com.baidu.ai.edge.core.ddk.DDKManager
import com.baidu.ai.edge.core.ddk.DavinciManager
import com.baidu.ai.edge.core.detect.DetectInterface
import com.baidu.ai.edge.core.detect.DetectionResultModel
import com.baidu.ai.edge.core.infer.ArmGpuConfig
import com.baidu.ai.edge.core.infer.InferConfig
import com.baidu.ai.edge.core.infer.InferManager
import com.baidu.ai.edge.core.snpe.SnpeConfig
import com.baidu.ai.edge.core.snpe.SnpeGpuConfig
import com.baidu.ai.edge.core.snpe.SnpeManager
import com.baidu.ai.edge.core.util.Util
import com.gyf.immersionbar.ImmersionBar
import com.quaberel.ovulation.app.module.R
import com.quaberel.ovulation.app.module.api.response.DetectResultData
import com.quaberel.ovulation.app.module.app.Constants
import com.quaberel.ovulation.app.module.base.activity.BaseActionBarActivity
import com.quaberel.ovulation.app.module.bean.BackObj
import com.quaberel.ovulation.app.module.camera.OnAmbientBrightnessChangedListener
import com.quaberel.ovulation.app.module.camera.TakePictureListener
import com.quaberel.ovulation.app.module.common.ContextHolder
import com.quaberel.ovulation.app.module.common.dp2px
import com.quaberel.ovulation.app.module.common.toJson
import com.quaberel.ovulation.app.module.common.toast
import com.quaberel.ovulation.app.module.databinding.ActivityDetectBinding
import com.quaberel.ovulation.app.module.listener.DetectListener
import com.quaberel.ovulation.app.module.listener.ListListener
import com.quaberel.ovulation.app.module.model.BasePolygonResultModel
import com.quaberel.ovulation.app.module.model.DetectResultModel
import com.quaberel.ovulation.app.module.permission.EasyPermissions
import com.quaberel.ovulation.app.module.ui.fragment.DetectFailureDialogFragment
import com.quaberel.ovulation.app.module.ui.fragment.DetectResultFragment
import com.quaberel.ovulation.app.module.ui.fragment.FriendlyDialogFragment
import com.quaberel.ovulation.app.module.ui.fragment.SelectPictureDialogFragment
import com.quaberel.ovulation.app.module.utils.FileProviderCompat
import com.quaberel.ovulation.app.module.utils.OpenAlbum
import com.quaberel.ovulation.app.module.utils.PausedAction
import com.quaberel.ovulation.app.module.utils.SPUtils
import com.quaberel.ovulation.app.module.utils.ThreadPoolManager
import com.quaberel.ovulation.app.module.utils.ViewModelObserverHandler
import com.quaberel.ovulation.app.module.viewmodel.DetectViewModel
import java.io.File
import java.io.Serializable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * 检测类页面
 */
class DetectActivity : BaseActionBarActivity<ActivityDetectBinding>(),
    EasyPermissions.PermissionCallbacks, View.OnClickListener,
    SelectPictureDialogFragment.OperationListener, OnAmbientBrightnessChangedListener {
    private var name: String? = null
    private var paperType: String? = null
    /**
     * Model kind, taken from the model_type extra. Only Constants.MODEL_DETECT builds, runs or
     * releases a detector.
     */
    var model = 0
    /**
     * Backend code derived from the soc extra in initIntentData. initManager switches on it to
     * pick the SDK config and manager class.
     */
    private var platform = 0
    var isProcessingAutoDetectPicture = false        // 是否正在处理自动检测图片
    /**
     * Set when the picture dialog opens or while an external picture is being checked. While it is
     * true the auto-capture loop takes no frames.
     */
    var isProcessingExternalPicture = false         // 是否正在处理外部图片
    /**
     * Used once by showLoadingDialog, which then resets it to null.
     */
    private var processingExternalPictureLoadingText: Int? = null    // 处理外部图片过程显示的加载文字
    /**
     * Set while a result is being checked or handed off, and cleared when a check fails or the
     * result dialog closes. It pauses the loop, and while it is set handlePictureDetectResult
     * drops a second external result.
     */
    var detectResultDisplaying = false
    /**
     * Mirrors the guide view's visibility through its callback. While it is true, results from the
     * loop and from external pictures are ignored.
     */
    var guideViewShown = false
    private var modelLoadSuccess = false
    private var canAutoRun = false
    /**
     * Threshold passed to detect for loop frames. initManager sets it to the config's recommended
     * confidence, and it stays at 0.3 if building failed before a config was read. External
     * pictures use 0 instead.
     */
    var realtimeConfidence = 0F
    /**
     * Null until initManager builds a manager. While it is null, onDetectBitmap answers with a
     * null result.
     */
    private var detectManager: DetectInterface? = null
    private val viewModel: DetectViewModel by viewModels()
    /**
     * True while the failure dialog is up or its retry path is running. It pauses the loop.
     */
    private var anyDialogDisplaying = false
    /**
     * Keeps the auto-capture loop running. It is cleared in onBackPressed, in the uni handoff and
     * in onDestroy, and is never set back to true.
     */
    private var autoTakeFlag = true

    private var mTestPaperBean: BackObj? = null
    /**
     * Lets the uni handoff observer run its finishing block only once, even if the LiveData emits
     * again.
     */
    private var isTag = true
    /**
     * Key/value pairs from the test-paper JSON, passed to checkDetectResult. It is first read from
     * the stored TestPaperType string and then replaced each time mTestPaperBean emits. It is null
     * when the text does not parse.
     */
    var map: HashMap<String, Any>? = null

    override fun createViewModel(): DetectViewModel {
        return viewModel
    }

    /**
     * Permissions are requested first because init, which loads the model and starts the loop, is
     * reached only through requestRequiredPermissions and onPermissionsGranted.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestRequiredPermissions()
    }

    override fun initViewModel() {
        super.initViewModel()
        ViewModelObserverHandler.registerLiveDataObserver(viewModel, this)
        // Each emission is a (type, bitmap) pair. A null pair becomes type 0 with a null bitmap,
        // which handlePictureDetectResult treats as a cancelled pick.
        viewModel.externalBitmapLiveData.observe(this) {
            handlePictureDetectResult(it?.first ?: 0, it?.second)
        }
        // Failure message for an external picture. The loading dialog always closes, but the
        // failure dialog opens only when the first element is non-null.
        viewModel.externalPictureDetectMessageLiveData.observe(
            this
        ) {
            dismissLoadingDialog()
            Log.e("=========", "==========33333=========")
            it.first?.let { it1 ->
                showDetectFailureDialog(
                    it1,
                    it.second, false
                )
            }
        }

        // Blank messages are skipped so the last useful tip stays on screen.
        viewModel.scanModePictureDetectMessageLiveData
            .observe(this) {
                if (!it.isNullOrBlank()) {
                    binding.tvTip.text = it
                }
            }

        // Fires after onBackPressed asked the view model to quit while a detection was running.
        // The model is released only at this point, and the base back handling is called directly
        // so this class's override is not run again.
        viewModel.quitSigningLiveData.observe(this) {
            if (it == true) {
                dismissLoadingDialog()
                releaseEasyDL()
                super.onBackPressed()
            }
        }

        // Reads the LiveData's current value instead of the emitted one. A non-null value opens
        // the result dialog with its second component, and null clears the overlay and unpauses
        // the loop.
        viewModel.detectResultLiveData.observe(this) {
            if (viewModel.detectResultLiveData.value != null) {
                val (_, detectResultList) = viewModel.detectResultLiveData.value!!
                showDetectResultDialog(detectResultList)
            } else {
                binding.resultMask.clear()
                detectResultDisplaying = false
            }
        }

        // A failed result request reopens the preview, ends the external-picture pause and shows a
        // failure dialog that carries only the message.
        viewModel.detectResultErrorLiveData.observe(this) {
            dismissLoadingDialog()
            checkAndReopenCamera(Constants.TYPE_CAMERA)
            isProcessingExternalPicture = false
            it?.msg?.let { it1 ->
                showDetectFailureDialog(
                    it1,
                    null,
                    true
                )
            }
        }

        // Returns the emitted data to the caller as a Serializable extra under resultUni with
        // result code 10010. It then shuts down capture the same way onBackPressed does and calls
        // the base back handling directly.
        viewModel.detectResultToUniData.observe(this) {

            if (isTag) {
                isTag = false
                val intent = Intent()
                intent.putExtra(RESULTUNI_RESULT, it as Serializable)
                //提交
                setResult(10010, intent) //检测完成
                autoTakeFlag = false
                viewModel.removeAllBitmap()
                binding.cameraPreview.destroy()
                releaseEasyDL()
                super.onBackPressed()
            }

        }
        viewModel.mTestPaperBean.observe(this) {

            map = getMap(it)
        }
        // Initial map from the stored JSON string. Text that does not parse leaves map null until
        // mTestPaperBean emits.
        map = getMap(
            SPUtils.getSharedStringData(
                this,
                "TestPaperType", ""
            )
        )
        viewModel.getParam()
    }

    /**
     * Maps the soc extra to the platform code used by initManager. For example, arm-gpu gives 3,
     * and any unknown or missing value gives 0, the same CPU path as arm.
     */
    override fun initIntentData() {
        name = intent.getStringExtra("name")
        model = intent.getIntExtra("model_type", Constants.MODEL_DETECT)
        platform = when (intent.getStringExtra("soc")) {
            "arm" -> 0
            "dsp" -> 2
            "arm-gpu" -> 3
            "adreno-gpu" -> 4
            "npu-vinci" -> 10
            "npu200" -> 11
            else -> 0
        }
    }

    /**
     * If starting the preview throws, the camera is reopened instead.
     */
    override fun onStart() {
        super.onStart()
        try {
            binding.cameraPreview.startPreview()
        } catch (e: Exception) {
            binding.cameraPreview.reOpenCamera()
        }
    }

    override fun onStop() {
        super.onStop()
        binding.cameraPreview.stopPreview()
    }

    /**
     * Every finishing path has already stopped the auto-capture loop and released the model; a
     * destroy without finishing, such as a configuration change, does both here.
     */
    override fun onDestroy() {
        super.onDestroy()
        autoTakeFlag = false
        if (!isFinishing) releaseEasyDL()
    }

    /**
     * Stops the loop and tears down the preview and cached bitmaps first. If the view model
     * reports a detection in progress, releasing the model is deferred: the view model is told to
     * quit, and the quitSigningLiveData observer finishes later.
     */
    override fun onBackPressed() {
        autoTakeFlag = false
        viewModel.removeAllBitmap()
        binding.cameraPreview.destroy()
        if (!viewModel.isDetectionRunning()) {
            releaseEasyDL()
            super.onBackPressed()
        } else {
            viewModel.notifyToQuit()
        }
    }

    override fun onResume() {
        super.onResume()
        ImmersionBar.with(this)
            .statusBarDarkFont(true, 0.2f)
            .statusBarColor(R.color.white)
            .keyboardEnable(false)
            .init()

        //防止多次弹出帮助窗
        if (SPUtils.getSharedBooleanData(this, "guide_shown", true)) {
            // The stored flag defaults to true, so the guide shows on the first resume ever and is
            // then switched off for good.
            SPUtils.setSharedBooleanData(this, "guide_shown", false)
            showGuideView()
        }
    }

    @StringRes
    override fun titleResId(): Int {
        return R.string.test_paper_detection
    }

    override fun initView() {
        // Only pl selects the first title, and every other value, including the allType default,
        // gets the zy title. The notice text uses its zy version only for zy, so allType shows the
        // zy title with the default notice.
        paperType = SPUtils.getSharedStringData(
            this, "PaperType",
            "allType"
        )
        setTitle(
            if ("pl" == paperType) R.string.test_paper_detection else R.string.test_paper_detection_zy
        )
        binding.btnUpload.setOnClickListener(this)
        binding.btnShowGuide.setOnClickListener(this)
        // Binds the preview to the viewport whose position calculatePaperOffsetAndSize later
        // reads.
        binding.cameraPreview.bindCameraViewPort(binding.cameraViewPort)
        binding.cameraPreview.onAmbientBrightnessChangedListener = this
        binding.guideView.onVisibilityChangeCallback = {
            guideViewShown = it
        }
        val noticeOfTimeStr = if ("zy" == paperType) {
            getString(R.string.test_paper_tip_1_zy_content)
        } else {
            getString(R.string.test_paper_tip_1_content)
        }
        val noticeOfTime = SpannableString(noticeOfTimeStr)
        binding.tvNoticeOfTime.text = noticeOfTime
        val noticeOfLightStr = getString(R.string.test_paper_tip_2_content)
        val noticeOfLight = SpannableString(noticeOfLightStr)
        binding.tvNoticeOfLight.text = noticeOfLight
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnUpload -> {
                showUploadPictureDialog()
            }

            R.id.btnShowGuide -> {
                showGuideView()
            }
        }
    }

    /**
     * A null uri means the pick was cancelled, so the pause and the loading state are cleared.
     * Otherwise the next loading dialog will show the detecting text, and the view model handles
     * the picked uri.
     */
    private val openAlbumLauncher = registerForActivityResult(OpenAlbum()) { uri ->
        if (uri == null) {
            dismissLoadingDialog()
            isProcessingExternalPicture = false
            return@registerForActivityResult
        }
        processingExternalPictureLoadingText = R.string.loading_detecting
        viewModel.handleAlbumBitmapResult(uri)
    }

    private val openCameraLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { noError ->
            if (noError) {
                processingExternalPictureLoadingText = R.string.loading_detecting
                // TakePicture 已经将图片保存在了提供的文件路径中
                viewModel.handleCameraBitmapResult(cameraPictureUri, cameraPictureFile)
            } else {
                isProcessingExternalPicture = false
                binding.cameraPreview.reOpenCamera()
            }
        }

    /**
     * One fixed cache file is reused for every openCamera capture, so each new photo replaces the
     * last.
     */
    private val cameraPictureFile by lazy {
        File(ContextHolder.context.cacheDir, "temp_camera.jpg")
    }

    /**
     * Content uri for that file under the package's dc.fileprovider authority. It is handed to the
     * camera app as the output target.
     */
    private val cameraPictureUri by lazy {
        FileProviderCompat.getUriForFile(
            this, cameraPictureFile, "$packageName.dc.fileprovider"
        )
    }

    private fun openCamera() {
        // 启动相机关闭预览，使图片采样框消失
        binding.cameraPreview.destroy()
        openCameraLauncher.launch(cameraPictureUri)
    }

    /**
     * Only TYPE_CAMERA reopens, and only when the preview is closed. The reopen is posted to the
     * UI thread because callers include pool threads.
     */
    internal fun checkAndReopenCamera(type: Int) {
        // 外部图片检测后需要恢复自动检测
        if (type == Constants.TYPE_CAMERA && !binding.cameraPreview.isCameraOpened()) {
            runOnUiThread {
                binding.cameraPreview.reOpenCamera()
            }
        }
    }

    /**
     * Sets the flag here as well as in the visibility callback, so the loop pauses at once.
     */
    private fun showGuideView() {
        guideViewShown = true
        binding.guideView.visibility = View.VISIBLE
    }

    /**
     * TYPE_SCAN results leave the external pause untouched, while other types clear it. The view
     * model gets the handoff only when it holds both bitmaps and a non-empty product. Otherwise
     * the loop is unpaused and nothing is shown.
     */
    internal fun checkAndStartToShowDetectResult(
        detectResultList: ArrayList<Pair<String, Float>>,
        type: Int,
        list: String?
    ) {
        // 自动检测成功后，立刻对下次自动检测后等结果检测关闭
        detectResultDisplaying = true
        if (type != Constants.TYPE_SCAN) {
            isProcessingExternalPicture = false
        }
        val bitmap = viewModel.getDetectAreaBitmap()
        val clipBitmap = viewModel.getClipBitmap()
        val product = viewModel.product
        val flowerPoint = viewModel.flowerPoint
        val mCropBitmap = viewModel.mCropBitmap
        if (
            bitmap != null && clipBitmap != null
            && !product.isNullOrEmpty()
        ) {
            viewModel.putDetectToUni(
                detectResultList,
                bitmap,
                clipBitmap,
                product,
                flowerPoint,
                type,
                list,
                mCropBitmap
            )
        } else {
            // 自动检测关闭
            detectResultDisplaying = false
        }
    }

    /**
     * Does nothing once the activity is finishing. A visible result dialog already covers this
     * result, so a second one is not stacked.
     */
    private fun showDetectResultDialog(detectResultList: ArrayList<Pair<String, Float>>) {
        if (isFinishing || isDestroyed) return
        detectResultDisplaying = true
        val fragment =
            supportFragmentManager.findFragmentByTag(DetectResultFragment::class.java.name)
        if (fragment?.isVisible == true) {
            detectResultDisplaying = true
            return
        }
        val newFragment =
            DetectResultFragment.createFragment(
                viewModel.type,
                detectResultList,
                object : DetectResultFragment.OnResultListener {
                    override fun onDismiss() {
                        dismissLoadingDialog()
                        checkAndReopenCamera(Constants.TYPE_CAMERA) // 关闭对话框等操作后，重新开始自动检测
                        // 对话框关闭后延迟0.2秒，再恢复自动检测
                        lifecycleScope.launch {
                            delay(200)
                            detectResultDisplaying = false
                        }
                    }

                    // Returns RESULT_OK with the result under KEY_RESULT, then runs this class's
                    // onBackPressed, which stops capture and either finishes or defers to the quit
                    // signal.
                    override fun onFinish(type: Int, detectResult: DetectResultData?) {
                        detectResultDisplaying = false
                        val intent = Intent()
                        intent.putExtra(KEY_RESULT, detectResult)
                        //提交
                        setResult(RESULT_OK, intent)
                        onBackPressed() //检测完成
                    }

                })
        newFragment.show(supportFragmentManager, DetectResultFragment::class.java.name)
    }

    /**
     * The pause flag is set before checking for an existing dialog, so the loop stops even when
     * that dialog is already up.
     */
    private fun showUploadPictureDialog() {
        if (isFinishing || isDestroyed) return
        isProcessingExternalPicture = true
        val fragment =
            supportFragmentManager.findFragmentByTag(SelectPictureDialogFragment::class.java.name)
        if (fragment?.isVisible == true) {
            isProcessingExternalPicture = true
            return
        }
        val newFragment = SelectPictureDialogFragment()
        newFragment.setOperationListener(this)
        newFragment.show(supportFragmentManager, SelectPictureDialogFragment::class.java.name)
    }

    /**
     * Without camera permission the request goes out with RC_CAMERA, and onPermissionsGranted
     * opens the camera later. The pause stays set meanwhile.
     */
    override fun onCamera() {
        isProcessingExternalPicture = true
        if (
            EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)
        ) {
            openCamera()
        } else {
            EasyPermissions.requestPermissions(
                this,
                getString(R.string.permission_camera),
                Constants.RC_CAMERA,
                Manifest.permission.CAMERA
            )
        }
    }

    override fun onAlbum() {
        isProcessingExternalPicture = true
        // The launcher's callback clears the pause if the pick is cancelled.
        openAlbumLauncher.launch(null)
    }

    /**
     * The pause is cleared only when the dialog asks to restore detection. Removal uses
     * commitAllowingStateLoss, so it also goes through after state is saved, and any exception is
     * ignored.
     */
    override fun onClose(restoreDetection: Boolean) {
        if (restoreDetection) {
            isProcessingExternalPicture = false
        }
        try {
            val fragment =
                supportFragmentManager.findFragmentByTag(SelectPictureDialogFragment::class.java.name)
            if (fragment != null && !fragment.isRemoving) {
                supportFragmentManager
                    .beginTransaction()
                    .remove(fragment)
                    .commitAllowingStateLoss()
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Runs the model on an external picture through ThreadPoolManager.executeSingle with threshold
     * 0, so every box the SDK returns is kept. The listener runs on that pool thread, which is why
     * dialog work is posted with runOnUiThread.
     */
    private fun handlePictureDetectResult(type: Int, bitmap: Bitmap?) {
        if (bitmap == null) {
            dismissLoadingDialog()
            isProcessingExternalPicture = false
            return
        }
        isProcessingExternalPicture = true
        ThreadPoolManager.executeSingle {
            resolveDetectResult(bitmap, 0f, object : ListListener {
                override fun onResult(result: List<BasePolygonResultModel>?) {
                    if (guideViewShown) return
                    if (result != null) {
                        // A result that is already being shown takes precedence, so this one is
                        // discarded and capture resumes.
                        if (detectResultDisplaying) {
                            isProcessingExternalPicture = false
                            dismissLoadingDialog()
                            checkAndReopenCamera(type)
                            return
                        }
                        // Marks the screen busy before the check so the loop starts no parallel
                        // one, then keeps the flag only if the check passed.
                        detectResultDisplaying = true
                        val success = viewModel.checkDetectResult(
                            result,
                            bitmap,
                            false, null, map
                        )
                        detectResultDisplaying = success
                        if (success) {
                            if (viewModel.isDetectResultAllReady()) {
                                // Keeps boxes with confidence of 0.2 or more, and a null name
                                // becomes an empty string. For example, confidences [0.9, 0.15]
                                // give a single pair.
                                val detectResultList = ArrayList(
                                    result.filter {
                                        it.confidence >= 0.2f
                                    }.map {
                                        Pair(it.name ?: "", it.confidence)
                                    }
                                )
                                runOnUiThread {
                                    checkAndStartToShowDetectResult(detectResultList, type, result.toJson())
                                }
                            } else {
                                // The check passed but the view model is not ready yet, so the
                                // loop is unpaused and no dialog is shown.
                                detectResultDisplaying = false
                                isProcessingExternalPicture = false
                            }
                        } else {
                            // Shows a failure dialog only if the view model has not already
                            // reported a reason for this picture.
                            if (!viewModel.hasNotifyDetectFailureReasonWhenCheckingExternalPicture) {
                                Log.e("=========", "==========11111=========")
                                runOnUiThread { showDetectFailureDialog(null, null, false) }
                            }
                            isProcessingExternalPicture = false
                            dismissLoadingDialog()
                            checkAndReopenCamera(type)
                        }
                    } else {
                        // A null result, from a missing detector or from any exception during
                        // detect, takes the same failure path.
                        if (!viewModel.hasNotifyDetectFailureReasonWhenCheckingExternalPicture) {
                            Log.e("=========", "==========222222=========")
                            runOnUiThread { showDetectFailureDialog(null, null, false) }
                        }
                        isProcessingExternalPicture = false
                        dismissLoadingDialog()
                        checkAndReopenCamera(type)
                    }
                }

            })
        }
    }

    /**
     * Built once on first use. Its close button only dismisses it, so the screen stays usable
     * while the model loads.
     */
    private val modelLoadDialog by lazy {
        AlertDialog.Builder(this)
            .setMessage(R.string.model_initializing)
            .setPositiveButton(R.string.close, null)
            .create()
    }

    /**
     * Shows the loading dialog and builds the manager on a pool thread. Back on the UI thread, it
     * dismisses the dialog only if a detector exists, shows the elapsed build time in milliseconds
     * and starts the capture loop whether or not the build succeeded.
     */
    private fun init() {
        if (!modelLoadDialog.isShowing) {
            modelLoadDialog.show()
        }
        ThreadPoolManager.executeSingle {
            val startTime = SystemClock.uptimeMillis()
            initManager()
            val endTime = SystemClock.uptimeMillis()

            runOnUiThread {
                if (model == Constants.MODEL_DETECT && detectManager != null) {
                    modelLoadSuccess = true
                    if (modelLoadDialog.isShowing) {

                        modelLoadDialog.dismiss()
                    }
                }
                binding.tvInitCostTime.text =
                    getString(R.string.trace_init_cost_time, (endTime - startTime))
                setAutoTakePictureProcess()
            }
        }
    }

    private fun initManager() {
        // Passed as the unique code to every manager constructor and may be null.
        val uniqueCode: String? = intent.getStringExtra("serial_num")

        // Blocks its pool thread for as long as retries continue. The method ends with either a
        // built manager or an error dialog that leaves detectManager unchanged.
        if (model == Constants.MODEL_DETECT) {
            var confidenceWeight = 0.3f

            // 上一个模型注销后需要等待一定的时间才能使用相同授权码重新启动，此处遇到2001错误码时持续重试
            while (true) {
                try {
                    when (platform) {
                        0 -> {
                            val config = InferConfig(assets, "infer").apply {
                                setThread(Util.getInferCores())
                            }
                            confidenceWeight = config.recommendedConfidence
                            detectManager = InferManager(this, config, uniqueCode)
                        }

                        2 -> {
                            val config = SnpeConfig(assets, "snpe")
                            confidenceWeight = config.recommendedConfidence
                            detectManager = SnpeManager(this, config, uniqueCode)
                        }

                        3 -> {
                            val config = ArmGpuConfig(assets, "infer-gpu")
                            confidenceWeight = config.recommendedConfidence
                            config.setOpenclTune(false)
                            detectManager = InferManager(this, config, uniqueCode)
                        }

                        4 -> {
                            val config = SnpeGpuConfig(assets, "snpe-gpu")
                            confidenceWeight = config.recommendedConfidence
                            detectManager = SnpeManager(this, config, uniqueCode)
                        }

                        10 -> {
                            val config = DDKDaVinciConfig(assets, "infer-davinci")
                            confidenceWeight = config.recommendedConfidence
                            detectManager = DavinciManager(this, config, uniqueCode)
                        }

                        11 -> {
                            val config = DDKConfig(assets, "ddk")
                            confidenceWeight = config.recommendedConfidence
                            detectManager = DDKManager(this, config, uniqueCode);
                        }

                        // 默认使用infer sdk的离线模型
                        else -> {
                            val config = InferConfig(assets, "infer").apply {
                                setThread(Util.getInferCores())
                            }
                            confidenceWeight = config.recommendedConfidence
                            detectManager = InferManager(this, config, uniqueCode)
                        }
                    }

                    canAutoRun = true
                } catch (e: BaseException) {
                    if (e.errorCode == 2001) {
                        // 2001错误码为之前的模型未处理完成，1秒后重试
                        Thread.sleep(1000)
                        continue
                    }
                    // 其他错误码（如2002模型销毁中）弹出错误提示
                    showErrorDialog(e)
                }
                // Reached after a success or after any error other than 2001, so the threshold is
                // set even when no manager was built.
                realtimeConfidence = confidenceWeight
                return
            }
        }
    }

    /**
     * Ignored once the activity is finishing or destroyed.
     */
    override fun onAmbientBrightnessChanged(isDark: Boolean) {
        if (!isDestroyed && !isFinishing) {
            binding.tvAmbientBrightnessTip.visibility = if (isDark) View.VISIBLE else View.GONE
        }
    }

    /**
     * For any model other than MODEL_DETECT the listener is never called. Otherwise a null or
     * non-null list is passed through unchanged.
     */
    internal fun resolveDetectResult(bitmap: Bitmap?, conf: Float, listener: ListListener) {
        if (model == Constants.MODEL_DETECT) {
            onDetectBitmap(bitmap, conf, object : DetectListener {
                override fun onResult(results: List<BasePolygonResultModel>?) {
                    if (results == null) {
                        listener.onResult(null)
                        return
                    }
                    listener.onResult(results)
                }

            })
        }
    }

    /**
     * Runs detect synchronously on the caller's thread. The view model's detect status stays set
     * for the duration of the call, and finally clears it even after an exception. Every exception
     * becomes a null result for the listener.
     */
    private fun onDetectBitmap(bitmap: Bitmap?, conf: Float, listener: DetectListener?) {
        if (detectManager == null) {
            listener?.onResult(null)
            return
        }
        try {
            viewModel.setDetectStatus(true)
            val results = detectManager!!.detect(bitmap, conf)
            viewModel.setDetectStatus(false)
            listener?.onResult(fillDetectionResultModel(results))
        } catch (e: BaseException) {
            listener?.onResult(null)
        } catch (e: ArrayIndexOutOfBoundsException) {
            listener?.onResult(null)
        } catch (e: Throwable) {
            listener?.onResult(null)
        } finally {
            viewModel.setDetectStatus(false)
        }
    }

    /**
     * 结果转换为UI使用的格式
     */
    private fun fillDetectionResultModel(modelList: List<DetectionResultModel>): MutableList<BasePolygonResultModel> {
        // The index starts at 1 and follows the SDK's order, so three results get 1, 2 and 3. The
        // label becomes the name, and confidence and bounds are assigned as they are.
        val models: MutableList<BasePolygonResultModel> = ArrayList()
        var index = 0
        for (inferenceResultModel in modelList) {
            val detectResultModel = DetectResultModel()
            detectResultModel.index = ++index
            detectResultModel.confidence = inferenceResultModel.confidence
            detectResultModel.name = inferenceResultModel.label
            detectResultModel.bounds = inferenceResultModel.bounds
            models.add(detectResultModel)
        }
        Log.e("TAG", models.toJson())
        return models
    }


    /**
     * Starts the capture loop on ThreadPoolManager.execute. On each pass with no pause flag set,
     * it takes a picture, runs detection with realtimeConfidence, and marks the pass busy until
     * the listener returns.
     */
    private fun setAutoTakePictureProcess() {
        ThreadPoolManager.execute(
            object : Runnable {
                override fun run() {
                    while (autoTakeFlag) {
                        // This locks the Runnable, not the activity. While any pause flag is set,
                        // the block returns at once and the while loop spins again with no wait.
                        // The loop ends only when autoTakeFlag goes false, in onBackPressed, the
                        // result handoff or onDestroy.
                        synchronized(this) {
                            if (isProcessingExternalPicture || isProcessingAutoDetectPicture || detectResultDisplaying || guideViewShown || anyDialogDisplaying) {
                                return@synchronized
                            }
                            binding.cameraPreview.takePicture(object : TakePictureListener {
                                override fun onTakenPicture(bitmap: Bitmap?) {
                                    // A failed capture sets no busy flag, so a later pass simply
                                    // tries again.
                                    if (bitmap == null) {
                                        return
                                    }
                                    isProcessingAutoDetectPicture = true
                                    val startTime = SystemClock.uptimeMillis()
                                    resolveDetectResult(
                                        bitmap, realtimeConfidence,
                                        object : ListListener {
                                            override fun onResult(
                                                results: List<BasePolygonResultModel>?
                                            ) {
                                                var processedResults = results?.toMutableList()
                                                if (processedResults != null && model == Constants.MODEL_DETECT) {
                                                    // Keeps at most the five most confident boxes by
                                                    // sorting in descending order. For example, seven
                                                    // boxes are cut to the top five and four are left as
                                                    // they are.
                                                    if (processedResults.size > 5) {
                                                        processedResults.sortWith { o1, o2 ->
                                                            val diff = o2.confidence - o1.confidence
                                                            if (diff > 0f) 1 else if (diff < 0f) -1 else 0
                                                        }
                                                        processedResults = processedResults.subList(0, 5)
                                                    }
                                                    if (!guideViewShown) {
                                                        // Recomputes the paper rectangle only when nothing
                                                        // is being shown, then checks this frame against it.
                                                        if (!detectResultDisplaying) {
                                                            detectResultDisplaying = true
                                                            calculatePaperOffsetAndSize(bitmap)
                                                        }
                                                        val success =
                                                            viewModel.checkDetectResult(
                                                                processedResults, bitmap,
                                                                true,
                                                                paperRect,
                                                                map
                                                            )
                                                        // The check result decides whether the loop stays
                                                        // paused for the handoff.
                                                        detectResultDisplaying = success
                                                        if (success) {
                                                            if (viewModel.isDetectResultAllReady()) {
                                                                val detectResultList =
                                                                    ArrayList(
                                                                        processedResults.filter {
                                                                            it.confidence >= 0.2f
                                                                        }.map {
                                                                            Pair(
                                                                                it.name ?: "",
                                                                                it.confidence
                                                                            )
                                                                        }
                                                                    )
                                                                runOnUiThread {
                                                                    // The data sent on is the JSON of the raw results,
                                                                    // before the top-five cut and the 0.2 filter.
                                                                    val data =
                                                                        results?.toJson() ?: ""
                                                                    checkAndStartToShowDetectResult(
                                                                        detectResultList,
                                                                        Constants.TYPE_SCAN, data
                                                                    )
                                                                }
                                                            } else {
                                                                detectResultDisplaying = false
                                                            }
                                                        }
                                                    }
                                                }
                                                // If there are no boxes at all, the no-test-paper
                                                // tip is put on screen.
                                                if (processedResults == null || processedResults.isEmpty()) {
                                                    runOnUiThread {
                                                        binding.tvTip.setText(R.string.detect_no_test_paper)
                                                    }
                                                }
                                                // A null result ends any pause held by this pass. A
                                                // non-null list has already set the flag from the
                                                // check.
                                                if (processedResults == null) {
                                                    detectResultDisplaying = false
                                                }
                                                // Cleared last so that the next pass can capture.
                                                isProcessingAutoDetectPicture = false
                                            }
                                        })
                                }
                            })
                        }
                    }
                }
            }
        )
    }

    /**
     * Maps the on-screen strip where the paper should sit into bitmap pixels. Left and width come
     * from horizontalLine, and height is a 90 dp band whose top is the viewport's middle minus 45
     * dp. For example, a 2160 px tall bitmap over a 1080 px tall preview gives heightScale 2, so
     * each view pixel counts twice.
     */
    internal fun calculatePaperOffsetAndSize(bitmap: Bitmap) {
        binding.apply {
            val widthScale = bitmap.width.toFloat() / cameraPreview.layoutWidth
            val heightScale = bitmap.height.toFloat() / cameraPreview.layoutHeight
            val left = horizontalLine.left * widthScale
            val top =
                (cameraPreview.offsetTop + cameraViewPort.top + (cameraViewPort.measuredHeight / 2) - dp2px(
                    45f
                )) * heightScale
            paperRect.left = left
            paperRect.top = top

            val width = horizontalLine.width * widthScale
            val height = dp2px(90f) * heightScale
            paperRect.right = paperRect.left + width
            paperRect.bottom = paperRect.top + height
        }
    }

    /**
     * Destroys the manager only for MODEL_DETECT. A BaseException from destroy goes to
     * showErrorDialog, which does nothing once the activity is finishing.
     */
    private fun releaseEasyDL() {
        if (model == Constants.MODEL_DETECT) {
            try {
                detectManager?.destroy()
            } catch (e: BaseException) {
                showErrorDialog(e)
            }
        }
    }

    /**
     * Codes 1003, 2001 and 2002 get localized texts, and any other code uses the exception
     * message. The dialog is shown through runOnUiThread because initManager calls this from a
     * pool thread.
     */
    private fun showErrorDialog(e: BaseException) {
        if (isFinishing || isDestroyed) return
        val builder = AlertDialog.Builder(this)

        val message = when (e.errorCode) {
            1003 -> getString(R.string.error_no_permission)
            2001 -> getString(R.string.error_instance_more_than_one)
            2002 -> getString(R.string.error_instance_destroying)
            else -> e.message
        }
        runOnUiThread {
            builder
                .setTitle(R.string.tip)
                .setMessage(message)
                .setNegativeButton(R.string.close, null)
                .show()
        }
    }


    /**
     * Pauses the loop through anyDialogDisplaying. Close resumes it, while retry keeps it set and
     * opens the picture dialog, which adds its own pause.
     */
    internal fun showDetectFailureDialog(
        message: String?, detectResultList: ArrayList<Pair<String, Float>>?,
        onlyAlertDetectFailure: Boolean
    ) {
        if (isFinishing || isDestroyed) return
        anyDialogDisplaying = true
        val fragment =
            supportFragmentManager.findFragmentByTag(DetectFailureDialogFragment::class.java.name)
        if (fragment?.isVisible == true) {
            anyDialogDisplaying = true
            return
        }
        val newFragment = DetectFailureDialogFragment.createInstance(
            message,
            detectResultList,
            onlyAlertDetectFailure
        )
        newFragment.setOperationListener(object : DetectFailureDialogFragment.OperationListener {
            override fun onClose(restoreDetection: Boolean) {
                anyDialogDisplaying = false
            }

            override fun onRetry() {
                //再拍一次/重新选择图片
                anyDialogDisplaying = true
                showUploadPictureDialog()
            }

        })
        newFragment.show(supportFragmentManager, DetectFailureDialogFragment::class.java.name)
    }

    /**
     * Pauses the loop like the picture dialog does. The show is handed to PausedAction along with
     * the fragment manager's isStateSaved flag, and confirming opens the picture dialog.
     */
    internal fun showFriendlyDialog() {
        if (isFinishing || isDestroyed) return
        isProcessingExternalPicture = true
        val fragment =
            supportFragmentManager.findFragmentByTag(FriendlyDialogFragment::class.java.name)
        if (fragment?.isVisible == true) {
            isProcessingExternalPicture = true
            return
        }
        val newFragment = FriendlyDialogFragment()
        newFragment.setOnConfirmCallback {
            showUploadPictureDialog()
        }
        PausedAction(this).pause(supportFragmentManager.isStateSaved) {
            newFragment.show(supportFragmentManager, FriendlyDialogFragment::class.java.name)
        }
    }

    /**
     * Either starts init right away or asks for all required permissions in one request, with a
     * rationale that lists them one per line.
     */
    private fun requestRequiredPermissions() {
        if (EasyPermissions.hasPermissions(this, *Constants.ALL_REQUIRED_PERMISSIONS)) {
            init()
        } else {
            EasyPermissions.requestPermissions(
                this,
                getString(
                    R.string.permission_required,
                    Constants.ALL_REQUIRED_PERMISSIONS.joinToString("\n") { it }),
                Constants.RC_REQUIRED_PERMISSIONS,
                *Constants.ALL_REQUIRED_PERMISSIONS
            )
        }
    }

    /**
     * Forwards the result to EasyPermissions with this activity as the callback target.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Runs init only if every required permission is in the granted list, so a partial grant does
     * nothing.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        when (requestCode) {
            Constants.RC_REQUIRED_PERMISSIONS -> {
                if (perms.containsAll(Constants.ALL_REQUIRED_PERMISSIONS.toList())) {
                    init()
                }
            }

            Constants.RC_CAMERA -> {
                if (perms.contains(Manifest.permission.CAMERA)) {
                    openCamera()
                }
            }

            else -> {}
        }
    }

    /**
     * Denial only shows a toast. For the required permissions, the model is not loaded and the
     * loop does not start.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        when (requestCode) {
            Constants.RC_REQUIRED_PERMISSIONS -> {
                toast(R.string.permission_required_not_granted)
            }

            Constants.RC_CAMERA -> {
                toast(R.string.permission_camera_not_granted)
            }

            else -> {}
        }
    }

    /**
     * Ignores the requested resId and uses the one-shot external text if set, or the generic
     * loading text otherwise. The override is then cleared.
     */
    override fun showLoadingDialog(resId: Int) {
        super.showLoadingDialog(processingExternalPictureLoadingText ?: R.string.loading)
        processingExternalPictureLoadingText = null
    }

    /**
     * 覆写导航栏返回按钮逻辑
     */
    override fun onNavigationOnClick() {
        // Sets result code 10012, then runs the same shutdown as the system back button.
        val intent = Intent()
        setResult(10012, intent) //放弃检测
        onBackPressed();
    }

    companion object {
        const val RESULTUNI_RESULT: String = "resultUni" // 传递给uni的数据
        /**
         * Extra key for the DetectResultData returned with RESULT_OK.
         */
        const val KEY_RESULT = "result"
    }


    /**
     * Bitmap-space rectangle of the expected paper strip. calculatePaperOffsetAndSize rewrites it,
     * and it is passed to checkDetectResult for loop frames only.
     */
    val paperRect = RectF()

    /**
     * Copies the top-level keys into a HashMap, so nested objects and arrays stay as org.json
     * values. Invalid text prints the stack trace and returns null.
     */
    fun getMap(s: String?): HashMap<String, Any>? {
        try {
            val json = JSONObject(s)
            val map = HashMap<String, Any>()
            val iterator: Iterator<String> = json.keys()
            var key: String
            var value: Any
            while (iterator.hasNext()) {
                key = iterator.next()
                value = json.get(key)
                map[key] = value
            }
            return map
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Nothing to do here, because onPermissionsGranted handles each request code.
     */
    override fun onPermissionsAllGranted() {}
}
