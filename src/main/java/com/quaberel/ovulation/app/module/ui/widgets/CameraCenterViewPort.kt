package com.quaberel.ovulation.app.module.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * 取景中心区域。CameraLayout centres it in the preview window; CameraPreview focuses on its centre
 * and DetectActivity maps the guide strip from its position.
 */
class CameraCenterViewPort : View {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
