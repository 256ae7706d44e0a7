/*
 * Runs audio playback in a background service. Bound clients call the IMediaService stub, which
 * forwards each call to the service's private methods, and those drive an InnerPlayer that wraps
 * an ExoPlayer SimpleExoPlayer. While a track is active, updateProgressAction keeps re-posting
 * itself on the main handler. Each run broadcasts an error, buffering, position or completed
 * intent and refreshes an ongoing notification. The notification's play/pause button sends
 * TOGGLEPAUSE_ACTION back to this service's own receiver. release drops the player, and the next
 * prepare builds a new one.
 */
package com.calvonex.frame.hdplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.calvonex.frame.hdplayer.model.MusicTrack;
import com.calvonex.frame.hdplayer.util.ControllerUtil;
import com.calvonex.platform.hdplayer.R;

import java.lang.ref.WeakReference;

/**
 * 后台播放服务
 */
public class MusicService extends Service {

    /**
     * Broadcast action names that listeners match on. InnerPlayer sends PLAY and PAUSE when the
     * play request is set; updateProgress sends POSITION_CHANGED and the STATE_ actions.
     */
    public static final String PLAY_ACTION = "com.calvonex.player.listener.play";
    public static final String PAUSE_ACTION = "com.calvonex.player.listener.pause";
    public static final String POSITION_CHANGED = "com.calvonex.player.listener.changed";
    public static final String STATE_ERROR = "com.calvonex.player.listener.error";
    public static final String STATE_COMPLETED = "com.calvonex.player.listener.completed";
    public static final String STATE_BUFFERING = "com.calvonex.player.listener.buffering";



    /**
     * Fired by the notification button and caught by mIntentReceiver, the only filter registered
     * in onCreate.
     */
    public static final String TOGGLEPAUSE_ACTION = "com.calvonex.player.listener.togglepause";
    public static final String CMDNAME = "command";

    private static final String TAG = "MusicService";
    private static final boolean D = false;


    /**
     * Created once per service instance, so every bind gets this same binder.
     */
    private final IBinder mBinder = new ServiceStub(this);
    private InnerPlayer mPlayer;//播放器
    /**
     * Stays -1 until onStartCommand runs; onUnbind passes it to stopSelf.
     */
    private int mServiceStartId = -1;

    /**
     * Created in onCreate, so it posts to the main looper. All progress ticks go through it so
     * removeCallbacks can cancel them.
     */
    private Handler mainHandler;


    //通知
    private NotificationCompat.Builder mBuilder;
    /**
     * A fixed id makes each updateNotification replace the same entry and lets cancelNotification
     * remove it.
     */
    private static final int notifyId = 100;
    private NotificationManager mNotificationManager;
    private Notification notify;

    /**
     * Set by prepare and kept through release. The notification and getCurrentTrackId read it.
     */
    private MusicTrack currentTrack;


    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate: ");
        // A player exists before any client binds, so calls made before the first prepare find a
        // non-null player.
        mPlayer = new InnerPlayer(getApplicationContext());

        mainHandler = new Handler();

        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction(TOGGLEPAUSE_ACTION);
        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver(mIntentReceiver, commandFilter);

        // Only the manager and builder are set up here; nothing is shown until updateNotification
        // runs.
        initNotification();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand: ");
        // Remembers the latest start id for onUnbind.
        mServiceStartId = startId;
        return super.onStartCommand(intent, flags, startId);
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "onBind: ");
        return mBinder;
    }


    @Override
    public boolean onUnbind(Intent intent) {
        Log.e(TAG, "onUnbind: ");
        // A stop is requested when clients unbind. Returning true asks the system to call onRebind
        // for later binds.
        stopSelf(mServiceStartId);
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.e(TAG, "onRebind: ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy: ");
        // Releasing first removes any queued tick, so no tick can run after this and post the
        // notification again once it is cancelled.
        release();
        cancelNotification();
        unregisterReceiver(mIntentReceiver);
    }

    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleCommandIntent(intent);
        }
    };

    /**
     * Toggles on the play-when-ready request rather than on actual output, then redraws the
     * notification so the button icon matches.
     */
    private void handleCommandIntent(Intent intent) {
        final String action = intent.getAction();
        if (TOGGLEPAUSE_ACTION.equals(action)) {
            if (isPlaying()) pause();
            else play();
            updateNotification();
        }
    }

    /**
     * Holds the service through a WeakReference. Each method dereferences it with get() and
     * forwards the call.
     */
    private class ServiceStub extends IMediaService.Stub {
        private final WeakReference<MusicService> mService;

        private ServiceStub(MusicService service) {
            mService = new WeakReference<MusicService>(service);
        }


        @Override
        public int getCurrentTrackId() throws RemoteException {
            // Reads the outer field directly and returns -1 while no track has been prepared.
            return currentTrack == null ? -1 : currentTrack.getId();
        }

        @Override
        public void prepare(MusicTrack track, boolean isplay) throws RemoteException {
            mService.get().prepare(track, isplay);
        }

        @Override
        public void play() throws RemoteException {
            mService.get().play();
        }

        @Override
        public void pause() throws RemoteException {
            mService.get().pause();
        }

        @Override
        public void stop() throws RemoteException {
            mService.get().stop();
        }

        @Override
        public boolean isPlaying() throws RemoteException {
            return mService.get().isPlaying();
        }

        @Override
        public boolean isComplete() throws RemoteException {
            return mService.get().isComplete();
        }

        @Override
        public long duration() throws RemoteException {
            return mService.get().getDuration();
        }

        @Override
        public long position() throws RemoteException {
            return mService.get().getPosition();
        }

        @Override
        public void seekTo(long pos) throws RemoteException {
            mService.get().seekTo(pos);
        }

        @Override
        public void release() throws RemoteException {
            mService.get().release();
        }
    }


    /**
     * Without autoPlay the track is loaded but no tick is scheduled, so nothing is broadcast until
     * play or seekTo. With autoPlay the first tick comes one second after starting.
     */
    private void prepare(MusicTrack track, boolean autoPlay) {
        currentTrack = track;
        // After release a new player is built, so the service plays again.
        if (mPlayer == null) mPlayer = new InnerPlayer(getApplicationContext());
        mPlayer.prepare(track);
        if (autoPlay) {
            mPlayer.play();
            mainHandler.postDelayed(updateProgressAction, 1000);//每一秒更新进度
        }
    }

    private void play() {
        if (mPlayer != null) mPlayer.play();
        // Posts an immediate tick, which then keeps rescheduling itself.
        mainHandler.post(updateProgressAction);
    }

    private void pause() {
        if (mPlayer != null) mPlayer.pause();
        // The notification is redrawn so its button shows the play icon, and the pending tick is
        // removed so broadcasts stop while paused.
        updateNotification();
        mainHandler.removeCallbacks(updateProgressAction);
    }

    private void stop() {
        // Cancels ticks but leaves the notification as last drawn.
        if (mPlayer != null) mPlayer.stop();
        mainHandler.removeCallbacks(updateProgressAction);
    }

    private boolean isPlaying() {
        // True whenever playback is requested, even while buffering.
        return mPlayer != null && mPlayer.isPlaying();
    }

    private boolean isComplete() {
        return mPlayer != null && mPlayer.isComplete();
    }


    private long getDuration() {
        return mPlayer == null ? 0 : mPlayer.duration();
    }

    /**
     * 获取媒体当前的播放位置
     */
    private long getPosition() {
        return mPlayer == null ? 0 : mPlayer.position();
    }


    private void seekTo(long pos) {
        // The immediate tick reports the new position. If playback is paused, the chain it starts
        // keeps polling every second, because updateProgress stops rescheduling only on idle or
        // ended.
        if (mPlayer != null) mPlayer.seekTo(pos);
        mainHandler.post(updateProgressAction);
    }

    private void release() {
        // Once released, the player is gone until the next prepare: the calls above skip it, and a
        // progress update then reports the idle player as an error.
        if (mPlayer != null) mPlayer.release();
        // Nulling the field is what makes the next prepare build a fresh InnerPlayer.
        mPlayer = null;
        mainHandler.removeCallbacks(updateProgressAction);
    }


    /**
     * A single shared Runnable means one removeCallbacks call cancels whichever tick is pending.
     */
    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // The notification is refreshed only for a prepared track whose icon is not -1; the
            // progress broadcast is sent either way.
            if(currentTrack != null && currentTrack.getNotificationIcon() != -1)
                updateNotification();
        }
    };

    /**
     * 广播当前播放状态，并在需要时安排下一次进度更新
     */
    private void updateProgress() {
        Intent intent;
        // All four values are read up front. A released player reads as zeros and STATE_IDLE.
        long duration = mPlayer == null ? 0 : mPlayer.duration();
        long position = mPlayer == null ? 0 : mPlayer.position();
        long bufferedPosition = mPlayer == null ? 0 : mPlayer.getBufferedPosition();
        int playbackState = mPlayer == null ? ExoPlayer.STATE_IDLE : mPlayer.getPlaybackState();
        // Clears any queued tick first, so a direct call or a post from play or seekTo never
        // leaves two tick chains running.
        mainHandler.removeCallbacks(updateProgressAction);
        switch (playbackState) {
            // Idle covers both an unprepared player and a released one; both are broadcast as an
            // error.
            case ExoPlayer.STATE_IDLE:
                //ERROR
                intent = new Intent(STATE_ERROR);
                sendBroadcast(intent);
                break;
            case ExoPlayer.STATE_BUFFERING:
                //BUFFERING
                intent = new Intent(STATE_BUFFERING);
                sendBroadcast(intent);
                break;
            case ExoPlayer.STATE_READY:
                //READY
                Log.e(TAG, "duration: " + duration + "-position" + position + "-bufferedPosition:" + bufferedPosition);

                intent = new Intent(POSITION_CHANGED);
                // Extras are longs in milliseconds under the keys duration, position and
                // bufferedPosition.
                intent.putExtra("duration", duration);
                intent.putExtra("position", position);
                intent.putExtra("bufferedPosition", bufferedPosition);
                sendBroadcast(intent);
                break;
            case ExoPlayer.STATE_ENDED:
                //COMPLETE
                intent = new Intent(STATE_COMPLETED);
                sendBroadcast(intent);
                break;
        }

        // Idle and ended end the chain; only play, seekTo or prepare with autoPlay start it again.
        // Because a null player maps to idle, mPlayer is non-null below this return.
        if (playbackState == ExoPlayer.STATE_IDLE || playbackState == ExoPlayer.STATE_ENDED) {
            return;
        }


        // Schedule an update if necessary.
        long delayMs;
        if (mPlayer.getPlayWhenReady() && playbackState == ExoPlayer.STATE_READY) {
            // Aims the next tick at the next whole second of playback. For example, position 3400
            // gives 600 ms. If that gap is under 200 ms it skips one more second: position 3850
            // gives 150, which becomes 1150, landing near 5000.
            delayMs = 1000 - (position % 1000);
            if (delayMs < 200) {
                delayMs += 1000;
            }
        } else {
            // While buffering, or ready but paused, the service polls once a second.
            delayMs = 1000;
        }

        mainHandler.postDelayed(updateProgressAction, delayMs);
    }

    private static final class InnerPlayer {
        /**
         * Static, so every InnerPlayer shares it, both for adaptive track selection and for the
         * data sources' bandwidth estimates.
         */
        private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
        private SimpleExoPlayer player;
        private DefaultTrackSelector trackSelector;
        private DataSource.Factory mediaDataSourceFactory;
        private Context mContext;

        public InnerPlayer(Context context) {
            mContext = context;
            // Built once per instance and reused by every prepare.
            mediaDataSourceFactory = buildDataSourceFactory(true);
            TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveVideoTrackSelection.Factory(BANDWIDTH_METER);
            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            player = ExoPlayerFactory.newSimpleInstance(context, trackSelector, new DefaultLoadControl());
        }

        public void prepare(MusicTrack track) {
            Uri uri = Uri.parse(track.getUrl());
            // Passing null for the event handler and listener means no load-error callback is
            // registered here. Failures show up only through the playback state read by
            // updateProgress.
            MediaSource mediaSource = new ExtractorMediaSource(uri, mediaDataSourceFactory, new DefaultExtractorsFactory(), null, null);
            player.prepare(mediaSource);
        }

        public void play() {
            // The broadcast goes out as soon as the request is set, before audio actually starts.
            player.setPlayWhenReady(true);
            Intent intent = new Intent(PLAY_ACTION);
            mContext.sendBroadcast(intent);
        }

        public void pause() {
            player.setPlayWhenReady(false);
            Intent intent = new Intent(PAUSE_ACTION);
            mContext.sendBroadcast(intent);

        }

        public void stop() {
            player.stop();
        }

        public long duration() {
            return player.getDuration();
        }

        public long position() {
            return player.getCurrentPosition();
        }

        public boolean isPlaying() {
            // Reports the request, not whether audio is audible.
            return player.getPlayWhenReady();
        }

        public boolean isComplete() {
            return player.getPlaybackState() == ExoPlayer.STATE_ENDED;
        }

        public void seekTo(long pos) {
            player.seekTo(pos);
        }

        /**
         * 是否在准备就绪时播放
         */
        public boolean getPlayWhenReady() {
            return player.getPlayWhenReady();
        }

        /**
         * 获取缓存到的时间
         */
        public long getBufferedPosition() {
            return player.getBufferedPosition();
        }

        /**
         * 获取当前播放状态
         */
        public int getPlaybackState() {
            return player.getPlaybackState();
        }


        /**
         * Leaves player null. MusicService discards this InnerPlayer right after and builds a new
         * one in its next prepare.
         */
        public void release() {
            if (player != null) {
                player.release();
                player = null;
                trackSelector = null;
            }
        }

        private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
            // Passing true feeds downloads into the shared meter.
            return buildDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
        }

        /**
         * Returns a {@link DataSource.Factory}.
         */
        public DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
            // DefaultDataSourceFactory serves local and content URIs itself and delegates http(s)
            // to the HTTP factory built below.
            return new DefaultDataSourceFactory(mContext, bandwidthMeter,
                    buildHttpDataSourceFactory(bandwidthMeter));
        }

        /**
         * Returns a {@link HttpDataSource.Factory}.
         */
        public HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
            // The user agent string is built from the app context and the name HDEXOPlayer.
            return new DefaultHttpDataSourceFactory(Util.getUserAgent(mContext, "HDEXOPlayer"), bandwidthMeter);
        }
    }

    /***********************************************Notification***************************************************/
    private void initNotification() {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Created once and reused, so each update only resets content and options on the same
        // builder.
        mBuilder = new NotificationCompat.Builder(this);
    }

    /**
     * 更新通知
     */
    private void updateNotification() {
        // A new RemoteViews is built on every call. Without a prepared track only the play/pause
        // button is set.
        RemoteViews mRemoteViews = new RemoteViews(getPackageName(), R.layout.notification);
        if(currentTrack != null){
            mRemoteViews.setTextViewText(R.id.title, currentTrack.getTitle());
            // Shows elapsed over total time, both read through the null-checked getters.
            mRemoteViews.setTextViewText(R.id.position, ControllerUtil.stringForTime(getPosition()) + "/" + ControllerUtil.stringForTime(getDuration()));
            mRemoteViews.setImageViewResource(R.id.img, currentTrack.getNotificationIcon());
        }


        if (isPlaying()) {
            mRemoteViews.setImageViewResource(R.id.imgbtn_playstatus, R.drawable.exo_controls_pause);
        } else {
            mRemoteViews.setImageViewResource(R.id.imgbtn_playstatus, R.drawable.exo_controls_play);
        }
        Intent buttonIntent = new Intent(TOGGLEPAUSE_ACTION);
        // Request code 1 with FLAG_UPDATE_CURRENT makes each update reuse the same PendingIntent.
        PendingIntent togglePendingIntent = PendingIntent.getBroadcast(this, 1, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteViews.setOnClickPendingIntent(R.id.imgbtn_playstatus, togglePendingIntent);

        mBuilder.setContent(mRemoteViews)
                .setContentIntent(getDefaultIntent(Notification.FLAG_AUTO_CANCEL))
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_music_note_black_24dp);
        notify = mBuilder.build();
        // This assigns rather than ORs, so any flags the builder set are replaced by this single
        // flag.
        notify.flags = Notification.FLAG_ONGOING_EVENT;// 将此通知放到通知栏的"Ongoing"即"正在运行"组中
        mNotificationManager.notify(notifyId, notify);
    }

    /**
     * 取消通知
     */
    private void cancelNotification() {
        // Cancels by the same fixed id used in updateNotification.
        mNotificationManager.cancel(notifyId);
    }

    /**
     * 获取默认的pendingIntent
     *
     * @param flags
     * @return
     */
    public PendingIntent getDefaultIntent(int flags) {
        return PendingIntent.getActivity(this, 1, new Intent(), flags);
    }

}
