/*
 * Shows a dialog for a failed detection that offers retry and cancel, or, in alert-only mode, a
 * single acknowledge button. createInstance packs the arguments, onCreate reads them and picks the
 * message, onCreateView builds the buttons and text, and onViewCreated sizes the window. The click
 * handlers and onCancel set the shared canceled flag, and onDismiss passes its final value to the
 * listener's onClose.
 */
package com.quaberel.ovulation.app.module.ui.fragment

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.quaberel.ovulation.app.module.utils.ScreenUtils
import com.quaberel.ovulation.app.module.R
import com.quaberel.ovulation.app.module.databinding.FragmentDetectFailureDialogBinding
import com.quaberel.ovulation.app.module.utils.SPUtils

class DetectFailureDialogFragment : DialogFragment(), View.OnClickListener {
    private var _binding: FragmentDetectFailureDialogBinding? = null
    private var message: String? = null
    private var tagNameAndConfidenceList: ArrayList<Pair<String, Float>>? = null
    private var listener: OperationListener? = null
    private var onlyAlert = false

    private var language: String? = null
    /**
     * Starts as true, so every close reports cancel=true except a retry outside alert-only mode.
     */
    private var canceled = true

    init {
        isCancelable = true
        canceled = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        language =
            SPUtils.getSharedStringData(requireContext(), "language", "zh")
        val currentPaperType = SPUtils.getSharedStringData(
            requireContext(),
            "PaperType",
            "allType"
        )
        message = arguments?.run {
            getString(KEY_MESSAGE)
        }
        // With no message argument, the default text depends on the stored language and paper
        // type. "zh" with "zy" or "pl" gets type-specific text, and other types get generic text.
        // Any other language gets the English line.
        if (message == null) {
            if (language == "zh") {
                message = if (currentPaperType == "zy") {
                    "没有检测到任何大卫早孕产品或标签不够清晰。"
                } else if (currentPaperType == "pl") {
                    "没有检测到任何大卫排卵产品或标签不够清晰。"
                } else {
                    "没有检测到任何大卫产品或标签不够清晰。"
                }
            } else {
                message = "No David product detected"
            }
        }
        onlyAlert = arguments?.getBoolean(KEY_ONLY_ALERT) ?: false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        resetWindow()
    }

    private fun resetWindow() {
        dialog?.window?.let { window ->
            val p = window.attributes
            // The width is 90% of the screen width, truncated: a 1080-pixel-wide screen gives 972.
            p.width = (ScreenUtils.getScreenWidth(requireContext()) * 0.9).toInt()
            p.height = ViewGroup.LayoutParams.WRAP_CONTENT
            p.gravity = Gravity.CENTER
            window.attributes = p
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Clears the window background so only the inflated layout's own drawing shows.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        _binding = FragmentDetectFailureDialogBinding.inflate(layoutInflater, container, false)
        // Alert-only mode hides cancel and its spacer, and the retry button becomes the
        // acknowledge button.
        if (onlyAlert) {
            binding.btnCancel.visibility = View.GONE
            binding.spacer.visibility = View.GONE
            binding.btnRetry.setText(R.string.device_performance_low_i_know)
        } else {
            binding.btnCancel.visibility = View.VISIBLE
            binding.spacer.visibility = View.VISIBLE
            binding.btnRetry.setText(R.string.detect_failure_button_retry)
        }
        binding.tvDetectFailure.text = message

        binding.btnCancel.setOnClickListener(this)
        binding.btnRetry.setOnClickListener(this)

        showDetectResultForDebug()
        return binding.root
    }

    private fun showDetectResultForDebug() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that span throws.
     */
    private val binding get() = _binding!!

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every close, including after onCancel and both buttons, so onClose fires once
        // with whatever canceled holds at that point.
        listener?.onClose(canceled)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // The dismiss that follows reports the close.
        canceled = true
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnCancel -> {
                canceled = true
                dismiss()
            }
            R.id.btnRetry -> {
                // In alert-only mode the button only closes, reporting a cancel. Otherwise onRetry
                // runs first, and onClose then receives false.
                canceled = if (onlyAlert) {
                    true
                } else {
                    listener?.onRetry()
                    false
                }
                dismiss()
            }
            else -> {
            }
        }
    }

    /**
     * The listener is not stored in the arguments, so after the fragment is recreated it is null
     * until this is called again.
     */
    fun setOperationListener(listener: OperationListener) {
        this.listener = listener
    }

    interface OperationListener {
        fun onClose(cancel: Boolean)
        fun onRetry()
    }

    companion object {
        private const val KEY_RESULT = "result"
        private const val KEY_MESSAGE = "message"
        private const val KEY_ONLY_ALERT = "only_alert"

        fun createInstance(
            message: String?,
            results: ArrayList<Pair<String, Float>>?,
            onlyAlert: Boolean
        ): DetectFailureDialogFragment {
            val fragment = DetectFailureDialogFragment()
            fragment.arguments = Bundle().apply {
                putBoolean(KEY_ONLY_ALERT, onlyAlert)
                // Null or blank messages are not stored, so onCreate falls back to its default
                // text.
                if (message.isNullOrBlank().not()) {
                    putString(KEY_MESSAGE, message)
                }
                if (results.isNullOrEmpty().not()) {
                    putSerializable(KEY_RESULT, results)
                }
            }
            return fragment
        }
    }
}
