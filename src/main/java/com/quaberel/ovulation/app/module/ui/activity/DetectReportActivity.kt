/*
 * Shows the result of a test-paper detection. On start it reads a detection rectangle and a source
 * type from the intent. It then connects the activity-scoped DetectViewModel's LiveData to
 * observers and uploads the two cached bitmaps for detection. It can close in two ways. finish()
 * returns RESULT_OK with the type and, if one exists, the first detection result tagged "pt_auto".
 * finishWithError clears the view model and returns DEFAULT_RESULT_CODE with an optional error.
 * Back and toolbar navigation always take the error path. The cached bitmaps are recycled in
 * onDestroy.
 */
package com.quaberel.ovulation.app.module.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import androidx.activity.viewModels
import com.quaberel.ovulation.app.module.R
import com.quaberel.ovulation.app.module.app.Constants
import com.quaberel.ovulation.app.module.base.activity.BaseActionBarActivity
import com.quaberel.ovulation.app.module.cache.BitmapCache
import com.quaberel.ovulation.app.module.databinding.ActivityDetectReportBinding
import com.quaberel.ovulation.app.module.observer.MessageObserver
import com.quaberel.ovulation.app.module.observer.MessageTipObserver
import com.quaberel.ovulation.app.module.observer.RequestErrorObserver
import com.quaberel.ovulation.app.module.observer.RequestStateObserver
import com.quaberel.ovulation.app.module.viewmodel.DetectViewModel

class DetectReportActivity : BaseActionBarActivity<ActivityDetectReportBinding>() {
    companion object {
        const val DEFAULT_RESULT_CODE = 0

        /**
         * Only scan, album and camera types are accepted, so an intent with any other type is
         * never built here.
         */
        fun createIntent(context: Context, detectAreaRect: Rect, type: Int): Intent {
            if (type != Constants.TYPE_SCAN && type != Constants.TYPE_ALBUM && type != Constants.TYPE_CAMERA
            ) {
                throw IllegalArgumentException("type = $type is illegal.")
            }
            val intent = Intent(context, DetectReportActivity::class.java)
            intent.putExtra("rect", detectAreaRect)
            intent.putExtra("type", type)
            return intent
        }
    }


    private var reportType = Constants.TYPE_SCAN

    private lateinit var detectAreaRect: Rect
    private val viewModel by viewModels<DetectViewModel>()

    override fun titleResId(): Int = R.string.test_paper_detection

    override fun initIntentData() {
        super.initIntentData()
        // A missing "rect" extra throws, so the activity can't start without one. A missing "type"
        // falls back to scan and is checked again below.
        detectAreaRect = intent.getParcelableExtra("rect")
            ?: throw IllegalArgumentException("detectAreaRect cannot be null.")
        reportType = intent.getIntExtra("type", Constants.TYPE_SCAN)
        if (reportType != Constants.TYPE_SCAN && reportType != Constants.TYPE_ALBUM &&
            reportType != Constants.TYPE_CAMERA
        ) {
            throw IllegalArgumentException("type = $reportType is illegal.")
        }
    }

    override fun initViewModel() {
        viewModel.detectAreaRect.set(detectAreaRect)
        // shared request and message observers of the base view model
        viewModel.requestTypeLiveData.observe(this, RequestStateObserver(null, this))
        viewModel.throwableLiveData.observe(this, RequestErrorObserver(null, this))
        viewModel.messageLiveData.observe(this, MessageObserver(this))
        // Both observers get every message posted to messageLiveData.
        viewModel.messageLiveData.observe(this, MessageTipObserver(this))
        viewModel.detectResultLiveData.observe(this, DetectResultObserver(this))
        viewModel.detectResultErrorLiveData.observe(this, DetectErrorObserver(this))
    }

    override fun loadData() {
        val bitmap = BitmapCache.orgBitmap
        val centerBitmap = BitmapCache.centerBitmap
        // If either cached bitmap is null, nothing is uploaded and the activity closes through the
        // error path with no error extra.
        if (centerBitmap != null && bitmap != null) {
            obtainViewModel().uploadAndDetect(ArrayList(), centerBitmap, bitmap, "pt_auto", null, reportType)
        } else {
            finishWithError(null)
        }
    }

    fun finishWithError(error: Throwable?) {
        val viewModel = obtainViewModel()
        // Assigning to value is only allowed on the main thread, and postValue covers other
        // threads, so this method can be called from any thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            viewModel.detectResultLiveData.value = null
        } else {
            viewModel.detectResultLiveData.postValue(null)
        }
        // The view model is shared with this activity's fragments, so the rectangle and results
        // are cleared before closing.
        viewModel.detectAreaRect.setEmpty()
        viewModel.clearAllDetectResult()
        setResult(
            DEFAULT_RESULT_CODE,
            if (null == error) null else Intent().putExtra("error", error)
        )
        // This calls super.finish() directly because the overridden finish() would replace this
        // result with RESULT_OK.
        super.finish()
    }

    fun obtainViewModel(): DetectViewModel = viewModel

    override fun onDestroy() {
        super.onDestroy()
        // The bitmaps are recycled only once the activity is destroyed, because the confirm
        // fragment still displays orgBitmap. Setting the fields to null makes a later loadData
        // take the error path instead of using recycled bitmaps.
        BitmapCache.orgBitmap?.apply { if (!isRecycled) recycle() }
        BitmapCache.orgBitmap = null
        BitmapCache.centerBitmap?.apply { if (!isRecycled) recycle() }
        BitmapCache.centerBitmap = null
    }

    override fun finish() {
        val intent = Intent()
        intent.putExtra("type", reportType)
        // If finishWithError has already set the value to null, only the type is returned.
        obtainViewModel().detectResultLiveData.value?.first?.let {
            it.product = "pt_auto"
            intent.putExtra("result", it)
        }

        setResult(
            Activity.RESULT_OK,
            intent
        )
        super.finish()
    }

    override fun onNavigationOnClick() {
        onBackPressed()
    }

    /**
     * super is never called, so system back always closes through finishWithError.
     */
    override fun onBackPressed() {
        finishWithError(null)
    }
}
