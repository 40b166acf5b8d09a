/*
 * Keeps one shared loading dialog that is shown against an activity and can later be dismissed
 * from anywhere. showLoadingDialog reuses the dialog while it is showing and otherwise builds a
 * new one. dismissLoadingDialog cancels whichever dialog is current.
 */
package com.quaberel.ovulation.app.module.ui.widgets

import android.app.Activity
import android.app.Dialog
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.quaberel.ovulation.app.module.R

object LoadingDialog {
    private var loadingDialog: Dialog? = null
    fun showLoadingDialog(context: Activity, msg: String, cancelable: Boolean): Dialog {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null)
        val tv = view.findViewById<TextView>(R.id.id_tv_loading_dialog_text)
        tv.text = msg
        // An empty message hides the text, leaving only the loading layout.
        if (TextUtils.isEmpty(msg)) {
            tv.visibility = View.GONE
        }
        // If a dialog is already showing, the view just inflated with the new message is dropped,
        // so the visible text stays unchanged.
        if (loadingDialog != null && loadingDialog!!.isShowing) return loadingDialog!!
        loadingDialog = Dialog(context, R.style.CustomProgressDialog)
        loadingDialog!!.setCancelable(cancelable)
        loadingDialog!!.setCanceledOnTouchOutside(false)
        // Each -1 is MATCH_PARENT, so the content fills the dialog.
        loadingDialog!!.setContentView(view, LinearLayout.LayoutParams(-1, -1))
        // Only show while the activity is still alive
        try {
            if (!context.isFinishing && !context.isDestroyed) {
                loadingDialog!!.show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return loadingDialog!!
    }

    /**
     * Uses the string resource loading as the message and allows back-press cancel.
     */
    fun showLoadingDialog(context: Activity): Dialog =
        showLoadingDialog(context, context.getString(R.string.loading), true)

    fun dismissLoadingDialog() {
        try {
            if (loadingDialog != null && loadingDialog!!.isShowing) {
                // The reference is kept after cancel, so the next show call builds a fresh dialog.
                loadingDialog!!.cancel()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
