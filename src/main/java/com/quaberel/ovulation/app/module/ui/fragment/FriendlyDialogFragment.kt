/*
 * Shows a cancelable dialog at 90% of the screen width, with a transparent window background and
 * one OK button. Pressing OK runs the callback given to setOnConfirmCallback, if one was set, and
 * then dismisses the dialog.
 */
package com.quaberel.ovulation.app.module.ui.fragment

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
import com.quaberel.ovulation.app.module.databinding.FragmentFriendlyDialogBinding

/**
 * 排卵映像友情弹窗
 */
class FriendlyDialogFragment : DialogFragment(), View.OnClickListener {

    private var _binding: FragmentFriendlyDialogBinding? = null

    init {
        // Set at construction; cancelling the dialog closes it without running the confirm
        // callback.
        setCancelable(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        resetWindow()
    }

    private fun resetWindow() {
        // 重置弹窗大小
        dialog?.window?.let {
            val layoutParams = it.attributes
            // For example, a screen 1080 px wide gives a dialog 972 px wide.
            layoutParams.width = (ScreenUtils.getScreenWidth(requireContext()) * 0.9).toInt()
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            layoutParams.gravity = Gravity.CENTER
            it.attributes = layoutParams
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A transparent window background lets the layout's own background show.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        _binding = FragmentFriendlyDialogBinding.inflate(layoutInflater, container, false)
        _binding?.btnOK?.setOnClickListener(this)
        return _binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding stops the fragment from holding views once they are destroyed.
        _binding = null
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnOK -> {
                // The callback runs before dismiss; if no callback was set, OK only dismisses the
                // dialog.
                onConfirmCallback?.invoke()
                dismiss()
            }
        }
    }

    /**
     * Kept only in this field, not in the arguments, and set through setOnConfirmCallback.
     */
    private var onConfirmCallback: (() -> Unit)? = null

    fun setOnConfirmCallback(callback: () -> Unit) {
        onConfirmCallback = callback
    }
}
