/*
 * Displays museum_tips.html from the museumPath directory in web_view, titled with the raiders
 * string. The activity enables JavaScript, blocks long-press handling and ties the WebView's
 * resume, pause and destroy to its own lifecycle.
 */
package com.calvonex.smart.guilin.m.ui.activity

import android.annotation.SuppressLint
import android.graphics.Color

import com.calvonex.smart.guilin.m.R
import com.calvonex.smart.guilin.m.base.BaseActivity
import com.calvonex.smart.guilin.m.museumPath

import kotlinx.android.synthetic.main.activity_museum_raiders.*

class MuseumRaidersActivity : BaseActivity() {

    override fun getLayout(): Int {
        return R.layout.activity_museum_raiders
    }

    override fun initView() {
        iv_back.setOnClickListener {
            finish()
        }

        tv_title.text = getString(R.string.title_raiders)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initData() {
        // The transparent background lets the layout behind the WebView show through wherever the
        // page draws nothing.
        web_view.setBackgroundColor(Color.TRANSPARENT)
        web_view.setOnLongClickListener {return@setOnLongClickListener true}
        web_view.settings.javaScriptEnabled = true

        // The URL is plain string concatenation, so a museumPath without a trailing separator
        // would merge the directory and file names.
        web_view.loadUrl("file://${museumPath}museum_tips.html")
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
        // Destroying the WebView before super.onDestroy releases it while the activity is still
        // being torn down.
        web_view.destroy()
        super.onDestroy()
    }
}
