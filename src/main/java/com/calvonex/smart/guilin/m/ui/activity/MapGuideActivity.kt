/*
 * Map guide screen: open passes a map id as an extra, and initView gives it to a MapFragment in
 * fl_container. The back icon simply finishes the screen.
 */
package com.calvonex.smart.guilin.m.ui.activity

import android.app.Activity
import com.calvonex.smart.guilin.m.R
import com.calvonex.smart.guilin.m.base.BaseActivity
import com.calvonex.smart.guilin.m.ui.fragment.MapFragment
import kotlinx.android.synthetic.main.activity_map_guide.*
import org.jetbrains.anko.startActivity

class MapGuideActivity : BaseActivity() {

    override fun getLayout() = R.layout.activity_map_guide

    override fun initView() {
        iv_back.setOnClickListener { finish() }
        tv_title.text = getString(R.string.title_map)
        // Map 1 is used when the MAP_ID extra is missing.
        loadRootFragment(R.id.fl_container, MapFragment.newInstance(intent.getIntExtra(MAP_ID, 1)))
    }

    override fun initData() {

    }
    companion object {
        val MAP_ID = "MAP_ID"
        fun open(activity:Activity,mapId: Int) {
            activity.startActivity<MapGuideActivity>(MAP_ID to mapId)
        }
    }
}
