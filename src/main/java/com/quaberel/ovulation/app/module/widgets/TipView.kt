/*
 * A centered text view that shows itself when it gets non-blank text while hidden. Two seconds
 * later it hides again through a main-looper handler.
 */
package com.quaberel.ovulation.app.module.widgets

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

class TipView : AppCompatTextView {

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context, attrs, defStyle
    )

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    companion object {

        const val INITIAL_VALUE = 0
    }

    private val uiHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    init {
        gravity = Gravity.CENTER
    }

    /**
     * Blank text leaves visibility alone. Text that arrives while the tip is already visible
     * neither posts a new hide nor delays the pending one, so the tip disappears two seconds after
     * it first appeared.
     */
    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        if (text.isNullOrBlank()) {
            return
        }

        if (visibility == View.VISIBLE) {
            return
        }
        visibility = View.VISIBLE
        uiHandler.postDelayed({ visibility = View.GONE }, 2000L)
    }

}
