/*
 * Base fragment that inflates its view binding by reflection from its type argument and turns
 * user-visible-hint changes into first-visible and visibility-change hooks. onCreateView builds
 * the binding, and onViewCreated records the view; if the hint is already visible there, it fires
 * the first-visible hook (which calls initView by default) and then the visible-change hook. Later
 * hints go through setUserVisibleHint. onDestroyView drops the binding and re-arms the
 * first-visible hook, and onDestroy resets every flag. It also wraps a loading dialog and shows
 * error messages as toasts.
 */
package com.quaberel.ovulation.app.module.base.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import com.quaberel.ovulation.app.module.common.toast
import com.quaberel.ovulation.app.module.ui.widgets.LoadingDialog
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType

@Suppress("UNCHECKED_CAST")
abstract class BaseFragment<T: ViewBinding>: Fragment() {

    /**
     * True until the first-visible hook has run for the current view.
     */
    private var isFirstVisible: Boolean = false
    protected var isFragmentVisible: Boolean = false
        private set

    /**
     * 是否复用视图
     */
    private var isReuseView: Boolean = false

    /**
     * 是否使用 view 复用
     */
    protected fun reuseView(isReuse: Boolean) {
        this.isReuseView = isReuse
    }

    private var createView: View? = null

    protected open fun onFragmentFirstVisible() {
        initView()
    }

    protected open fun onFragmentVisibleChange(isVisible: Boolean) {

    }

    private var _binding: T? = null

    /**
     * Only usable between onCreateView and onDestroyView; reading it outside that span throws
     * through !!.
     */
    protected val binding: T
        get() = _binding!!

    private fun initVariable() {
        isFirstVisible = true
        isFragmentVisible = false
        createView = null
        // A reuseView(false) call made before onCreate is overwritten here.
        isReuseView = true
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Hints that arrive before the view exists are dropped, and onViewCreated reads
        // userVisibleHint itself instead.
        if (createView == null) {
            return
        }

        // The first-visible hook always runs before the visible-change hook, so initView has run
        // when onFragmentVisibleChange(true) first fires.
        if (isFirstVisible && isVisibleToUser) {
            onFragmentFirstVisible()
            isFirstVisible = false
        }
        if (isVisibleToUser) {
            onFragmentVisibleChange(true)
            isFragmentVisible = true
            return
        }
        // A hide is reported only after a show, so repeated false hints fire nothing.
        if (isFragmentVisible) {
            isFragmentVisible = false
            onFragmentVisibleChange(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initVariable()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        var _view: View = view
        if (createView == null) {
            createView = view
            // setUserVisibleHint 在视图创建前不做处理，故首次可见状态在此处理
            if (userVisibleHint) {
                if (isFirstVisible) {
                    onFragmentFirstVisible()
                    isFirstVisible = false
                }
                onFragmentVisibleChange(true)
                isFragmentVisible = true
            }
        }
        if (isReuseView) {
            // When reusing, the stored view goes to super; onDestroyView clears it, so it is the
            // view of this creation.
            _view = createView!!
        }
        super.onViewCreated(_view, savedInstanceState)
    }

    protected abstract fun initView()

    // 通过泛型参数反射调用 ViewBinding 的 inflate 方法
    open fun createBinding(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): T {
        // The concrete class must extend BaseFragment directly with a concrete binding, as in
        // class X: BaseFragment<XBinding>(); otherwise this cast or the class cast below throws.
        val type: ParameterizedType = javaClass.genericSuperclass as ParameterizedType
        val clazz: Class<T> = type.actualTypeArguments[0] as Class<T>
        val method: Method = clazz.getDeclaredMethod(
            "inflate",
            LayoutInflater::class.java,
            ViewGroup::class.java,
            Boolean::class.java
        )
        // inflate is static, hence the null receiver; false keeps it from attaching to the
        // container, which the fragment manager does.
        return method.invoke(null, inflater, container, false) as T
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        this._binding = createBinding(inflater, container, savedInstanceState)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        // A recreated view gets a new binding, so it is set up again as on the first creation.
        createView = null
        isFirstVisible = true
    }

    fun showProgressDialog() {
        activity?.let {
            LoadingDialog.showLoadingDialog(it)
        }
    }

    fun showProgressDialog(@StringRes resId: Int) {
        activity?.let {
            LoadingDialog.showLoadingDialog(it, getString(resId), true)
        }
    }

    fun dismissProgressDialog() {
        // Unlike the show methods, this does not check for an activity.
        LoadingDialog.dismissLoadingDialog()
    }

    override fun onDestroy() {
        super.onDestroy()
        initVariable()
    }

    // 使用toast显示错误原因
    open fun toastError(throwable: Throwable?) {
        // Nothing is shown for a null throwable or a null or empty message.
        if (throwable?.message.isNullOrEmpty().not()) {
            toast(throwable!!.message!!)
        }
    }
}
