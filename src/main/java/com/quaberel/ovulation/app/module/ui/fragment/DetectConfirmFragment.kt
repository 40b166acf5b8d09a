/*
 * Shows the cached test-paper bitmap and offers two buttons that close the hosting report
 * activity. Re-detect calls finishWithError with no error, and next calls finish, which in
 * DetectReportActivity returns RESULT_OK.
 */
package com.quaberel.ovulation.app.module.ui.fragment

import android.view.View
import androidx.fragment.app.activityViewModels
import com.quaberel.ovulation.app.module.R
import com.quaberel.ovulation.app.module.cache.BitmapCache
import com.quaberel.ovulation.app.module.databinding.FragmentDetectConfirmBinding
import com.quaberel.ovulation.app.module.base.fragment.BaseFragment
import com.quaberel.ovulation.app.module.ui.activity.DetectReportActivity
import com.quaberel.ovulation.app.module.viewmodel.DetectViewModel

class DetectConfirmFragment : BaseFragment<FragmentDetectConfirmBinding>(), View.OnClickListener {
    private val viewModel: DetectViewModel by activityViewModels()
    override fun initView() {
        binding.btnReDetect.setOnClickListener(this)
        binding.btnNext.setOnClickListener(this)

        binding.ivTestPaper.setImageBitmap(BitmapCache.orgBitmap)
        // The layout task is posted to run later on the UI thread, not during initView.
        binding.ivTestPaper.post(TestPaperLayoutTask(this))
    }

    override fun onClick(v: View?) {

        when (v?.id) {
            R.id.btnReDetect -> {
                (activity as? DetectReportActivity)?.finishWithError(null)
            }
            R.id.btnNext -> activity?.finish()
            else -> {}
        }
    }

    companion object {
        const val DEFAULT_STATE = 0
    }
}
