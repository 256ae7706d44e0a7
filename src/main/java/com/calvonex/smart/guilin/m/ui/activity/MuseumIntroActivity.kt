/*
 * Shows a bundled HTML introduction page in web_view, loading it from the directory held in
 * museumPath. The activity forwards its resume, pause and destroy calls to the WebView so the page
 * follows the screen's lifecycle.
 */
package com.calvonex.smart.guilin.m.ui.activity

import android.annotation.SuppressLint
import android.graphics.Color

import com.calvonex.smart.guilin.m.R
import com.calvonex.smart.guilin.m.base.BaseActivity
import com.calvonex.smart.guilin.m.museumPath

import kotlinx.android.synthetic.main.activity_museum_intro.*

class MuseumIntroActivity : BaseActivity() {

    override fun getLayout(): Int {
        return R.layout.activity_museum_intro
    }

    override fun initView() {
        iv_back.setOnClickListener {
            finish()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initData() {
        web_view.setBackgroundColor(Color.TRANSPARENT)
        // Returning true consumes the long press, so the WebView's default long-press handling
        // does not run.
        web_view.setOnLongClickListener { return@setOnLongClickListener true }
        web_view.settings.javaScriptEnabled = true
        web_view.loadUrl("file://${museumPath}museum_introduction.html")
    }

    override fun onResume() {
        super.onResume()
        web_view.onResume()
    }

    override fun onPause() {
        super.onPause()
        web_view.onPause()
    }

    override fun onDestroy() {
        // The WebView is destroyed before super.onDestroy, while the view hierarchy is still
        // attached.
        web_view.destroy()
        super.onDestroy()
    }
}
