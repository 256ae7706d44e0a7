/*
 * Shows a page from a local file path in a WebView under a title, started through open with both
 * extras. The app's HDExoPlayer playback is paused in onPause and resumed in onResume if it was
 * playing then. Leaving by Back clears needPause, so playback is not paused on the way out.
 */
package com.calvonex.smart.guilin.m.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.text.TextUtils

import com.calvonex.frame.hdplayer.HDExoPlayer
import com.calvonex.smart.guilin.m.R
import com.calvonex.smart.guilin.m.base.BaseActivity

import kotlinx.android.synthetic.main.activity_web.*

import org.jetbrains.anko.startActivity

class WebActivity : BaseActivity() {

    companion object {
        val TITLE = "TITLE"
        val URL = "URL"
        /**
         * Does nothing when the title or url is null or empty, so the two !! casts never meet
         * null.
         */
        fun open(activity: Activity, title: String?, url: String?) {
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(url)) {
                activity.startActivity<WebActivity>(TITLE to title!!, URL to url!!)
            }
        }
    }

    override fun getLayout(): Int = R.layout.activity_web

    @SuppressLint("SetJavaScriptEnabled")
    override fun initView() {
        tv_title.text = intent.getStringExtra(TITLE)
        iv_back.setOnClickListener { onBackPressedSupport() }
        web_view.settings.javaScriptEnabled = true
        web_view.settings.setAllowUniversalAccessFromFileURLs(true)
    }

    override fun initData() {
        web_view.loadUrl("file:///" + intent.getStringExtra(URL))
    }

    /**
     * Set in onPause from the player's state and cleared once onResume restarts playback.
     */
    var needPlay: Boolean = false

    var needPause: Boolean = true

    override fun onResume() {
        super.onResume()
        if (needPlay) {
            needPlay = false
            HDExoPlayer.play()
        }
        web_view.onResume()
    }

    override fun onPause() {
        super.onPause()
        if (needPause) {
            needPlay = HDExoPlayer.isPlaying()
            HDExoPlayer.pause()
        }
        web_view.onPause()
    }

    override fun onDestroy() {
        web_view.destroy()
        super.onDestroy()
    }

    /**
     * The flag is set here before onPause runs for the closing screen, so playback keeps going
     * after Back.
     */
    override fun onBackPressedSupport() {
        super.onBackPressedSupport()
        needPause = false
    }

}
