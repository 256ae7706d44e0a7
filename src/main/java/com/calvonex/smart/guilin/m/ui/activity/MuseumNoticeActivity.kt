/*
 * Shows the museum notice page, a local HTML file under museumPath, in a transparent web_view with
 * JavaScript enabled and long presses suppressed. The WebView is resumed, paused and destroyed
 * together with the activity.
 */
package com.calvonex.smart.guilin.m.ui.activity

import android.annotation.SuppressLint
import android.graphics.Color

import com.calvonex.smart.guilin.m.R
import com.calvonex.smart.guilin.m.base.BaseActivity
import com.calvonex.smart.guilin.m.museumPath

import kotlinx.android.synthetic.main.activity_museum_notice.*

class MuseumNoticeActivity : BaseActivity() {

    override fun getLayout(): Int {
        return R.layout.activity_museum_notice
    }

    override fun initView() {
        iv_back.setOnClickListener { finish() }
        tv_title.text = getString(R.string.title_museum_notice)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initData() {
        web_view.setBackgroundColor(Color.TRANSPARENT)
        // Consuming every long click stops the WebView's own long-press behaviour for this page.
        web_view.setOnLongClickListener { return@setOnLongClickListener true }
        web_view.settings.javaScriptEnabled = true
        web_view.loadUrl("file://${museumPath}museum_notice.html")
    }

    // Forwarding onResume and onPause lets the WebView restart and halt its own processing when
    // the screen becomes visible or hidden.
    override fun onResume() {
        super.onResume()
        web_view.onResume()
    }

    override fun onPause() {
        super.onPause()
        web_view.onPause()
    }

    override fun onDestroy() {
        web_view.destroy()
        super.onDestroy()
    }
}
