/*
 * Shows one tiled floor map, chosen by map id, with exhibit markers loaded from the database, and
 * highlights a focused exhibit with a larger image and a name label. The map id and starting auto
 * number arrive through the arguments set by newInstance, and onCreate reads them before any map
 * loading. Auto-number events arrive only while the fragment is resumed. An event for an exhibit
 * on this map refocuses and scrolls to it. An event for an exhibit on another map opens a dialog
 * that can replace this fragment with that map.
 */
package com.calvonex.smart.guilin.m.ui.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.calvonex.smart.guilin.m.R
import com.calvonex.smart.guilin.m.bean.event.AutoNumEvent
import com.calvonex.smart.guilin.m.bean.table.T_EXHIBIT
import com.calvonex.smart.guilin.m.data.DBManager
import com.calvonex.smart.guilin.m.extension.pBestAutoNo
import com.calvonex.smart.guilin.m.mapPath
import com.calvonex.smart.guilin.m.ui.activity.ExhibitActivity
import com.calvonex.smart.guilin.m.util.Jumper
import com.othershe.nicedialog.BaseNiceDialog
import com.othershe.nicedialog.NiceDialog
import com.othershe.nicedialog.ViewConvertListener
import com.othershe.nicedialog.ViewHolder
import hyz.me.tilemap.BaseMapFragment
import hyz.me.tilemap.bean.MarkerItem
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File

class MapFragment : BaseMapFragment() {

    lateinit var mapSize: IntArray
    var switchDialog: BaseNiceDialog? = null
    lateinit var tipsTx: TextView
    /**
     * One animator shared by every focused marker; loadFocusMarkerImg attaches it in auto mode and
     * clearAnim stops it.
     */
    private val jumper = Jumper(600, 30)
    /**
     * Makes the pBestAutoNo reset in onResume happen only on this instance's first resume.
     */
    var isResetBestNum: Boolean = false

    /**
     * Depends on mMapId being read in onCreate; map id 3 gives mapPath followed by "3".
     */
    override fun initMapPath(): String = mapPath + mMapId

    /**
     * Throws if read before onViewCreated assigns mapSize.
     */
    override fun initMapSize(): IntArray = mapSize

    var mInitAuto: Int = 0
    var mMapId: Int = 0

    companion object {
        private val MAP_ID = "MAP_ID"
        private val AUTO_NUM = "AUTO_NUM"

        /**
         * An autoNum of -1 is stored as given and later looked up by onLazyInitView.
         */
        fun newInstance(mapId: Int, autoNum: Int = -1): MapFragment {
            val fragment = MapFragment()
            val args = Bundle()
            args.putInt(MAP_ID, mapId)
            args.putInt(AUTO_NUM, autoNum)
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, both the map id and the starting auto number stay 0.
        if (arguments != null) {
            mMapId = arguments!!.getInt(MAP_ID)
            mInitAuto = arguments!!.getInt(AUTO_NUM)
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        val t_map = DBManager.getMapInfo(mMapId.toString())
        // Filled before super.onViewCreated, so initMapSize has a value if the base class reads it
        // during that call.
        mapSize = intArrayOf(t_map.size_width, t_map.size_height)
        initTips()
        super.onViewCreated(view, savedInstanceState)
    }

    private fun initTips() {
        tipsTx = TextView(activity)
        tipsTx.textSize = 12f
        tipsTx.setPadding(8, 5, 8, 5)
        tipsTx.setBackgroundResource(R.drawable.bg_map_tips)
        tipsTx.setTextColor(Color.BLACK)
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        initAnchorPoints(-0.5f, -0.95f)
        val list = DBManager.getExhibitList(mMapId.toString())
        addMarker(list)
        // Focuses the exhibit passed to newInstance in auto mode, which also starts the bounce
        // animation.
        setFocusMarker(DBManager.getExhibitByAutoNum(mInitAuto), BaseMapFragment.MODE_AUTO)
    }

    override fun loadBaseMap(path: String, ivBaseMap: ImageView) {
        Glide.with(this)
                .load(File(path))
                .into(ivBaseMap)
    }

    override fun loadMarkerImg(marker: MarkerItem, ivMarker: View) {
        // These casts throw unless every marker is a T_EXHIBIT, as the list from getExhibitList
        // supplies.
        marker as T_EXHIBIT
        ivMarker as ImageView
        // Plain markers get a fixed 83 by 109 size; the focused marker uses 335 by 438.
        ivMarker.layoutParams = ViewGroup.LayoutParams(83, 109)
        Glide.with(this)
                .load(File(marker.mapPath))
                .apply(RequestOptions().placeholder(R.drawable.ic_place_holder_poi))
                .into(ivMarker)
    }

    override fun loadFocusMarkerImg(marker: MarkerItem, ivMarker: View, mode: Int) {
        marker as T_EXHIBIT
        ivMarker as ImageView
        ivMarker.layoutParams = ViewGroup.LayoutParams(335, 438)

        Glide.with(this)
                .load(File(marker.mapPath))
                .apply(RequestOptions().placeholder(R.drawable.ic_place_holder_poi))
                .into(ivMarker)
        // Only auto-mode focus bounces; other modes show the enlarged image without the animation.
        if (mode == BaseMapFragment.MODE_AUTO) {
            jumper.attachToView(ivMarker, null)
        }
    }


    override fun onFocusMarkClick(item: MarkerItem) {
        super.onFocusMarkClick(item)
        ExhibitActivity.open(activity, (item as T_EXHIBIT).exhibit_id)
    }

    override fun onMarkFocus(marker: MarkerItem, mode: Int) {
        marker as T_EXHIBIT
        // There is a single label view, so it is removed before being re-added at the new
        // exhibit's coordinates.
        mTileView.removeMarker(tipsTx)
        tipsTx.text = marker.exhibitName

        mTileView.addMarker(tipsTx,
                marker.axisX,
                marker.axisY,
                -0.5f, 0.5f)
    }

    override fun clearAnim(markerView: View) {
        jumper.clearAnim()
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: AutoNumEvent) {
        // A null result means no exhibit has that auto number, and the event is ignored.
        val data = DBManager.getExhibitByAutoNum(event.num)
        if (data == null)
            return
        else {
            // Closes an earlier switch dialog so that only the newest event's dialog stays open.
            if (switchDialog != null && switchDialog!!.isVisible) {
                switchDialog!!.dismiss()
            }
            if (data.map_id == mMapId) {
                setFocusMarker(data, BaseMapFragment.MODE_AUTO)
                // Scrolls to the exhibit at scale 1 after 300 ms, following the focus change.
                mTileView.postDelayed({
                    slideToPositionWithScale(data.map_x, data.map_y, 1f)
                },300)

            } else {
                switchDialog = NiceDialog.init()
                        .setLayoutId(R.layout.dialog_floor_change)
                        .setConvertListener(object : ViewConvertListener() {
                            override fun convertView(holder: ViewHolder?, dialog: BaseNiceDialog?) {
                                val view = holder?.getView<ImageView>(R.id.iv_poi)
                                Glide.with(this@MapFragment)
                                        .load(data.mapPath)
                                        .into(view!!)
                                holder?.setOnClickListener(R.id.ib_close, View.OnClickListener {
                                    dialog?.dismiss()
                                })
                                holder?.setOnClickListener(R.id.btn_cancel, View.OnClickListener {
                                    // The btn_cancel button performs the switch: the new fragment
                                    // receives the exhibit's map and auto number, so its
                                    // onLazyInitView focuses that exhibit.
                                    replaceFragment(MapFragment.newInstance(data.map_id, data.auto_num), false)
                                })
                            }
                        })
                        .setWidth(227)
                        .setHeight(262)
                        .show(childFragmentManager)
            }
        }
    }


    override fun onResume() {
        super.onResume()
        // Paired with the unregister in onPause, so events are handled only while resumed and
        // registration never doubles.
        EventBus.getDefault().register(this)
        if (!isResetBestNum) {
            // Sets pBestAutoNo to -1 only once per fragment instance.
            pBestAutoNo = -1
            isResetBestNum = true
        }
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }
}
