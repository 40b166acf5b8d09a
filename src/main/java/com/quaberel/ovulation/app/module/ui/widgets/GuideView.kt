/*
 * A scroll view that inflates a guide layout into itself, shows one of two background images
 * chosen by the stored "PaperType" preference, and hides itself when its close icon is tapped. All
 * three constructors run the same setup. The preference is read only at construction, so changing
 * it later does not swap the image on an existing view. Closing reports the new visibility through
 * onVisibilityChangeCallback, so a listener must be assigned before the tap to hear about it.
 */
package com.quaberel.ovulation.app.module.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ScrollView
import com.quaberel.ovulation.app.module.R
import com.quaberel.ovulation.app.module.databinding.GuideViewBinding
import com.quaberel.ovulation.app.module.utils.SPUtils

class GuideView : ScrollView, View.OnClickListener {

    private val binding: GuideViewBinding

    constructor(context: Context) : super(context) {
        // Inflating with this view as root attaches the layout and returns this view, so the
        // binding is made against this view.
        binding = GuideViewBinding.bind(inflate(getContext(), R.layout.guide_view, this))
        binding.ivClose.setOnClickListener(this)
        // When nothing is stored the "allType" default applies, so only an exact "zy" value
        // selects the alternate image.
        if (SPUtils.getSharedStringData(getContext(), "PaperType", "allType") == "zy") {
            binding.iv.setImageResource(R.drawable.ic_guide_paper_zy_bg)
        } else {
            binding.iv.setImageResource(R.drawable.ic_guide_paper_bg)
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        binding = GuideViewBinding.bind(inflate(getContext(), R.layout.guide_view, this))
        binding.ivClose.setOnClickListener(this)
        if (SPUtils.getSharedStringData(getContext(), "PaperType", "allType") == "zy") {
            binding.iv.setImageResource(R.drawable.ic_guide_paper_zy_bg)
        } else {
            binding.iv.setImageResource(R.drawable.ic_guide_paper_bg)
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        binding = GuideViewBinding.bind(inflate(getContext(), R.layout.guide_view, this))
        binding.ivClose.setOnClickListener(this)
        if (SPUtils.getSharedStringData(getContext(), "PaperType", "allType") == "zy") {
            binding.iv.setImageResource(R.drawable.ic_guide_paper_zy_bg)
        } else {
            binding.iv.setImageResource(R.drawable.ic_guide_paper_bg)
        }
    }

    override fun onClick(v: View?) {
        when (v) {
            binding.ivClose -> {
                // Since binding.root is this view, the whole guide is hidden, and the callback
                // below then always receives false.
                binding.root.visibility = GONE
                onVisibilityChangeCallback?.invoke(binding.root.visibility == VISIBLE)
            }
        }
    }

    /**
     * Nullable so that closing works with no listener assigned.
     */
    var onVisibilityChangeCallback: ((vis: Boolean) -> Unit)? = null

}
