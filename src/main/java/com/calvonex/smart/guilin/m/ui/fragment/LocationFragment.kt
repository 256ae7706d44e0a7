/*
 * Shows a tiled map whose id comes from the fragment arguments, with exhibit markers drawn from
 * local image files via Glide. newInstance packs the map id and auto number into a Bundle, and
 * onCreate reads them back. onViewCreated looks up the map's width and height in DBManager and
 * builds the tip label before the base class sets up its view. When a marker gains focus, the
 * single tip label moves onto that exhibit and shows its name.
 */
package com.calvonex.smart.guilin.m.ui.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.calvonex.smart.guilin.m.R
import com.calvonex.smart.guilin.m.bean.table.T_EXHIBIT
import com.calvonex.smart.guilin.m.data.DBManager
import com.calvonex.smart.guilin.m.mapPath

import hyz.me.tilemap.BaseMapFragment
import hyz.me.tilemap.bean.MarkerItem

import java.io.File

/**
 * 导航定位
 */
class LocationFragment :BaseMapFragment(){
    /**
     * Read from the arguments; it picks the DBManager map row and is appended to mapPath.
     */
    var mMapId:Int = 0
    var mInitAuto:Int = 0
    /**
     * Holds the width then height of the map row, returned unchanged by initMapSize.
     */
    lateinit var mapSize:IntArray
    lateinit var tipsTx:TextView
    override fun onCreate(savedInstanceState:Bundle?){
        super.onCreate(savedInstanceState)
        arguments?.run {
            mMapId = getInt(MAP_ID)
            mInitAuto = getInt(AUTO_NUM)
        }
    }

    override fun onViewCreated(view:View?,savedInstanceState:Bundle?){
        val tmap = DBManager.getMapInfo(mMapId.toString())
        mapSize = intArrayOf(tmap.size_width,tmap.size_height)
        initTips()
        // Both lateinit fields are assigned before this call, so they are already set if the base
        // setup asks for them.
        super.onViewCreated(view,savedInstanceState)
    }


    companion object{
        private val MAP_ID = "MAP_ID"
        private val AUTO_NUM = "AUTO_NUM"
        /**
         * autoNum falls back to -1 when the caller leaves it out.
         */
        fun newInstance(mapId:Int,autoNum:Int = -1):LocationFragment{
            val fragment = LocationFragment()
            val bundle = Bundle()
            bundle.putInt(MAP_ID,mapId)
            bundle.putInt(AUTO_NUM,autoNum)
            fragment.arguments = bundle
            return fragment
        }
    }
    private fun initTips(){
        tipsTx = TextView(activity)
        tipsTx.textSize = 12f
        tipsTx.setPadding(8,5,8,5)
        tipsTx.setBackgroundResource(R.drawable.bg_map_tips)
        tipsTx.setTextColor(Color.BLACK)
    }

    override fun onLazyInitView(savedInstanceState:Bundle?){
        super.onLazyInitView(savedInstanceState)
        initAnchorPoints(-0.5f,-0.95f)
    }
    override fun initMapSize():IntArray = mapSize

    /**
     * Plain concatenation with no separator, e.g. map id 3 yields mapPath followed by "3".
     */
    override fun initMapPath():String = mapPath+mMapId

    override fun loadBaseMap(path:String,ivBaseMap:ImageView){
        Glide.with(this).load(File(path)).into(ivBaseMap)
    }
    override fun loadMarkerImg(marker:MarkerItem,ivMarker:View){
        // Throws ClassCastException unless marker is a T_EXHIBIT and ivMarker is an ImageView.
        Glide.with(this).load(File((marker as T_EXHIBIT).mapPath)).into(ivMarker as ImageView)
    }

    override fun loadFocusMarkerImg(marker:MarkerItem,ivMarker:View,mode:Int){
        // mode is ignored, so a focused marker loads the same image as an unfocused one.
        Glide.with(this).load(File((marker as T_EXHIBIT).mapPath)).into(ivMarker as ImageView)
    }

    override fun onMarkFocus(marker:MarkerItem, mode:Int) {
        // Removes the label first so the map keeps one tip and never a duplicate.
        mTileView.removeMarker(tipsTx)
        tipsTx.text = (marker as T_EXHIBIT).exhibitName
        mTileView.addMarker(tipsTx, marker.axisX, marker.axisY,-0.5f,0.1f)
    }


}
