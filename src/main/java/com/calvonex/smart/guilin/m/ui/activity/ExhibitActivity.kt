/*
 * Shows one exhibit with its photo, its HTML text in a web view, and its audio guide. initData
 * looks the exhibit up by the id from the intent, and processData then starts the audio, fills in
 * the name, loads the image and HTML, and wires the location and 3D buttons. The arrow switches
 * mType between photo and text modes by sliding views by three quarters of the screen height.
 * updatePlayUI draws the play button from both mType and the play state. A receiver registered in
 * initView and unregistered in onDestroy feeds player broadcasts into the circular progress view,
 * and needPlayerPause keeps audio playing when leaving for the location or 3D page.
 */
package com.calvonex.smart.guilin.m.ui.activity

import android.animation.Animator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.util.Log
import android.view.View

import com.bumptech.glide.Glide
import com.calvonex.frame.hdplayer.HDExoPlayer
import com.calvonex.frame.hdplayer.MusicService
import com.calvonex.frame.hdplayer.model.MusicTrack
import com.calvonex.smart.guilin.m.R
import com.calvonex.smart.guilin.m.base.BaseActivity
import com.calvonex.smart.guilin.m.bean.table.T_EXHIBIT
import com.calvonex.smart.guilin.m.data.DBManager
import com.calvonex.smart.guilin.m.ui.view.HugeImageRegionLoader
import com.calvonex.smart.guilin.m.ui.view.TileDrawable
import com.calvonex.smart.guilin.m.util.FileUtil

import java.io.File

import kotlinx.android.synthetic.main.activity_exhibit.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.litepal.crud.callback.FindCallback

/**
 * 展品页面
 */
class ExhibitActivity : BaseActivity() {
    companion object {

        /**
         * 默认显示的是展品照片
         */
        val TYPE_PHOTO = 0

        /**
         * 展品文字
         */
        val TYPE_TEXT = 1

        val INTENT_KEY_ID = "INTENT_KEY_ID"

        /**
         * Puts the id under INTENT_KEY_ID, which mId reads back lazily on first use.
         */
        fun open(activity: Activity, id: String) {
            activity.startActivity<ExhibitActivity>(INTENT_KEY_ID to id)
        }
    }

    val mId: String by lazy { intent.getStringExtra(INTENT_KEY_ID) }

    /**
     * 当前展品类型
     */
    var mType = TYPE_PHOTO

    /**
     * 滑动高度
     */
    val offset by lazy { resources.displayMetrics.heightPixels / 4 * 3 }

    /**
     *  展品类
     */
    var mExhibit: T_EXHIBIT? = null

    override fun getLayout(): Int = R.layout.activity_exhibit

    override fun initView() {

        iv_back.setOnClickListener { finish() }
        iv_arrow.setOnClickListener {
            switchExhibit()
        }

        web_view.setBackgroundColor(Color.TRANSPARENT)
        // Returning true consumes the long press, so the web view shows no default long-press
        // handling.
        web_view.setOnLongClickListener { true }
        circle_progress.max = 100
        // The receiver is registered here, before processData can start playback, so the first
        // play broadcasts reach the UI.
        initPlaybackStatus()
        // Only toggles the player; the button image changes later, when PLAY_ACTION or
        // PAUSE_ACTION arrives at PlaybackStatus.
        circle_progress.setOnClickListener {
            if (HDExoPlayer.isPlaying()) {
                HDExoPlayer.pause()
            } else {
                HDExoPlayer.play()
            }
        }
    }

    override fun initData() {
        DBManager.getExhibitById(mId, object : FindCallback {
            override fun <T : Any?> onFinish(t: T) {
                // Stored before processData because startPlay and the 3D click read the exhibit
                // from mExhibit, not from the parameter.
                mExhibit = t as T_EXHIBIT
                processData(mExhibit)
            }
        })
    }

    private fun processData(item: T_EXHIBIT?) {
        if (item != null) {
            // startPlay builds the track from mExhibit, so it depends on the assignment made in
            // initData just before this call.
            startPlay()
            tv_name.text = item.exhibitName

            initImage(item)

            web_view.loadUrl("file://" + item.htmlPath)

            iv_location.setOnClickListener {
                // Clearing the flag makes the next onPause skip pausing, so the audio keeps
                // playing on the location page; onResume sets it back to true.
                needPlayerPause = false
                LocationActivity.open(this@ExhibitActivity, mId, item.map_id)
            }

            // A click listener is attached only when the 3D HTML file exists; otherwise the
            // disabled icon is shown and taps do nothing.
            if (FileUtil.fileIsExists(item.get3DHtmlPath())) {
                iv_3d.setImageResource(R.drawable.src_exhibit_3d)
                iv_3d.setOnClickListener {
                    needPlayerPause = false
                    WebActivity.open(this@ExhibitActivity, mExhibit?.exhibitName, mExhibit?.get3DHtmlPath())
                }
            } else {
                iv_3d.setImageResource(R.drawable.ic_exhibit_3d_no)
            }
        }
    }

    var mTileDrawable: TileDrawable? = null

    private fun initImage(item: T_EXHIBIT) {
        val imgFile = File(item.photoPath)

        val options = BitmapFactory.Options()
        // Reads only the image size into options, without allocating pixels, to choose the display
        // path below.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(imgFile.absolutePath, options)
        try {
            // Integer division: 5000x1000 gives 5 and uses the tiled view, while 4999x1000 gives 4
            // and falls through to Glide.
            if (options.outWidth / options.outHeight > 4) {
                pinch_view.visibility = View.VISIBLE
                iv_photo.visibility = View.GONE
                // Posting waits for layout, so pinch_view has a real width and height to pass as
                // the tile viewport.
                pinch_view.post {
                    val imgUrl = Uri.fromFile(imgFile)
                    mTileDrawable = TileDrawable()
                    // The drawable is attached only once its init callback fires, after the region
                    // loader is set up.
                    mTileDrawable?.setInitCallback {
                        pinch_view.setImageDrawable(mTileDrawable)
                    }
                    mTileDrawable?.init(HugeImageRegionLoader(this@ExhibitActivity, imgUrl), Point(pinch_view.width, pinch_view.height))
                }
            } else {
                pinch_view.visibility = View.GONE
                iv_photo.visibility = View.VISIBLE
                Glide.with(this@ExhibitActivity).load(item.photoPath).into(iv_photo)
            }
        } catch (e: Exception) {

        }
    }

    /**
     * 切换展品图片与内容
     */
    private fun switchExhibit() {
        if (mType == TYPE_PHOTO) {
            showExhibitContent()
        } else {
            showExhibitPhoto()
        }

    }

    /**
     * 显示内容
     */
    private fun showExhibitContent() {
        web_view.visibility = View.VISIBLE

        mType = TYPE_TEXT

        // Jumps the web view below by offset with zero duration, then slides it up to 0 over 200
        // ms.
        web_view.animate().translationY(offset.toFloat()).setDuration(0).start()
        web_view.animate().translationY(0F).setDuration(200).start()

        // Both image views move up by the same offset, so either image path follows the text in.
        iv_photo.animate().translationY(-offset.toFloat()).setDuration(200).start()
        pinch_view.animate().translationY(-offset.toFloat()).setDuration(200).start()

        // Fades out and then sets GONE when the animation ends, so the hidden button stops taking
        // taps.
        iv_3d.animate().alpha(0F).setDuration(200).setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                iv_3d.visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }

        }).start()

        iv_location.animate().alpha(0F).setDuration(200).setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                iv_location.visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }
        }).start()

        // Moves up by offset less the container height: a 1920 px screen gives offset 1440, and
        // with a 300 px container the view moves up 1140 px.
        circle_progress.animate().translationY(-offset.toFloat() + iv_container.height).setDuration(200).start()
        // mType is already TYPE_TEXT here, so the button redraws in its text-mode style.
        updatePlayUI(HDExoPlayer.isPlaying())
        tv_name.animate().translationY(-offset.toFloat() + iv_container.height).setDuration(200).start()

        iv_arrow.setImageResource(R.drawable.ic_arrow_exhibit_down)
    }

    /**
     * 显示图片
     */
    private fun showExhibitPhoto() {
        mType = TYPE_PHOTO

        // The web view stays VISIBLE and is only slid down out of view by offset.
        web_view.animate().translationY(offset.toFloat()).setDuration(200).start()

        iv_photo.animate().translationY(0F).setDuration(200).start()

        pinch_view.animate().translationY(0F).setDuration(200).start()

        // Alpha returns to 1 and visibility is restored when the fade ends, undoing
        // showExhibitContent.
        iv_3d.animate().alpha(1F).setDuration(200).setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                iv_3d.visibility = View.VISIBLE
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }

        }).start()

        iv_location.animate().alpha(1F).setDuration(200).setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                iv_location.visibility = View.VISIBLE
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }
        }).start()

        circle_progress.animate().translationY(0F).setDuration(200).start()
        updatePlayUI(HDExoPlayer.isPlaying())
        tv_name.animate().translationY(0F).setDuration(200).start()

        iv_arrow.setImageResource(R.drawable.ic_arrow_exhibit_up)
    }

    override fun onResume() {
        super.onResume()
        web_view.onResume()
        // Re-arms pausing after returning from a page that cleared the flag.
        needPlayerPause = true
    }

    var needPlayerPause = true

    override fun onPause() {
        super.onPause()
        // Pauses the audio when the user leaves by any route other than the location or 3D
        // buttons.
        if (needPlayerPause) {
            HDExoPlayer.pause()
        }

        web_view.onPause()
    }

    override fun onDestroy() {
        web_view.destroy()
        mTileDrawable?.recycle()
        // Pairs with the registration in initPlaybackStatus.
        unregisterReceiver(mPlaybackStatus)
        super.onDestroy()
    }

    var mPlaybackStatus: PlaybackStatus? = null

    /**
     * 播放状态
     */
    private fun initPlaybackStatus() {
        val filter = IntentFilter()
        filter.addAction(MusicService.POSITION_CHANGED)
        filter.addAction(MusicService.STATE_BUFFERING)
        filter.addAction(MusicService.STATE_ERROR)
        filter.addAction(MusicService.STATE_COMPLETED)
        filter.addAction(MusicService.PLAY_ACTION)
        filter.addAction(MusicService.PAUSE_ACTION)
        mPlaybackStatus = PlaybackStatus()
        this.registerReceiver(mPlaybackStatus, filter)
    }

    /***
     * 音频播放状态广播接收器
     */
    inner class PlaybackStatus : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == MusicService.POSITION_CHANGED) {
                // 更新进度
                val duration: Long = intent.extras.getLong("duration")
                val position: Long = intent.extras.getLong("position")
                // Progress is a percentage: position 30000 of duration 120000 gives 0.25 × 100 =
                // 25.
                circle_progress.setProgress((position / duration.toFloat() * 100).toInt())
            } else if (action == MusicService.STATE_BUFFERING) {
                Log.e("TAG", "onReceive: buffering")
            } else if (action == MusicService.STATE_ERROR) {
                toast(getString(R.string.toast_play_error))
            } else if (action == MusicService.STATE_COMPLETED) {
                // 在歌曲结束之后重新设置播放URL
                startPlay()
                // Prepares the same track again and then pauses it, so after completion it waits,
                // stopped, for the next tap.
                HDExoPlayer.pause()
            } else if (action == MusicService.PLAY_ACTION) {
                updatePlayUI(true)
            } else if (action == MusicService.PAUSE_ACTION) {
                updatePlayUI(false)
            }
        }
    }

    fun startPlay() {
        // Builds the track from the current exhibit's name and mp3 path, with id -1 and a
        // placeholder image.
        HDExoPlayer.prepare(MusicTrack(-1, mExhibit?.exhibitName, mExhibit?.mp3Path, R.drawable.def_placeholder), true)
        // Shows the playing state at once rather than waiting for the PLAY_ACTION broadcast.
        updatePlayUI(true)
    }

    /**
     * Photo mode uses white play or pause center images with no foreground, while text mode puts
     * the exhibit's list image in the center with a play or pause overlay.
     */
    private fun updatePlayUI(isPlaying: Boolean) {
        if (isPlaying) {
            if (mType == TYPE_PHOTO) {
                circle_progress.setCenterImg(R.drawable.ic_pause_bg_white)
                circle_progress.removeForegroundImg()
            } else if (mType == TYPE_TEXT) {
                circle_progress.setCenterImg(mExhibit?.listImagePath)
                circle_progress.setForegroundImg(R.drawable.ic_pause)
            }
            // iv_label starts and stops along with playback.
            iv_label.start(0)
        } else {
            if (mType == TYPE_PHOTO) {
                circle_progress.setCenterImg(R.drawable.ic_play_bg_white)
                circle_progress.removeForegroundImg()
            } else if (mType == TYPE_TEXT) {
                circle_progress.setCenterImg(mExhibit?.listImagePath)
                circle_progress.setForegroundImg(R.drawable.ic_play)
            }
            iv_label.stop()
        }
    }
}
