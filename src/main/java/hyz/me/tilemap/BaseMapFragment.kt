/*
 * Shows a tiled map in a fragment and keeps one marker at a time in focus. onViewCreated reads the
 * size and path from the subclass, adds four detail levels whose tile paths come from that path
 * plus the tile name format, and puts a downsampled base image under them. It then sets the
 * anchors and the starting scale. Markers are image views tagged with their item and kept by
 * autoNum. Tapping a normal marker calls setFocusMarker, which turns the old focus back into a
 * normal marker and swaps the tapped one for a focus view, while subclasses load images and react
 * through the open hooks.
 */
package hyz.me.tilemap

import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.qozix.tileview.TileView
import com.qozix.tileview.graphics.BitmapProvider
import com.qozix.tileview.markers.MarkerLayout
import hyz.me.tilemap.bean.Marker
import hyz.me.tilemap.bean.MarkerItem
import hyz.me.tilemap.provider.LocalBitmapProvider
import me.yokeyword.fragmentation.SupportFragment

/**
 * TileView的相关操作
 */
abstract class BaseMapFragment : SupportFragment() {

    /**
     * Views are keyed by the item's autoNum. A later add with the same number overwrites the entry
     * without taking the older view off the map.
     */
    private val mMarkViewArray = SparseArray<View>()

    private lateinit var mBaseMapPath: String
    private lateinit var mMapSize: IntArray
    /**
     * Holds the current focus view and its item. It has at most one entry after each
     * setFocusMarker call.
     */
    private val lastFocusMarkers = mutableListOf<Marker>()

    lateinit var mTileView: TileView

    /**
     * Modes are passed on to loadFocusMarkerImg and onMarkFocus. Taps use MODE_CLICK, which is
     * also the default of setFocusMarker.
     */
    companion object {
        val MODE_CLICK = 1
        val MODE_AUTO = 0x00
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mTileView = TileView(activity)
        // A fixed id together with isSaveEnabled lets the view save and restore its state when the
        // fragment is recreated.
        mTileView.id = R.id.tile_view
        mTileView.isSaveEnabled = true
        return mTileView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        initMapView()

        initListener()
    }

    private fun initMapView() {
        // The size must be read first, since setSize and defineBounds below use it. Bounds equal
        // to the pixel size make marker coordinates map one to one onto map pixels.
        mMapSize = initMapSize()
        mBaseMapPath = initMapPath()

        mTileView.setScaleLimits(0f, 3f)
        mTileView.setSize(mMapSize[0], mMapSize[1])
        mTileView.defineBounds(0.0, 0.0, mMapSize[0].toDouble(), mMapSize[1].toDouble())
        mTileView.setShouldRenderWhilePanning(true)
        mTileView.setBitmapProvider(initBitmapProvider())

        // With the local format, "1000" gives "/1000/%d_%d.png" after the path. The two %d are
        // left to be filled per tile, and scale 1f is full detail while 0.5f, 0.25f and 0.125f use
        // the smaller sets.
        mTileView.addDetailLevel(1f, (mBaseMapPath + String.format(getTileNameFormat(), "1000", "%d", "%d")))
        mTileView.addDetailLevel(0.5f, (mBaseMapPath + String.format(getTileNameFormat(), "500", "%d", "%d")))
        mTileView.addDetailLevel(0.25f, (mBaseMapPath + String.format(getTileNameFormat(), "250", "%d", "%d")))
        mTileView.addDetailLevel(0.125f, (mBaseMapPath + String.format(getTileNameFormat(), "125", "%d", "%d")))

        // Added at index 0, so it is drawn beneath the tile and marker layers.
        val downSample = ImageView(activity)
        loadBaseMap("$mBaseMapPath/img.png", downSample)
        mTileView.addView(downSample, 0)

        // 设置锚点
        initAnchorPoints()
        // 设置起始缩放比例
        initFirstScale()
    }

    private fun initListener() {
        mTileView.setMarkerTapListener(object : MarkerLayout.MarkerTapListener {
            override fun onMarkerTap(view: View, x: Int, y: Int) {
                // addMarker and addFocusMarker tag their views with the item; the name tip that
                // subclasses add as a marker has none, and a tap on it is ignored.
                val marker = view.getTag(R.id.tile_view_mark_id) as? MarkerItem ?: return
                // A tap on the current focus goes to the subclass hook. A tap on any other marker
                // moves focus to it with MODE_CLICK.
                if (marker.isFocus) {
                     onFocusMarkClick(marker)
                } else {
                    setFocusMarker(marker)
                }
            }
        })
    }

    /**
     * 加载普通Marker
     */
    fun addMarker(item: MarkerItem) {
        // Resets isFocus, so a later tap on this marker moves focus to it instead of calling
        // onFocusMarkClick.
        item.isFocus = false
        val ivMarker = ImageView(activity)
        ivMarker.setTag(R.id.tile_view_mark_id, item)
        loadMarkerImg(item, ivMarker)
        mTileView.addMarker(ivMarker, item.axisX, item.axisY, null, null)
        mMarkViewArray.put(item.autoNum, ivMarker)
    }

    /**
     * Marker处于焦点时的点击操作
     */
    open fun onFocusMarkClick(item: MarkerItem) {

    }

    open fun clearAnim(markerView: View) {

    }

    /**
     * 批量加载普通Marker
     */
    fun addMarker(list: List<MarkerItem>) {
        list.forEach { marker -> addMarker(marker) }
    }

    /**
     * 加载focus的Marker
     */
    fun addFocusMarker(item: MarkerItem, mode: Int): ImageView {
        item.isFocus = true
        val ivMark = ImageView(activity)
        ivMark.setTag(R.id.tile_view_mark_id, item)
        loadFocusMarkerImg(item, ivMark, mode)
        // The view is returned so that setFocusMarker can store it and later swap it back to a
        // normal marker.
        mTileView.addMarker(ivMark, item.axisX, item.axisY, null, null)
        mMarkViewArray.put(item.autoNum, ivMark)
        return ivMark
    }

    /**
     * 更新焦点Marker
     */
    fun setFocusMarker(item: MarkerItem?, mode: Int = MODE_CLICK) {
        // A null item is ignored and the current focus stays.
        if (item != null) {
            // Each old focus view is removed and its item re-added as a normal marker, which also
            // replaces its entry in mMarkViewArray.
            lastFocusMarkers.forEach { (view, markerItem) ->
                clearAnim(view)

                mTileView.removeMarker(view)

                addMarker(markerItem)
            }
            // This runs after the loop, so refocusing the current focus item removes the normal
            // view just re-added for it rather than a stale one.
            mTileView.removeMarker(mMarkViewArray.get(item.autoNum))

            val ivMark = addFocusMarker(item, mode)
            onMarkFocus(item, mode)

            // Clearing before adding keeps exactly one focus entry.
            lastFocusMarkers.clear()
            lastFocusMarkers.add(Marker(ivMark, item))
        }
    }

    /**
     * Marker获得焦点时的回调
     */
    open fun onMarkFocus(marker: MarkerItem, mode: Int) {

    }


    /**
     * The base image is read from the map path plus "/img.png".
     */
    abstract fun loadBaseMap(path: String, ivBaseMap: ImageView)
    abstract fun loadMarkerImg(marker: MarkerItem, ivMarker: View)
    open fun loadFocusMarkerImg(marker: MarkerItem, ivMarker: View, mode: Int) {}

    /**
     * 地图切片文件名称的规则，以String.format(getTileNameFormat(), 每一级的ZOOM, "%d", "%d")的形式使用
     */
    open fun getTileNameFormat() = Constant.LOCAL_FILE_NAME_FORMAT

    /**
     * 地图地址
     */
    abstract fun initMapPath(): String

    /**
     * 自定义BitmapProvider
     */
    open fun initBitmapProvider(): BitmapProvider {
        return LocalBitmapProvider()
    }

    /**
     * 地图的尺寸，intArray[0]是地图的X轴尺寸，intArray[1]是地图的Y轴尺寸
     */
    abstract fun initMapSize(): IntArray

    /**
     * 初始缩放比例，0f - 3f
     */
    open fun initFirstScale(level: Float = 0f) {
        // initMapView calls this with the default 0, the smallest scale allowed by the 0 to 3
        // limits set there.
        mTileView.setScale(level)
    }

    /**
     * Set the anchor point, marker center and its horizontal and vertical, -0.5f is the center.
     *
     * @param anchorX The x direction of anchor point.
     * @param anchorY The y direction of anchor point.
     */
    fun initAnchorPoints(anchorX: Float = -0.5f, anchorY: Float = -0.5f) {
        // With -0.5f on both axes each marker is centred on its coordinate, while 0f on both puts
        // its top-left corner there.
        mTileView.setMarkerAnchorPoints(anchorX, anchorY)
    }

    /**
     * Slide to the position and center view.
     */
    fun slideToPosition(x: Int, y: Int, delay: Int = 400) {
        // Posted to the view's queue, so the slide runs after pending layout, for example when
        // called right after the view is created.
        mTileView.post { mTileView.apply {
            setAnimationDuration(delay)
            slideToAndCenter(x, y)
        } }
    }

    fun slideToPositionWithScale(x: Int, y: Int, scale: Float, delay: Int = 400) {
        mTileView.post { mTileView.apply {
            setAnimationDuration(delay)
            slideToAndCenterWithScale(x, y, scale)
        } }
    }

    /**
     * 地图暂停渲染
     */
    override fun onPause() {
        super.onPause()
        // Rendering follows the fragment lifecycle: paused here and resumed in onResume.
        mTileView.pause()
    }

    override fun onResume() {
        super.onResume()
        mTileView.resume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view is destroyed here because onCreateView builds a new TileView each time the view
        // is recreated.
        mTileView.destroy()
    }

}
