/*
 * Base screen that fixes the startup order: setContentView with getLayout, then the transparent
 * bar, then initView, then initData; onDestroy passes this activity to DisposableUtil.dispose.
 */
package com.calvonex.smart.guilin.m.base

import android.os.Bundle
import com.calvonex.smart.guilin.m.util.DisposableUtil
import com.calvonex.smart.guilin.m.util.translucentbar.TranslucentBarManager
import me.yokeyword.fragmentation.SupportActivity

abstract class BaseActivity : SupportActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayout())
        TranslucentBarManager(this).transparent(this)
        // initView runs after setContentView, so subclasses can look up views here.
        initView()
        initData()
    }

    protected abstract fun getLayout(): Int

    protected abstract fun initView()

    protected abstract fun initData()

    override fun onDestroy() {
        super.onDestroy()
        DisposableUtil.dispose(this)
    }
}
