/*
 * Runs a fixed setup order for every screen: preInit, the platform onCreate, view-model observer
 * wiring, initData, reflective binding inflation, setContentView, initActivity, initView and
 * onInitFinished. Subclasses override the empty hooks instead of onCreate. One loading dialog
 * lives in LoadingDialogHolder and is shared by all activities, and each activity is added to
 * ActivityStack during setup and removed in onDestroy.
 */
package com.quaberel.ovulation.app.module.activity

import android.app.Dialog
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import com.quaberel.ovulation.app.module.R
import com.quaberel.ovulation.app.module.dialog.LoadingDialogHolder
import com.quaberel.ovulation.app.module.manager.ActivityStack
import com.quaberel.ovulation.app.module.observer.DataObserver
import com.quaberel.ovulation.app.module.observer.EventObserver
import com.quaberel.ovulation.app.module.viewmodel.BaseViewModel
import java.lang.reflect.ParameterizedType

abstract class BaseActivity<V : ViewBinding> : AppCompatActivity() {

    lateinit var binding: V
    /**
     * Stays null unless a subclass overrides getViewModel; then its dataLiveData and eventLiveData
     * are observed for this activity's lifecycle.
     */
    private var viewModel: BaseViewModel? = null

    open fun showLoading(resId: Int) {
        handleLoadingDialog(resId)
    }

    /**
     * Cancels the dialog only when it is showing; the holder keeps the reference afterwards.
     */
    open fun hideLoading() {
        try {
            if (LoadingDialogHolder.dialog != null) {
                if (LoadingDialogHolder.dialog!!.isShowing) {
                    LoadingDialogHolder.dialog!!.cancel()
                }
            }
        } catch (ignored: Exception) {
        }
    }

    private fun handleLoadingDialog(resId: Int) {
        // NO_VALUE (0) gives an empty message, which hides the text view.
        val message = if (resId == NO_VALUE) "" else resources.getString(resId)
        val v = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null)
        val tv = v.findViewById(R.id.id_tv_loading_dialog_text) as TextView
        tv.text = message
        // 如果字符串为空，就隐藏它
        if (TextUtils.isEmpty(message)) {
            tv.visibility = View.GONE
        }
        // If a dialog from any activity is already showing, the new view is dropped, so the
        // visible message does not change.
        if (LoadingDialogHolder.dialog != null && LoadingDialogHolder.dialog!!.isShowing) {
            return
        }

        LoadingDialogHolder.dialog = Dialog(this, R.style.CustomProgressDialog)
        LoadingDialogHolder.dialog!!.setCancelable(true)
        LoadingDialogHolder.dialog!!.setCanceledOnTouchOutside(false)
        // -1 is MATCH_PARENT for width and height.
        LoadingDialogHolder.dialog!!.setContentView(v, LinearLayout.LayoutParams(-1, -1))

        try {
            LoadingDialogHolder.dialog!!.show()
        } catch (ignored: Exception) {
        }
    }

    open fun getViewModel(): BaseViewModel? {
        return null
    }

    open fun preInit() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so it must not touch views or binding.
        preInit()

        super.onCreate(savedInstanceState)

        viewModel = getViewModel()

        // 从ViewModel获取observer
        if (viewModel != null) {
            if (viewModel?.dataLiveData != null) {
                viewModel?.dataLiveData?.observe(this, DataObserver(this))
            }
        }
        if (viewModel != null) {
            if (viewModel?.eventLiveData != null) {
                viewModel?.eventLiveData?.observe(this, EventObserver(this))
            }
        }

        initData()
        // Takes the first type argument of the direct superclass and calls its static
        // inflate(LayoutInflater); for example X : BaseActionBarActivity<XBinding> inflates
        // XBinding. A class whose direct superclass is not parameterized fails here with a cast
        // error.
        @Suppress("UNCHECKED_CAST")
        binding = ((javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>).getDeclaredMethod(
            "inflate",
            LayoutInflater::class.java
        ).invoke(null, layoutInflater) as V
        setContentView(binding.root)
        // Called after setContentView so overrides can reach the content view's children.
        initActivity()
        initView()
        onInitFinished()
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityStack.activities.remove(this)
    }

    open fun initData() {

    }

    open fun initActivity() {
        ActivityStack.activities.add(this)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    open fun initView() {

    }

    open fun onInitFinished() {

    }

    companion object {
        const val NO_VALUE = 0
    }
}
