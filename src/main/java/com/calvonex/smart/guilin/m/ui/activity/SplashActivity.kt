/*
 * Shows the splash layout for 1.5 seconds, then opens the language selection screen and finishes;
 * the delayed action is posted to a Handler so that onDestroy can cancel it.
 */
package com.calvonex.smart.guilin.m.ui.activity

import android.os.Handler

import com.calvonex.smart.guilin.m.R
import com.calvonex.smart.guilin.m.base.BaseActivity

import org.jetbrains.anko.startActivity

class SplashActivity : BaseActivity() {

    private val handler = Handler()

    override fun getLayout(): Int = R.layout.activity_splash

    override fun initView() {
        handler.postDelayed({
            startActivity<LanguageSelectActivity>()
            finish()
        }, 1500)
    }

    override fun initData() {
    }

    override fun onDestroy() {
        // Leaving by Back during the delay opens nothing.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
