/*
 * Shows a full-screen dialog with the result of a test-paper detection, reading the clipped
 * bitmap, result image, detection rectangle and product from the activity-scoped DetectViewModel.
 * createFragment puts the source type and an optional tag list into the arguments and attaches the
 * listener. onCreate then checks the type and product, onCreateView inflates and fills the views,
 * and onViewCreated sizes the window. For three products the result image is laid over the clipped
 * strip once the ImageView has been laid out; for the others the result image is shown on its own.
 * btnNext hands the first value of the view model's result LiveData to the listener, and onDestroy
 * clears the view model's detection state.
 */
package com.quaberel.ovulation.app.module.ui.fragment

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import com.gyf.immersionbar.ImmersionBar
import com.quaberel.ovulation.app.module.R
import com.quaberel.ovulation.app.module.api.response.DetectResultData
import com.quaberel.ovulation.app.module.app.Constants
import com.quaberel.ovulation.app.module.common.ContextHolder
import com.quaberel.ovulation.app.module.common.color
import com.quaberel.ovulation.app.module.common.dp2px
import com.quaberel.ovulation.app.module.databinding.FragmentDetectResultBinding
import com.quaberel.ovulation.app.module.utils.SPUtils
import com.quaberel.ovulation.app.module.utils.ScreenUtils
import com.quaberel.ovulation.app.module.viewmodel.DetectViewModel

class DetectResultFragment : DialogFragment(), View.OnClickListener {

    private var _binding: FragmentDetectResultBinding? = null
    /**
     * Non-null accessor, valid only between onCreateView and onDestroyView, because _binding is
     * set to null in onDestroyView.
     */
    private val binding get() = _binding!!

    private val viewModel by activityViewModels<DetectViewModel>()

    /**
     * Must be TYPE_SCAN, TYPE_ALBUM or TYPE_CAMERA; onCreate throws for any other value.
     */
    private var type = Constants.TYPE_SCAN
    private var detectAreaRect: Rect? = null // 检测区域位置
    private var flowerPoint: Point? = null // pt、bdl检测点
    private var onResultListener: OnResultListener? = null
    private var tagNameAndConfidenceList: ArrayList<Pair<String, Float>>? = null // 多标签检测结果

    private var language: String? = null

    /**
     * Assigned in onCreate only when the view model's product is not blank; otherwise the dialog
     * dismisses itself before this is set.
     */
    private lateinit var product: String

    companion object {

        private const val KEY_TYPE = "type"
        private const val KEY_TAG_INFO = "tag_info"

        /**
         * The type goes into the arguments, the tag list goes in only when it has at least one
         * entry, and the listener is set directly on the instance.
         */
        fun createFragment(
            type: Int,
            tagNameAndConfidenceList: ArrayList<Pair<String, Float>>?,
            onResultListener: OnResultListener
        ): DetectResultFragment {
            val fragment = DetectResultFragment()
            fragment.onResultListener = onResultListener
            val bundle = Bundle()
            bundle.putInt(KEY_TYPE, type)
            // A null list and an empty list both leave KEY_TAG_INFO absent, so a reader cannot
            // tell the two apart.
            if (!tagNameAndConfidenceList.isNullOrEmpty()) {
                bundle.putSerializable(KEY_TAG_INFO, tagNameAndConfidenceList)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        language = SPUtils.getSharedStringData(requireContext(), "language", "zh")
        // If the arguments or the key are missing, the type falls back to TYPE_SCAN.
        type = arguments?.getInt(KEY_TYPE, Constants.TYPE_SCAN) ?: Constants.TYPE_SCAN
        if (type != Constants.TYPE_SCAN && type != Constants.TYPE_ALBUM && type != Constants.TYPE_CAMERA) {
            throw IllegalArgumentException("type is illegal.")
        }
        detectAreaRect = viewModel.detectAreaRect
        val product = viewModel.product
        // A null or blank product dismisses the dialog at once and skips the rest of setup,
        // including setStyle.
        if (product.isNullOrBlank()) {
            dismiss()
            return
        }
        this.product = product
        flowerPoint = viewModel.flowerPoint
        // A point at exactly (0, 0) counts as no detection point, while a point such as (0, 5) is
        // kept.
        if (flowerPoint?.x == 0 && flowerPoint?.y == 0) {
            flowerPoint = null
        }
        // The style must be set in onCreate, before the dialog is built, for the theme to apply.
        setStyle(STYLE_NORMAL, R.style.detectResultDialog)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The view model is scoped to the activity, so its detection results outlive this dialog
        // unless they are cleared here.
        viewModel.clearAllDetectResult()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs after onCreateView, so _binding and flTitleBar exist when the title bar margin
        // is set.
        resetWindow()
    }

    private fun resetWindow() {
        // 重置弹窗大小
        dialog?.window?.let {
            val layoutParams = it.attributes
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
            layoutParams.gravity = Gravity.CENTER
            // A dimAmount of 0 stops the area behind the full-screen window from being darkened.
            layoutParams.dimAmount = 0F
            it.attributes = layoutParams
        }
        // 刷新状态栏位置，也可以设置状态栏颜色
        val statusHeight = ScreenUtils.getStatusHeight(ContextHolder.context)
        val titleBarLayoutParams =
            _binding?.flTitleBar?.layoutParams as? ViewGroup.MarginLayoutParams
        // Moves the title bar down by the status bar height so that it sits below the status bar.
        titleBarLayoutParams?.topMargin = statusHeight
        // The layoutParams are assigned back to the view so that it lays out again with the new
        // margin.
        _binding?.flTitleBar?.layoutParams = titleBarLayoutParams
        // Styles the status bar through ImmersionBar: dark icons on a white bar, with keyboard
        // handling turned off.
        ImmersionBar.with(this)
            .statusBarDarkFont(true, 0.2f)
            .statusBarColor(R.color.white)
            .keyboardEnable(false)
            .init()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // 去掉弹出窗口默认的白色window背景
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A transparent background lets the layout's own background show instead of the default
        // window background.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.setWindowAnimations(R.style.dialogFragmentAnim)
        _binding = FragmentDetectResultBinding.inflate(layoutInflater, container, false)
        initView()
        return _binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun initView() {
        binding.ivClose.setOnClickListener(this)
        binding.btnReDetect.setOnClickListener(this)
        binding.btnNext.setOnClickListener(this)

        // For these three products the clipped strip is the base image and the result image is
        // laid over it; any other product shows the result image alone.
        if (viewModel.product == "pt_auto" || viewModel.product == "pen_bdl" || viewModel.product == "pen_pt") {
            // 全自动、专注笔BDL，专注笔 PT
            val bitmap = viewModel.getClipBitmap()
            binding.ivTestPaper.setImageBitmap(bitmap)
            // post waits until after layout, when ivTestPaper has a real width and height; before
            // layout both are 0, which would make the scale 0.
            binding.ivTestPaper.post {
                // 确保 ImageView 有尺寸后再执行
                showPtAutoOrPenBdlOrPenPtDetectFlag()
            }
        } else {
            // pt、bdl
            showPtOrBdlDetectImage()
        }

        // An unknown product clears the label.
        when (viewModel.product) {
            "pen_pt" -> {
                binding.tvProduct.setText(R.string.product_pen_pt)
            }
            "pen_bdl" -> {
                binding.tvProduct.setText(R.string.product_pen_bdl)
            }
            "pt_auto" -> {
                binding.tvProduct.setText(R.string.product_pt_auto)
            }
            "pt" -> {
                binding.tvProduct.setText(R.string.product_pt)
            }
            "bdl" -> {
                binding.tvProduct.setText(R.string.product_bdl)
            }
            else -> {
                binding.tvProduct.text = null
            }
        }

        // 警告语中包含高亮文本
        requireContext().apply {
            // Colors the first place each key word appears in the warning text; a key word that is
            // not found (index -1) is skipped.
            val warnText = SpannableString(getString(R.string.guide_warning_text))
            val keyWord1Start = warnText.indexOf(getString(R.string.guide_warning_text_key_word_1))
            if (keyWord1Start >= 0) {
                // The span starts at the key word and ends after its length, so it covers exactly
                // that word.
                warnText.setSpan(
                    ForegroundColorSpan(
                        color(
                            this,
                            R.color.c_FF7272
                        )
                    ), keyWord1Start, keyWord1Start + getString(R.string.guide_warning_text_key_word_1).length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            val keyWord2Start = warnText.indexOf(getString(R.string.guide_warning_text_key_word_2))
            if (keyWord2Start >= 0) {
                warnText.setSpan(
                    ForegroundColorSpan(
                        color(
                            this,
                            R.color.c_FF7272
                        )
                    ), keyWord2Start, keyWord2Start + getString(R.string.guide_warning_text_key_word_2).length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            binding.tvWarnMessage.text = warnText
        }

        showDetectResultForDebug()
    }

    private fun showDetectResultForDebug() {
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Re-detect and close both just dismiss, so the listener hears about them only through
            // onDismiss.
            R.id.btnReDetect, R.id.ivClose -> {
                dismiss()
            }

            R.id.btnNext -> {
                dismiss()
                // Only the first element of the LiveData pair is passed on, with its product set
                // to this dialog's product; the value is null if no result was posted.
                val result = viewModel.detectResultLiveData.value?.first
                result?.product = product
                onResultListener?.onFinish(type, result)
            }
        }
    }

    private fun showPtAutoOrPenBdlOrPenPtDetectFlag() {
        // If either bitmap is missing, the method returns and no overlay is shown.
        val bitmap = viewModel.getClipBitmap() ?: return
        val resultBitmap = viewModel.detectResultImage ?: return
        val detectResultWidth = binding.ivTestPaper.width
        val detectResultHeight = binding.ivTestPaper.height
        val resultWidth = resultBitmap.width
        val resultHeight = resultBitmap.height
        // Converts source pixels to view pixels by width; for example, a 300 px wide view showing
        // a 1200 px wide clip gives 0.25.
        val scale = detectResultWidth / bitmap.width.toFloat()
        val detectResultRect = viewModel.pictureDetectResultRect
        // centerX minus half the width equals the rectangle's left edge, and multiplying by scale
        // gives its x position in the view.
        val rectLeft = (detectResultRect.centerX() - detectResultRect.width() / 2f) * scale
        // The overlay is 1.4 times as tall as the ImageView and keeps the result image's aspect
        // ratio: a view height of 100 and a 50x200 result give a height of 140 and a width of 35.
        val overlayHeight = 1.4f * detectResultHeight
        val overlayWidth = resultWidth * overlayHeight / resultHeight
        val layoutParams = binding.ivPtAutoDetectAreaResult.layoutParams as ViewGroup.MarginLayoutParams
        // Centers the overlay on the scaled detection rectangle: with rectLeft 60, a rectangle
        // width of 40 at scale 0.25 (10 px) and an overlay width of 35, the margin is 60 - (35 -
        // 10)/2 = 47.5, which becomes 47.
        layoutParams.leftMargin = (rectLeft - (overlayWidth - viewModel.pictureDetectResultRect
            .width() * scale) / 2f).toInt()
        layoutParams.width = overlayWidth.toInt()
        layoutParams.height = overlayHeight.toInt()
        binding.ivPtAutoDetectAreaResult.layoutParams = layoutParams
        binding.ivPtAutoDetectAreaResult.setImageBitmap(resultBitmap)
        binding.ivPtAutoDetectAreaResult.visibility = View.VISIBLE
    }

    private fun showPtOrBdlDetectImage() {
        // If there is no result image, the views stay as they were inflated.
        val detectImage = viewModel.detectResultImage ?: return
        binding.ivTestPaper.setImageBitmap(detectImage)
        binding.ivTestPaper.visibility = View.VISIBLE
        // Hides the overlay view that only the other three products use.
        binding.ivPtAutoDetectAreaResult.visibility = View.GONE
    }

    private fun showPtOrBdlDetectImageCallback() {
        // pt、bdl 需要展示检测区域
        showPtAndBdlFlag()
    }

    private fun showPtAndBdlFlag() {
        val bitmap = viewModel.getClipBitmap() ?: return
        val detectResultWidth = binding.ivTestPaper.width
        val detectResultHeight = binding.ivTestPaper.height
        val scale = detectResultWidth / bitmap.width.toFloat()
        val left = flowerPoint?.x!! * scale
        val layoutParams =
            binding.viewPtAndBdlDetectFlag.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.leftMargin = left.toInt()
        layoutParams.width = dp2px(ContextHolder.context, 1f).toInt()
        layoutParams.height = detectResultHeight
        binding.viewPtAndBdlDetectFlag.layoutParams = layoutParams
        binding.viewPtAndBdlDetectFlag.visibility = View.VISIBLE
    }

    /**
     * Dismissals from the buttons and from cancelling both reach the listener here.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onResultListener?.onDismiss()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // A cancel is followed by a dismiss, which tells the listener.
    }

    /**
     * onFinish is called from btnNext with the type and result, and onDismiss is called whenever
     * the dialog is dismissed.
     */
    interface OnResultListener {

        fun onFinish(type: Int, detectResult: DetectResultData?)

        fun onDismiss()
    }
}
