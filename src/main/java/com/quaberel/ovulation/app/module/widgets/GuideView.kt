/*
 * A ScrollView that inflates the guide_view layout into itself and hides the guide when its close
 * icon is tapped. After hiding it, it reports the new visibility through
 * onVisibilityChangeCallback.
 */
package com.quaberel.ovulation.app.module.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ScrollView
import com.quaberel.ovulation.app.module.R
import com.quaberel.ovulation.app.module.databinding.GuideViewBinding

class GuideView : ScrollView, View.OnClickListener {

    /**
     * Declared before the init block, so the binding already exists when the click listener is
     * attached.
     */
    private val binding = GuideViewBinding.bind(View.inflate(context, R.layout.guide_view, this))

    var onVisibilityChangeCallback: ((Boolean) -> Unit)? = null

    init {
        binding.ivClose.setOnClickListener(this)
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onClick(view: View?) {
        when (view) {
            binding.ivClose -> {
                binding.root.visibility = View.GONE
                // Always reports false here, because the root was hidden on the line before.
                onVisibilityChangeCallback?.invoke(binding.root.visibility == View.VISIBLE)
            }
        }
    }

}
