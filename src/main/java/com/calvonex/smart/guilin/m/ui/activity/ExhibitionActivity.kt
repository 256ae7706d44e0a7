/*
 * Shows one exhibition: a banner image, an HTML introduction in a WebView, a horizontal list of
 * its exhibits and, when hasAudio is set, a round progress control for the exhibition's narration
 * through HDExoPlayer. The exhibition id arrives as an intent extra, and initData loads the record
 * asynchronously. processData then fills the banner, page, list and audio state. AutoNumEvent
 * messages arrive only between onResume and onPause; each looks up an exhibit and slides a side
 * panel (rl_auto) in from the right to offer it. The isAnim and isShowAuto flags are shared by
 * every panel animation, so an event that comes while one runs is dropped, and a BroadcastReceiver
 * mirrors player broadcasts onto the progress control.
 */
package com.calvonex.smart.guilin.m.ui.activity

import android.animation.Animator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.calvonex.frame.hdplayer.HDExoPlayer
import com.calvonex.frame.hdplayer.MusicService
import com.calvonex.frame.hdplayer.model.MusicTrack
import com.calvonex.smart.guilin.m.R
import com.calvonex.smart.guilin.m.adapter.ExhibitListAdapter
import com.calvonex.smart.guilin.m.base.BaseActivity
import com.calvonex.smart.guilin.m.bean.event.AutoNumEvent
import com.calvonex.smart.guilin.m.bean.table.T_EXHIBIT
import com.calvonex.smart.guilin.m.bean.table.T_EXHIBITION
import com.calvonex.smart.guilin.m.data.DBManager
import com.calvonex.smart.guilin.m.extension.isFirstExhibition
import com.calvonex.smart.guilin.m.extension.pBestAutoNo
import com.othershe.nicedialog.BaseNiceDialog
import com.othershe.nicedialog.NiceDialog
import com.othershe.nicedialog.ViewConvertListener
import com.othershe.nicedialog.ViewHolder
import kotlinx.android.synthetic.main.activity_exhibition_detail.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.litepal.crud.callback.FindCallback
import org.litepal.crud.callback.FindMultiCallback
import java.io.File

class ExhibitionActivity : BaseActivity() {

    val adapter by lazy { ExhibitListAdapter(R.layout.item_recycler_exhibit_list) }

    /**
     * Exhibition id from the EXHIBITION_ID extra set by open, or 0 when the extra is absent. It is
     * also the track id handed to the player, which lets checkPlayStatus tell whether the current
     * track belongs to this exhibition.
     */
    val mId by lazy { intent.getIntExtra(EXHIBITION_ID, 0) }
    //bean实例
    var mExhibition: T_EXHIBITION? = null

    //是否有语音讲解
    var hasAudio = false

    /**
     * Delivered on the main thread while registered in onResume; numbers with no matching exhibit
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: AutoNumEvent) {
        val bean = DBManager.getExhibitByAutoNum(event.num)
        if (bean != null) {
            // 显示 几号大屏或者几号展品
            showReceiveAutoNum(bean)
        }
    }

    override fun getLayout(): Int = R.layout.activity_exhibition_detail

    override fun initView() {
        iv_back.setOnClickListener { finish() }
        web_view.setBackgroundColor(Color.TRANSPARENT)//透明背景
        // Returning true consumes the long press, so the WebView shows no text selection or
        // context menu.
        web_view.setOnLongClickListener { true }
        recycler_view.layoutManager = LinearLayoutManager(this@ExhibitionActivity, LinearLayoutManager.HORIZONTAL, false)
        adapter.bindToRecyclerView(recycler_view)
        //加载列表条目点击监听事件
        recycler_view.addOnItemTouchListener(object : OnItemClickListener() {
            override fun onSimpleItemClick(adapter: BaseQuickAdapter<*, *>, view: View?, position: Int) {
                // The list holds the T_EXHIBIT rows set in processData; tapping one opens that
                // exhibit's page.
                val item = adapter.data[position] as T_EXHIBIT
                ExhibitActivity.open(this@ExhibitionActivity, item.exhibit_id)
            }
        })

        //把右边栏移动到不可见位置 在布局完成后执行以获得宽度
        rl_auto.post {
            // Posted so it runs after layout, when the width is known: the panel slides right by
            // its full width, fully off screen, and animListenerInit sets it VISIBLE when that
            // slide ends.
            rl_auto.animate().translationX(rl_auto.width.toFloat()).setDuration(200).setListener(animListenerInit).start()
        }
        //加载隐藏的容器的点击监听事件
        rl_auto.setOnClickListener {
            // Tapping the panel hides it unless an animation is still running.
            if (!isAnim) hideAutoView()
        }
        //语音播报
        if (hasAudio) {
            // The receiver registered here must be unregistered in onDestroy, which checks the
            // same hasAudio flag; progress is shown as a percent out of 100.
            circle_progress.setMax(100)//进度按百分比显示
            initPlaybackStatus()
            circle_progress.setOnClickListener {
                if (HDExoPlayer.isPlaying()) HDExoPlayer.pause() else HDExoPlayer.play()
            }
        } else {
            circle_progress.visibility = View.GONE
            iv_label.visibility = View.GONE
        }
        //判断是否第一次进入 展示使用说明
        if (isFirstExhibition) {
            // The guide dialog is shown only while isFirstExhibition is true; the flag is cleared
            // when the dialog view is bound, not when it is dismissed.
            NiceDialog.init()
                    .setLayoutId(R.layout.dialog_exhibition_first)
                    .setConvertListener(object : ViewConvertListener() {
                        override fun convertView(holder: ViewHolder, dialog: BaseNiceDialog) {
                            holder.setOnClickListener(R.id.btn_cancel) { dialog.dismiss() }
                            isFirstExhibition = false
                        }
                    })
                    .setWidth(227)
                    .setHeight(262)
                    .show(this.supportFragmentManager)
        }
    }

    override fun initData() {
        // 获取id对象
        DBManager.getExhibitionById(mId, object : FindCallback {
            override fun <T> onFinish(t: T) {
                processData(t as T_EXHIBITION?)
            }
        })
    }


    private fun processData(t: T_EXHIBITION?) {
        if (t != null) {
            mExhibition = t     //得到展览对象
            //展览大图片
            val dm = resources.displayMetrics
            val width = dm.widthPixels
            // The banner is scaled to the screen width, keeping a 1080 by 813 ratio; a 720 px wide
            // screen gives a scale of 0.667 and a height of 542 px.
            val scale = width / 1080f
            val realHeight = scale * 813
            Glide.with(this@ExhibitionActivity).load(File(t.largeRectangleImagePath))
                    .apply(RequestOptions().override(width, realHeight.toInt()))
                    .into(iv_photo)
            //展品展览的介绍
            web_view.loadUrl("file://" + t.htmlPath)
            // Exhibits of this exhibition are loaded asynchronously and replace the adapter's
            // data.
            DBManager.getExhibitListByExhibition(t.exhibition_id, object : FindMultiCallback {
                override fun <T> onFinish(list: List<T>?) {
                    adapter.setNewData(list as MutableList<T_EXHIBIT>)
                }
            })
            // Playback checks run only after mExhibition is set, because startPlay reads its name
            // and mp3 path.
            if (hasAudio) {
                checkPlayStatus()
            }
        }
    }

    //是否在执行控件动画
    var isAnim = false

    /**
     * Entry point for new events and for the second half of a switch. The call is dropped while an
     * animation runs. Otherwise the panel image and tap target are set for item; if the panel is
     * already shown, it is first slid out, and switchAutoView calls back here, so the image is
     * loaded twice.
     */
    private fun showReceiveAutoNum(item: T_EXHIBIT) {
        if (!isAnim) {
            Glide.with(this@ExhibitionActivity)
                    .load(File(item.listImagePath))
                    .apply(RequestOptions().placeholder(R.drawable.ic_place_holder_list))
                    .into(iv_exhibit_photo)
            iv_exhibit_photo.setOnClickListener {
                ExhibitActivity.open(this@ExhibitionActivity, item.exhibit_id)
            }
            if (isShowAuto) {
                switchAutoView(item)
            } else {
                showAutoView()
            }
        }
    }

    //动画是否显示控件
    var isShowAuto = false

    /**
     * showAutoView and hideAutoView set isShowAuto at once, before their 200 ms slide starts;
     * animListenerEmpty only toggles isAnim.
     */
    private fun showAutoView() {
        isShowAuto = true
        rl_auto.animate().translationX(0f).setDuration(200).setListener(animListenerEmpty).start()
    }

    private fun hideAutoView() {
        isShowAuto = false
        rl_auto.animate().translationX(rl_auto.width.toFloat()).setDuration(200).setListener(animListenerEmpty).start()
    }

    /**
     * isShowAuto is cleared before sliding out, so the call back from onAnimationEnd takes the
     * showAutoView branch. Example: with the panel visible, an event gives a 200 ms slide out,
     * then a 200 ms slide in, 400 ms in all.
     */
    private fun switchAutoView(item: T_EXHIBIT) {
        isShowAuto = false
        rl_auto.animate().translationX(rl_auto.width.toFloat()).setDuration(200).setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {

            }

            // isAnim must be cleared before the call back, or showReceiveAutoNum would drop it and
            // the panel would stay hidden.
            override fun onAnimationEnd(animation: Animator?) {
                isAnim = false
                showReceiveAutoNum(item)
            }

            override fun onAnimationCancel(animation: Animator?) {
                isAnim = true
            }

            override fun onAnimationStart(animation: Animator?) {
                isAnim = true
            }

        }).start()
    }

    /**
     * EventBus registration is paired with the unregister in onPause, so auto number events reach
     * only the screen in the foreground.
     */
    override fun onResume() {
        super.onResume()
        web_view.onResume()//恢复HTML中的动画
        EventBus.getDefault().register(this)
        //清空本展览最大可使用的自助点
        if (!isResetBestNum) {
            // pBestAutoNo is reset to -1 once per activity instance; later resumes, such as
            // returning from an exhibit page, keep its value.
            pBestAutoNo = -1
            isResetBestNum = true
        }
    }

    override fun onPause() {
        // The player is paused whenever the screen leaves the foreground, whatever track it holds
        // and even when hasAudio is false.
        super.onPause()
        //强制暂停
        HDExoPlayer.pause()
        web_view.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        web_view.destroy()
        // Matches the registration done in initView under the same flag.
        if (hasAudio) {
            unregisterReceiver(mPlaybackStatus)
        }
        super.onDestroy()
    }

    //是否已清空最大可使用的自助点
    var isResetBestNum = false

    //初始化动画监听器  属性动画
    val animListenerInit = object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator?) {

        }

        // Only this initial hide makes the panel visible; after that it stays visible and is moved
        // on or off screen by translation alone.
        override fun onAnimationEnd(animation: Animator?) {
            isAnim = false
            rl_auto.visibility = View.VISIBLE
        }

        override fun onAnimationCancel(animation: Animator?) {
            isAnim = true
        }

        override fun onAnimationStart(animation: Animator?) {
            isAnim = true
        }

    }

    /**
     * Shared by showAutoView and hideAutoView; it only tracks isAnim, so showReceiveAutoNum and
     * the panel tap can refuse to start overlapping animations.
     */
    val animListenerEmpty = object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator?) {

        }

        override fun onAnimationEnd(animation: Animator?) {
            isAnim = false
        }

        override fun onAnimationCancel(animation: Animator?) {
            isAnim = true
        }

        override fun onAnimationStart(animation: Animator?) {
            isAnim = true
        }

    }

    var mPlaybackStatus: PlaybackStatus? = null
    /**
     * Listens for every player broadcast that PlaybackStatus handles.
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
        registerReceiver(mPlaybackStatus, filter)
    }

    /**
     * Decides whether to restart narration or to restore the UI for the player's state. A
     * different track, a completed one, a paused one at position 0, or a position at or past the
     * duration all start playback again. A playing track only gets the pause icon, and a paused
     * one in mid-track shows its progress and the play icon. Example: paused at 30000 of 120000 ms
     * shows 25.
     */
    fun checkPlayStatus() {
        if (mId == HDExoPlayer.getCurrentTrackId()) {//当前展品id与播放器id一致
            if (HDExoPlayer.isComplete()) {
                startPlay()
            } else {
                if (HDExoPlayer.isPlaying()) {
                    updatePlayUI(true)
                } else {
                    if (HDExoPlayer.getPosition() == 0L) {
                        startPlay()
                    } else {
                        val p = HDExoPlayer.getPosition()
                        val d = HDExoPlayer.getDuration()
                        if (p < d) {
                            circle_progress.setProgress((p.toFloat() / d * 100).toInt())
                            updatePlayUI(false)
                        } else {
                            startPlay()
                        }
                    }
                }
            }
        } else {
            startPlay()
        }
    }

    /**
     * Builds a track from mId and the loaded exhibition; name and path are null if mExhibition has
     * not loaded. The UI is set to playing without waiting for a PLAY_ACTION broadcast.
     */
    fun startPlay() {
        HDExoPlayer.prepare(MusicTrack(mId,
                mExhibition?.name,
                mExhibition?.mp3Path,
                R.drawable.def_placeholder), true)
        updatePlayUI(true)
    }

    /**
     * 更新播放状态
     * @param isPlaying
     */
    private fun updatePlayUI(isPlaying: Boolean) {
        //设置播放状态UI
        if (isPlaying) {
            // Playing shows the pause icon and starts iv_label; paused shows the play icon and
            // stops it.
            circle_progress.setCenterImg(R.drawable.ic_pause_bg_white)
            iv_label.start(0)
        } else {
            circle_progress.setCenterImg(R.drawable.ic_play_bg_white)
            iv_label.stop()
        }
    }

    inner class PlaybackStatus : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == MusicService.POSITION_CHANGED) {    //播放进度改变  刷新进度条
                val duration = intent.extras.getLong("duration")
                val position = intent.extras.getLong("position")
                // Progress is the position over the duration as a percent, to match the maximum of
                // 100 set in initView; 45000 of 180000 ms shows 25.
                circle_progress.setProgress((position.toFloat() / duration * 100).toInt())
            } else if (action == MusicService.STATE_BUFFERING) {    //缓冲中

                Log.e("TAG", "onReceive: buffering")
            } else if (action == MusicService.STATE_ERROR) {       //播放出错

                this@ExhibitionActivity.toast(getString(R.string.toast_play_error))
            } else if (action == MusicService.STATE_COMPLETED) {
                //重新加载并暂停
                startPlay()
                // On completion, the track is prepared again and paused at once, so the narration
                // is reloaded and held paused instead of playing again.
                HDExoPlayer.pause()
            } else if (action == MusicService.PLAY_ACTION) {      //播放

                updatePlayUI(true)
            } else if (action == MusicService.PAUSE_ACTION) {      //暂停

                updatePlayUI(false)
            }
        }
    }

    //传递展览id的键
    companion object {
        /**
         * Intent extra key read by mId.
         */
        val EXHIBITION_ID = "EXHIBITION_ID"

        /**
         * Starts this screen for the given exhibition id through Anko's startActivity.
         */
        fun open(activity: Activity, id: Int) {
            activity.startActivity<ExhibitionActivity>(EXHIBITION_ID to id)
        }
    }
}
