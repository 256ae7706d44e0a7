/*
 * Builds a tappable guide map: five image hotspots are placed at fixed positions inside rl_map,
 * and each tap opens MapGuideActivity with that hotspot's id. initView wires the back button and
 * title, then calls initExhibitionView, which creates the images and hands each to addView for its
 * drawable, click handler and margins. Positions are fractions of a 1080 by 1485 reference size,
 * and sv_root goes to SupportMultipleScreensUtil.scale only after all five images are added.
 */
package com.calvonex.smart.guilin.m.ui.activity

import android.widget.ImageView
import android.widget.RelativeLayout

import com.calvonex.smart.guilin.m.R
import com.calvonex.smart.guilin.m.base.BaseActivity
import com.calvonex.smart.guilin.m.util.SupportMultipleScreensUtil

import kotlinx.android.synthetic.main.activity_map_info.*

class MapInfoActivity : BaseActivity() {

    // These five lateinit fields are assigned only in initExhibitionView, so reading one before
    // initView has run throws UninitializedPropertyAccessException.
    lateinit var ivYygl: ImageView
    lateinit var ivHlrj: ImageView
    lateinit var ivJjyy: ImageView
    lateinit var ivLscq: ImageView
    lateinit var ivXmhz: ImageView

    override fun getLayout(): Int {
        return R.layout.activity_map_info
    }

    override fun initView() {
        iv_back.setOnClickListener {
            finish()
        }

        tv_title.text = getString(R.string.title_map_guide)

        initExhibitionView()

    }

    override fun initData() {

    }

    private fun initExhibitionView() {
        // Reference size of the map layout; margins are fractions of it
        val rootWidthPixels = 1080
        val rootHeightPixels = 1485

        ivYygl = ImageView(this)
        ivHlrj = ImageView(this)
        ivJjyy = ImageView(this)
        ivLscq = ImageView(this)
        ivXmhz = ImageView(this)

        // Margins are truncated by toInt in addView: for example 1080 * 0.11 = 118.8 becomes 118,
        // and 1485 * 0.42 = 623.7 becomes 623. The sixth argument, from 1 to 5, is the id sent to
        // MapGuideActivity.
        addView(ivLscq, 330, 221, rootWidthPixels * 0.11f, rootHeightPixels * 0.42f, 1, R.drawable.src_map_info_lscq)
        addView(ivHlrj, 387, 191, rootWidthPixels * 0.59f, rootHeightPixels * 0.20f, 2, R.drawable.src_map_info_hlrj)
        addView(ivJjyy, 392, 210, rootWidthPixels * 0.05f, rootHeightPixels * 0.26f, 3, R.drawable.src_map_info_jjyy)
        addView(ivYygl, 344, 140, rootWidthPixels * 0.12f, rootHeightPixels * 0.19f, 4, R.drawable.src_map_info_yygl)
        addView(ivXmhz, 383, 189, rootWidthPixels * 0f, rootHeightPixels * 0.55f, 5, R.drawable.src_map_info_xmhz)

        SupportMultipleScreensUtil.scale(sv_root)
    }

    // The id argument is only captured by the click listener and is never set as the view's own
    // id. Width and height go straight to LayoutParams as pixels.
    private fun addView(view: ImageView, width: Int, height: Int, marginLeft: Float, marginTop: Float, id: Int, resource: Int) {
        view.setImageResource(resource)
        view.setOnClickListener {
            toMapDetail(id)
        }

        val layoutParams = RelativeLayout.LayoutParams(width, height)
        // With no RelativeLayout rules, the child sits at rl_map's top-left corner, offset only by
        // these left and top margins.
        layoutParams.setMargins(marginLeft.toInt(), marginTop.toInt(), 0, 0)

        rl_map.addView(view, layoutParams)
    }

    private fun toMapDetail(id: Int) {
        MapGuideActivity.open(this, id)
    }

}
