package com.quaberel.ovulation.app.module.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * Layer over the preview on which detection results are shown; [clear] wipes it when the result is
 * dismissed.
 */
class ResultMaskView : View {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun clear() {
        invalidate()
    }
}
