/*
 * Shows one exhibit on a map. open passes the exhibit id and the map id as extras. The map id
 * selects the LocationFragment, and the exhibit loaded from the database is added to it as the
 * focused marker. The shared HDExoPlayer is paused while the screen is hidden and resumed on
 * return, except when the user leaves with back.
 */
package com.calvonex.smart.guilin.m.ui.activity

import android.app.Activity
import com.calvonex.frame.hdplayer.HDExoPlayer
import com.calvonex.smart.guilin.m.R
import com.calvonex.smart.guilin.m.base.BaseActivity
import com.calvonex.smart.guilin.m.bean.table.T_EXHIBIT
import com.calvonex.smart.guilin.m.data.DBManager
import com.calvonex.smart.guilin.m.ui.fragment.LocationFragment
import kotlinx.android.synthetic.main.activity_location.*
import org.jetbrains.anko.startActivity
import org.litepal.crud.callback.FindCallback

class LocationActivity : BaseActivity() {

    lateinit var mFragment: LocationFragment
    val mId: String by lazy { intent.getStringExtra(ID) }
    override fun getLayout() = R.layout.activity_location

    var needPlay: Boolean = false
    //离开页面时是否暂停播放
    var needPause = true

    override fun initView() {
        iv_back.setOnClickListener { onBackPressedSupport() }
        tv_title.text = getString(R.string.title_map)
        // Without a MAP_ID extra the fragment gets map 1.
        mFragment = LocationFragment.newInstance(intent.getIntExtra(MAP_ID, 1))
        loadRootFragment(R.id.fl_container, mFragment)
    }

    override fun initData() {
        DBManager.getExhibitById(mId, object : FindCallback {
            override fun <T> onFinish(t: T) {
                // mFragment is lateinit, so initView must have assigned it before this callback
                // reaches processData.
                processData(t as T_EXHIBIT)
            }
        })
    }


    private fun processData(item: T_EXHIBIT) {
        mFragment.addMarker(item)
        mFragment.setFocusMarker(item)
    }

    override fun onResume() {
        super.onResume()
        // Playback paused by onPause is resumed, and the remembered state cleared.
        if (needPlay) {
            needPlay = false
            HDExoPlayer.play()
        }
    }

    override fun onPause() {
        super.onPause()
        if (needPause) {
            // Recording whether audio was playing lets onResume restart only playback that this
            // screen paused itself.
            needPlay = HDExoPlayer.isPlaying()
            HDExoPlayer.pause()
        }
    }

    override fun onBackPressedSupport() {
        super.onBackPressedSupport()
        // Set after the back handling. The onPause that follows then skips pausing, so audio keeps
        // playing after leaving with back.
        needPause = false
    }

    companion object {
        val ID = "ID"
        val MAP_ID = "MAP_ID"
        fun open(activity: Activity, id: String, map_id: Int) {
            activity.startActivity<LocationActivity>(ID to id, MAP_ID to map_id)
        }
    }
}
