/*
 * Runs every screen's creation in a fixed order: intent data, the optional view model and its
 * observers, a view binding inflated by reflection, the content view, base view setup, then
 * initView and loadData. Subclasses override the empty hooks rather than onCreate. A view model's
 * throwable and message LiveData are routed to the loading dialog, ThrowableHandler and toasts.
 * Resume and pause are reported to StatService.
 */
package com.quaberel.ovulation.app.module.base.activity

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import androidx.annotation.CallSuper
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBinding
import com.baidu.mobstat.StatService
import com.quaberel.ovulation.app.module.R
import com.quaberel.ovulation.app.module.base.viewmodel.BaseViewModel
import com.quaberel.ovulation.app.module.common.toast
import com.quaberel.ovulation.app.module.ui.widgets.LoadingDialog
import com.quaberel.ovulation.app.module.utils.StatusBarCompat
import com.quaberel.ovulation.app.module.utils.ThrowableHandler
import java.lang.reflect.ParameterizedType

abstract class BaseActivity<T : ViewBinding> : AppCompatActivity() {

    lateinit var binding: T private set
    protected open var baseViewModel: BaseViewModel? = null
    /**
     * initIntentData runs before super.onCreate, so it cannot rely on state the framework sets up
     * there. The view model is created and observed before the binding exists, and loadData runs
     * last, once views are ready.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        initIntentData()
        super.onCreate(savedInstanceState)
        baseViewModel = createViewModel()
        initViewModelInternal()
        initViewModel()
        binding = createViewBinding()
        doBeforeSetContentView()
        setContentView(binding.root)
        initBaseView()
        initView()
        loadData()
    }

    @CallSuper
    protected open fun initBaseView() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    protected open fun createViewModel(): BaseViewModel? {
        return null
    }

    @CallSuper
    protected open fun initViewModelInternal() {
        // Errors dismiss any loading dialog before being handled, so a failed request does not
        // leave the dialog on screen.
        baseViewModel?.throwableLiveData?.observe(this, {
            dismissLoadingDialog()
            ThrowableHandler.handleThrowable(it)
        })
        baseViewModel?.messageLiveData?.observe(this) {
            toastMessage(it)
        }
    }

    // Inflates the binding class given as the first type argument of the direct superclass
    protected open fun <T : ViewBinding> createViewBinding(): T {
        // The lookup needs the runtime class's direct superclass to carry the binding type as its
        // first type argument, as in a screen declared with BaseActionBarActivity<XBinding>. A
        // further level of subclassing changes what this lookup finds. The static
        // inflate(LayoutInflater) is invoked with a null receiver.
        val bindingClass = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>
        return bindingClass.getDeclaredMethod("inflate", LayoutInflater::class.java)
            .invoke(null, layoutInflater) as T
    }

    protected open fun doBeforeSetContentView() {

    }

    protected fun setStatusBarColor(@ColorInt color: Int = ContextCompat.getColor(this, R.color.colorPrimary)) {
        StatusBarCompat.setStatusBarColor(this, color)
    }

    protected fun setTranslucentBar() {
        StatusBarCompat.translucentStatusBar(this)
    }

    protected open fun initViewModel() {

    }

    @CallSuper
    protected open fun initIntentData() {

    }

    open fun initView() {

    }

    open fun loadData() {

    }

    open fun showLoadingDialog(@StringRes messageResId: Int = R.string.loading) {
        // A resource id of 0 shows the dialog with an empty message.
        val message = if (messageResId == 0) {
            ""
        } else {
            getString(messageResId)
        }
        LoadingDialog.showLoadingDialog(this, message, true)
    }

    open fun dismissLoadingDialog() {
        LoadingDialog.dismissLoadingDialog()
    }

    /**
     * Nothing is shown for a null throwable or for a null or empty message.
     */
    open fun toastError(throwable: Throwable?) {
        throwable?.message?.let {
            if (it.isNotEmpty()) {
                toast(it)
            }
        }
    }

    open fun toastMessage(message: String?) {
        if (message.isNullOrEmpty().not()) {
            toast(message.toString())
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with StatService.onPause below, so each resume is matched by a pause report.
        StatService.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        StatService.onPause(this)
    }
}
