package com.quaberel.ovulation.app.module.ui.fragment

import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import com.quaberel.ovulation.app.module.R
import com.quaberel.ovulation.app.module.viewmodel.DetectViewModel

/**
 * Runs once the test paper picture is laid out: lays the detection result picture over the
 * detect area of the test paper as it is shown.
 */
class TestPaperLayoutTask(private val fragment: DetectConfirmFragment) : Runnable {
    override fun run() {
        val root = fragment.view ?: return
        val activity = fragment.activity ?: return
        val viewModel = ViewModelProvider(activity).get(DetectViewModel::class.java)
        val resultImage = viewModel.detectResultImage ?: return
        if (viewModel.detectAreaRect.isEmpty) return
        val ivTestPaper = root.findViewById<ImageView>(R.id.ivTestPaper) ?: return
        val ivDetectAreaResult = root.findViewById<ImageView>(R.id.ivDetectAreaResult) ?: return
        // The detect area is in picture pixels; the image matrix maps it onto the view, and the
        // result view is anchored to the test paper view's top-start corner.
        val area = RectF(viewModel.detectAreaRect)
        ivTestPaper.imageMatrix.mapRect(area)
        area.offset(ivTestPaper.paddingLeft.toFloat(), ivTestPaper.paddingTop.toFloat())
        val layoutParams = ivDetectAreaResult.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.leftMargin = area.left.toInt()
        layoutParams.topMargin = area.top.toInt()
        layoutParams.width = area.width().toInt()
        layoutParams.height = area.height().toInt()
        ivDetectAreaResult.layoutParams = layoutParams
        ivDetectAreaResult.setImageBitmap(resultImage)
        ivDetectAreaResult.visibility = View.VISIBLE
    }
}
