/*
 * Robolectric tests of the playback service as the screens reach it: setUp installs content,
 * creates MusicService, maps its binder so the binding HomeActivity makes returns it, and waits
 * until HDExoPlayer.mService is set. Each test registers ShadowMediaPlayer media info (or an
 * exception) for exhibit 1001's mp3, drives the player or the screens, advances the main looper
 * with idle, and then checks player state, the progress ring, the notification's play/pause
 * button, broadcasts or toasts. tearDown clears the static mService and Glide so the next test
 * starts unbound.
 */
package com.calvonex.frame.hdplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvonex.smart.guilin.m.ConstantsKt;
import com.calvonex.platform.hdplayer.R;
import com.calvonex.smart.guilin.m.ui.activity.ExhibitActivity;
import com.calvonex.smart.guilin.m.ui.activity.HomeActivity;
import com.calvonex.smart.guilin.m.ui.activity.WebActivity;
import com.calvonex.frame.hdplayer.model.MusicTrack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import static com.calvonex.smart.guilin.m.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    /**
     * Kept so a test can destroy the service and check that its notification goes away.
     */
    private ServiceController<MusicService> service;
    /**
     * ShadowMediaPlayer matches registered media info and exceptions by this DataSource, so it
     * must be built from the same path the app plays.
     */
    private DataSource track;
    private String path;

    @Before
    public void setUp() throws Exception {
        // The bundled database comes first; installPack then copies the pack files, including
        // 1001/1001.mp3, under BASE_PATH.
        installBundled();
        installPack();
        path = ConstantsKt.getExhibitPath() + "1001/1001.mp3";
        track = DataSource.toDataSource(path);
        service = Robolectric.buildService(MusicService.class).create();
        // Without this mapping, bindService would not hand back the service's binder, mService
        // would stay null and the waitFor below would fail after its 500 rounds.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MusicService.class),
                service.get().onBind(new Intent()));
        // HomeActivity's setup is what binds the player here, which is why the next line waits on
        // mService.
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> HDExoPlayer.mService != null);
    }

    @After
    public void tearDown() {
        // mService is static, so clearing it keeps a later test from reaching a binder of a
        // service built for this one.
        HDExoPlayer.mService = null;
        Glide.tearDown();
    }

    /**
     * Returns only once the name text is filled, which shows the exhibit's data has been loaded
     * onto the screen.
     */
    private ExhibitActivity open1001() {
        Intent intent = new Intent(app(), ExhibitActivity.class).putExtra(ExhibitActivity.Companion.getINTENT_KEY_ID(), "1001");
        ExhibitActivity a = Robolectric.buildActivity(ExhibitActivity.class, intent).setup().get();
        waitFor(() -> ((TextView) a.findViewById(R.id.tv_name)).length() > 0);
        return a;
    }

    /**
     * Inflates the RemoteViews of notification 100 into a fresh FrameLayout on each call, so the
     * button reflects the latest posted notification; this is why later steps call it again rather
     * than reuse an earlier button.
     */
    private static ImageView notificationButton() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(100);
        return n.contentView.apply(app(), new FrameLayout(app())).findViewById(R.id.imgbtn_playstatus);
    }

    /**
     * The resource id the drawable was created from, as recorded by Robolectric's drawable shadow.
     */
    private static int icon(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playerBoundByHomePlaysAndItsBroadcastsAndNotificationDriveTheScreen() {
        // A 10000 ms track with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(track, new ShadowMediaPlayer.MediaInfo(10000, 0));
        ExhibitActivity a = open1001();
        ProgressBar ring = a.findViewById(R.id.circle_progress);
        // After 4000 ms of the 10000 ms track the ring should be near 40; the check for at least
        // 30 leaves slack for start-up.
        idle(4000);
        assertTrue(HDExoPlayer.isPlaying());
        assertTrue(ring.getProgress() >= 30);
        ImageView button = notificationButton();
        assertEquals(R.drawable.exo_controls_pause, icon(button));

        button.performClick();
        idle(100);
        assertFalse(HDExoPlayer.isPlaying());
        long p = HDExoPlayer.getPosition();
        idle(2000);
        assertEquals(p, HDExoPlayer.getPosition());
        // The ring holds the paused position as a percentage: for example p = 4100 gives
        // (int)(4100 * 100f / 10000) = 41.
        assertEquals((int) (p * 100f / 10000), ring.getProgress());
        assertTrue(BitmapFactory.decodeResource(app().getResources(), R.drawable.ic_play_bg_white)
                .sameAs(ReflectionHelpers.getField(ring, "centerImg")));
        assertEquals(R.drawable.exo_controls_play, icon(notificationButton()));

        notificationButton().performClick();
        idle(100);
        assertTrue(HDExoPlayer.isPlaying());
        assertEquals(R.drawable.exo_controls_pause, icon(notificationButton()));

        // Destroying the service must also remove notification 100.
        service.destroy();
        assertNull(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100));
    }

    @Test
    public void callsBeforeAnyTrackOrAfterReleaseReportAnErrorAndAPrepareAfterReleasePlaysAgain() throws Exception {
        // Calls go straight to the bound interface before any track is prepared.
        IMediaService s = HDExoPlayer.mService;
        s.play();
        s.seekTo(0);
        idle(100);
        // getBroadcastIntents keeps every broadcast sent so far, so the error needs to be found
        // only once among them.
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> MusicService.STATE_ERROR.equals(i.getAction())));
        s.release();
        // After release, the toggle broadcast must not start playback.
        app().sendBroadcast(new Intent(MusicService.TOGGLEPAUSE_ACTION));
        idle(100);
        assertFalse(s.isPlaying());
        ShadowMediaPlayer.addMediaInfo(track, new ShadowMediaPlayer.MediaInfo(10000, 0));
        s.prepare(new MusicTrack(1001, "t", path, -1), true);
        idle(1000);
        // A position above 0 after a second of looper time shows playback really advanced after
        // the second prepare.
        assertTrue(s.position() > 0);
    }

    @Test
    public void aWebPageLeftForAnotherScreenResumesThePlaybackItPaused() {
        ShadowMediaPlayer.addMediaInfo(track, new ShadowMediaPlayer.MediaInfo(10000, 0));
        HDExoPlayer.prepare(new MusicTrack(1001, "t", path, -1), true);
        idle(1000);
        // The page's URL is the mp3 path; only the title and URL extras are set.
        Intent page = new Intent(app(), WebActivity.class).putExtra("TITLE", "3D").putExtra("URL", path);
        ActivityController<WebActivity> web = Robolectric.buildActivity(WebActivity.class, page).setup();
        // Pausing the web page pauses playback, and resuming it plays again.
        web.pause();
        assertFalse(HDExoPlayer.isPlaying());
        web.resume();
        assertTrue(HDExoPlayer.isPlaying());
    }

    @Test
    public void anUnreadableTrackIsReportedAsAnErrorOnTheScreen() {
        // The shadow player throws this exception for the track, so opening exhibit 1001 must end
        // in the play-error toast.
        ShadowMediaPlayer.addException(track, new IOException("unreadable"));
        open1001();
        idle(1500);
        assertEquals(app().getString(R.string.toast_play_error), ShadowToast.getTextOfLatestToast());
    }
}
