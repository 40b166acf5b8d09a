/*
 * Wraps each screen's binding root in a shared layout that has a toolbar and a title text, and
 * makes the status bar white with dark icons. BaseActivity.onCreate calls setContentView before
 * initActivity, so the wrapper layout is already the first child of the content view when the
 * status bar code runs. Subclasses set the title by overriding titleResId or by calling setTitle
 * later.
 */
package com.quaberel.ovulation.app.module.activity

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewbinding.ViewBinding
import com.quaberel.ovulation.app.module.R
import com.quaberel.ovulation.app.module.manager.ActivityStack

abstract class BaseActionBarActivity<T : ViewBinding> : BaseActivity<T>() {
    /**
     * NO_VALUE (0) means no title resource, so the title text keeps what the layout defines.
     */
    open val titleResId: Int
        get() = NO_VALUE

    /**
     * Replaces BaseActivity.initActivity without calling super, so the ActivityStack registration
     * and the portrait lock are repeated here; BaseActivity.onDestroy removes the entry.
     */
    override fun initActivity() {
        ActivityStack.activities.add(this)

        // 竖屏
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // 状态栏：先尝试 MIUI 的深色图标，再尝试 Flyme 的，都不行时使用系统浅色状态栏
        var miuiApplied = false
        val miuiWindow = window
        if (miuiWindow != null) {
            try {
                // Each vendor attempt goes through reflection; a missing class, field or method
                // throws, the exception is swallowed, and the flag stays false so the next
                // fallback runs.
                val layoutParams = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
                val darkModeFlag = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParams)
                miuiWindow.javaClass.getMethod(
                    "setExtraFlags",
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType
                ).invoke(miuiWindow, darkModeFlag, darkModeFlag)
                try {
                    window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } catch (ignored: Exception) {
                }
                // Set only after the reflective call succeeded, which skips both the second vendor
                // attempt and the platform fallback.
                miuiApplied = true
            } catch (ignored: Exception) {
            }
        }
        if (!miuiApplied) {
            val meizuWindow = window
            val meizuApplied = if (meizuWindow != null) {
                try {
                    val attributes = meizuWindow.attributes
                    val darkFlagField = WindowManager.LayoutParams::class.java
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
                    val meizuFlagsField = WindowManager.LayoutParams::class.java.getDeclaredField("meizuFlags")
                    darkFlagField.isAccessible = true
                    meizuFlagsField.isAccessible = true
                    // ORs the dark-icon flag into the existing vendor flags rather than
                    // overwriting them, then writes the attributes back so the window applies
                    // them.
                    meizuFlagsField.setInt(attributes, darkFlagField.getInt(null) or meizuFlagsField.getInt(attributes))
                    meizuWindow.attributes = attributes
                    true
                } catch (ignored: Exception) {
                    false
                }
            } else {
                false
            }
            if (!meizuApplied) {
                // Last fallback: the platform light status bar flag, which draws dark icons over a
                // light bar.
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }

        // 白色状态栏，内容不延伸到状态栏下
        val statusBarWindow = window
        val content = findViewById<ViewGroup>(android.R.id.content)
        // Adding and then clearing leaves FLAG_TRANSLUCENT_STATUS off, and the bar draws its own
        // background in statusBarColor.
        statusBarWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        statusBarWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        statusBarWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        statusBarWindow.statusBarColor = Color.WHITE
        val childAt = content.getChildAt(0)
        if (childAt != null) {
            // This child is the wrapper inflated in setContentView; fitsSystemWindows pads it so
            // the toolbar starts below the status bar.
            childAt.fitsSystemWindows = true
        }
    }

    override fun setContentView(view: View) {
        // The view passed in is not set directly but placed inside flBaseContainer of the wrapper
        // layout.
        super.setContentView(LayoutInflater.from(this).inflate(R.layout.activity_base_actionbar, null))

        val flBaseContainer = findViewById<FrameLayout>(R.id.flBaseContainer)

        flBaseContainer.addView(view)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = ""

        if (titleResId != NO_VALUE) {
            findViewById<TextView>(R.id.tvBarTitle).setText(titleResId)
        }

        delegate.setSupportActionBar(toolbar)
    }

    /**
     * A null title is ignored, and super is not called, so only tvBarTitle changes.
     */
    override fun setTitle(title: CharSequence?) {
        if (title != null) {
            val tvBarTitle = findViewById<TextView>(R.id.tvBarTitle)
            tvBarTitle.text = title
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up button acts like back, and the super result is still returned.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
