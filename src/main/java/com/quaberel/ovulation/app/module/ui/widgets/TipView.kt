/*
 * Centered text label that shows itself when it gets non-blank text while hidden, then hides
 * itself two seconds later through a main-looper Handler.
 */
package com.quaberel.ovulation.app.module.ui.widgets

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

/**
 * 显示提示文字，2秒后自动隐藏
 */
class TipView : AppCompatTextView {

    /**
     * Bound to the main looper, so the hide runnable runs on the UI thread.
     */
    private val uiHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        gravity = Gravity.CENTER
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        // Empty or blank text leaves the current visibility unchanged.
        if (text.isNullOrBlank()) {
            return
        }
        // A tip that is already visible posts no new timer, so text changed while it is shown is
        // hidden by the first timer.
        if (visibility == View.VISIBLE) {
            return
        }
        visibility = View.VISIBLE
        uiHandler.postDelayed({ visibility = View.GONE }, 2000)
    }

}
