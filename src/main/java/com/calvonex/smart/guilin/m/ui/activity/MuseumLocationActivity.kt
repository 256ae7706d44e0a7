/*
 * Displays a large location image through a TileDrawable. It waits until iv_loc has been laid out
 * so the view's real size can be passed to init, and attaches the drawable only when its init
 * callback fires.
 */
package com.calvonex.smart.guilin.m.ui.activity

import android.graphics.Point
import android.net.Uri

import com.calvonex.smart.guilin.m.R
import com.calvonex.smart.guilin.m.base.BaseActivity
import com.calvonex.smart.guilin.m.ui.view.HugeImageRegionLoader
import com.calvonex.smart.guilin.m.ui.view.TileDrawable

import kotlinx.android.synthetic.main.activity_museum_location.*

class MuseumLocationActivity : BaseActivity() {

    // Stays null until the posted runnable runs, so onDestroy uses a safe call and handles the
    // case where the post never executed.
    private var mTileDrawable: TileDrawable? = null

    override fun getLayout(): Int {
        return R.layout.activity_museum_location
    }

    override fun initView() {
        tv_title.text = getString(R.string.title_museum_loc)
        iv_back.setOnClickListener {
            finish()
        }
    }

    override fun initData() {
        // Posting defers the work until after layout, because iv_loc.width and height are still 0
        // during initData.
        iv_loc.post {
            mTileDrawable = TileDrawable()
            mTileDrawable?.setInitCallback(object : TileDrawable.InitCallback {
                override fun onInit() {
                    iv_loc.setImageDrawable(mTileDrawable)
                }
            })
            mTileDrawable?.init(HugeImageRegionLoader(this@MuseumLocationActivity, Uri.parse("file:///android_asset/img_location.png")), Point(iv_loc.width, iv_loc.height))
        }
    }

    override fun onDestroy() {
        mTileDrawable?.recycle()
        super.onDestroy()
    }

}
