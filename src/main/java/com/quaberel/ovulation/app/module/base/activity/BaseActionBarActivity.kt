/*
 * Wraps a subclass screen in a shared layout with a toolbar. The binding root that BaseActivity
 * passes to setContentView is added into the layout's container, and the toolbar is then made the
 * support action bar. Title text goes into a separate TextView instead of the toolbar's own title,
 * and the status bar is set to light mode with a white color.
 */
package com.quaberel.ovulation.app.module.base.activity

import android.graphics.Color
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.appcompat.widget.Toolbar
import androidx.viewbinding.ViewBinding
import com.quaberel.ovulation.app.module.R
import com.quaberel.ovulation.app.module.utils.StatusBarUtils

abstract class BaseActionBarActivity<T : ViewBinding> : BaseActivity<T>() {

    /**
     * The base layout must be set first; the container, toolbar and title views looked up
     * afterwards exist only once it is the content view.
     */
    override fun setContentView(view: View) {
        super.setContentView(
            LayoutInflater.from(this)
                .inflate(R.layout.activity_base_actionbar, null)
        )
        findViewById<FrameLayout>(R.id.flBaseContainer).addView(view)
        initToolBar()
    }

    open fun onNavigationOnClick() {

    }

    @CallSuper
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home is the toolbar's navigation button; the hook runs before the superclass handles the
        // item.
        if (item.itemId == android.R.id.home) {
            onNavigationOnClick()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A value of 0 means no title resource, and the title TextView is left untouched.
     */
    protected open fun titleResId(): Int {
        return 0
    }

    protected fun initToolBar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = ""
        if (titleResId() != 0) {
            findViewById<TextView>(R.id.tvBarTitle).setText(titleResId())
        }
        setSupportActionBar(toolbar)
    }

    override fun initBaseView() {
        super.initBaseView()
        //默认设置浅色状态栏
        StatusBarUtils.statusBarLightMode(this)
        setStatusBarColor(Color.WHITE)
    }

    /**
     * Does not call the superclass, so the Activity's own title is unchanged; a null title is
     * ignored.
     */
    override fun setTitle(title: CharSequence?) {
        if (title != null) {
            findViewById<TextView>(R.id.tvBarTitle).text = title
        }
    }

    protected fun setNoBackIcon() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.navigationIcon = null
    }
}
