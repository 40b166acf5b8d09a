/*
 * A centred dialog, 90% of the screen wide, offers the camera and the album through an
 * OperationListener set by the host. Choosing either clears restoreDetection, calls the listener,
 * then dismisses. Every dismissal ends in onDismiss, which reports onClose with that flag, so
 * onCamera or onAlbum always comes before onClose(false). The binding exists only between
 * onCreateView and onDestroyView. A missing listener makes every choice do nothing but close.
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
import com.quaberel.ovulation.app.module.R
import com.quaberel.ovulation.app.module.databinding.FragmentSelectPictureDialogBinding
import com.quaberel.ovulation.app.module.utils.ScreenUtils

/**
 * 选择图片来源：拍照或相册
 */
class SelectPictureDialogFragment : DialogFragment(), View.OnClickListener {
    /**
     * Null outside the view's lifetime, so read it only through binding while the view exists.
     */
    private var _binding: FragmentSelectPictureDialogBinding? = null
    /**
     * Not kept when the fragment is recreated, so a restored dialog has no listener until it is
     * set again.
     */
    private var listener: OperationListener? = null

    /**
     * Stays true unless the camera or the album was chosen, so any other close restores detection.
     */
    private var restoreDetection = true

    init {
        isCancelable = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        resetWindow()
    }

    private fun resetWindow() {
        dialog?.window?.let { window ->
            val p = window.attributes
            // For example, a screen 1080 px wide gives a dialog 972 px wide.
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
        // A transparent window background lets only the layout's own background show.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        _binding = FragmentSelectPictureDialogBinding.inflate(layoutInflater, container, false)
        binding.btnCamera.setOnClickListener(this)
        binding.btnAlbum.setOnClickListener(this)
        binding.ivClose.setOnClickListener(this)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding keeps the destroyed view from being held by the fragment.
        _binding = null
    }

    private val binding get() = _binding!!

    /**
     * Runs after every close, including the dismiss() calls in onClick.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Back, an outside touch and the close button all end here as well.
        listener?.onClose(restoreDetection)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnCamera -> {
                restoreDetection = false
                listener?.onCamera()
                dismiss()
            }
            R.id.btnAlbum -> {
                restoreDetection = false
                listener?.onAlbum()
                dismiss()
            }
            R.id.ivClose -> {
                dismiss()
            }
        }
    }

    fun setOperationListener(listener: OperationListener) {
        this.listener = listener
    }

    interface OperationListener {
        fun onCamera()
        fun onAlbum()
        fun onClose(restoreDetection: Boolean)
    }
}
