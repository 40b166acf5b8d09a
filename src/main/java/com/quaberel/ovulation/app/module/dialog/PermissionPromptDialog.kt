/*
 * Full-screen dialog that shows a given title at the top of the window and closes when its content
 * is tapped.
 */
package com.quaberel.ovulation.app.module.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import com.quaberel.ovulation.app.module.R
import com.quaberel.ovulation.app.module.databinding.DialogPermissionPromptBinding

class PermissionPromptDialog(context: Context, var title: String) : Dialog(context, R.style.courseware_dialog) {

    lateinit var mBinding: DialogPermissionPromptBinding

    init {
        this.mBinding = DialogPermissionPromptBinding.inflate(layoutInflater)
        val root = mBinding.root
        // The root fills the whole window, so a tap anywhere on the prompt dismisses it.
        root.setOnClickListener {
            this.dismiss()
        }
        window?.setGravity(Gravity.TOP)
        window?.setWindowAnimations(R.style.BottomToTopAnim)
        window?.setContentView(root)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The title is copied into the view only here, so assigning title after construction does
        // not change the shown text.
        initView()
    }

    private fun initView() {
        mBinding.tvTitle.text = title
    }
}
