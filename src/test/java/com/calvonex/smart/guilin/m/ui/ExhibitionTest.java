/*
 * Tests of the exhibition screen for exhibition 1: its introduction page and list of four
 * exhibits, the first-visit guide dialog, the auto-number side panel driven by AutoNumEvents on
 * EventBus, and checkPlayStatus with a MusicService set up directly. setUp installs the bundled
 * content and clears the first-visit flag, so the guide appears only where a test sets it again.
 * open() starts the screen and waits for the list and photo; started() reads which exhibit the
 * screen opened next.
 */
package com.calvonex.smart.guilin.m.ui;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.calvonex.frame.hdplayer.HDExoPlayer;
import com.calvonex.frame.hdplayer.IMediaService;
import com.calvonex.frame.hdplayer.MusicService;
import com.calvonex.smart.guilin.m.ConstantsKt;
import com.calvonex.smart.guilin.m.R;
import com.calvonex.smart.guilin.m.bean.event.AutoNumEvent;
import com.calvonex.smart.guilin.m.extension.PrefExtensionsKt;
import com.calvonex.smart.guilin.m.ui.activity.ExhibitActivity;
import com.calvonex.smart.guilin.m.ui.activity.ExhibitionActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;


import static com.calvonex.smart.guilin.m.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExhibitionTest {
    /**
     * Kept so a test can take the last opened screen through the rest of its lifecycle.
     */
    private ActivityController<ExhibitionActivity> controller;

    @Before
    public void setUp() {
        installBundled();
        PrefExtensionsKt.setFirstExhibition(false);
    }

    @After
    public void tearDown() {
        HDExoPlayer.mService = null;
        Glide.tearDown();
    }

    private ExhibitionActivity open() {
        Intent intent = new Intent(app(), ExhibitionActivity.class).putExtra(ExhibitionActivity.Companion.getEXHIBITION_ID(), 1);
        controller = Robolectric.buildActivity(ExhibitionActivity.class, intent).setup();
        ExhibitionActivity a = controller.get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // Waits until all four exhibits are laid out and the exhibition photo is loaded.
        waitFor(() -> list.getChildCount() == 4 && ((ImageView) a.findViewById(R.id.iv_photo)).getDrawable() != null);
        return a;
    }

    private static String started() {
        // Also checks that the next started activity is ExhibitActivity before returning the
        // exhibit id it was given.
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(ExhibitActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra(ExhibitActivity.Companion.getINTENT_KEY_ID());
    }

    @Test
    public void exhibitionShowsPictureIntroductionAndItsExhibitsAndATapOpensOne() {
        ExhibitionActivity a = open();
        assertEquals("file://" + ConstantsKt.getBASE_CHINESE_EXHIBITION_PATH() + "1/1.html",
                shadowOf((WebView) a.findViewById(R.id.web_view)).getLastLoadedUrl());
        RecyclerView list = a.findViewById(R.id.recycler_view);
        View second = list.getChildAt(1);
        // A synthetic tap at the centre of the second item, with down at t and up 50 ms later,
        // must open exhibit 1002.
        float x = second.getLeft() + second.getWidth() / 2f, y = second.getTop() + second.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("1002", started());
    }

    @Test
    public void firstVisitGuideIsShownOnce() {
        PrefExtensionsKt.setFirstExhibition(true);
        assertTrue(guideShown(open()));
        // The flag is cleared after the first showing, so a second open shows no guide.
        assertFalse(PrefExtensionsKt.isFirstExhibition());
        assertFalse(guideShown(open()));
    }

    private static boolean guideShown(ExhibitionActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // The guide counts as shown when any DialogFragment's dialog is showing.
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog().isShowing()) return true;
        }
        return false;
    }

    @Test
    public void sidePanelComesInOnlyForAKnownAutoNumber() {
        // A stored best number of 5 is reset to -1 when the screen opens, so the panel does not
        // come in for it.
        PrefExtensionsKt.setPBestAutoNo(5);
        ExhibitionActivity a = open();
        assertEquals(-1, PrefExtensionsKt.getPBestAutoNo());
        View panel = a.findViewById(R.id.rl_auto);
        idle(300);
        // The panel's width is its hidden offset: hidden at translationX = width and in view at 0,
        // checked within 0.5 px.
        float out = panel.getWidth();
        assertTrue(out > 0 && panel.getVisibility() == View.VISIBLE);
        assertEquals(out, panel.getTranslationX(), 0.5f);
        // 99 is not a known number, so the panel stays out.
        EventBus.getDefault().post(new AutoNumEvent(99));
        idle(300);
        assertEquals(out, panel.getTranslationX(), 0.5f);
        EventBus.getDefault().post(new AutoNumEvent(3));
        idle(300);
        assertEquals(0f, panel.getTranslationX(), 0.5f);
        // A second known number keeps the panel in and switches it to exhibit 1004, which the
        // photo click then opens.
        EventBus.getDefault().post(new AutoNumEvent(4));
        idle(600);
        assertEquals(0f, panel.getTranslationX(), 0.5f);
        a.findViewById(R.id.iv_exhibit_photo).performClick();
        assertEquals("1004", started());
        // Clicking the panel slides it back out.
        panel.performClick();
        idle(300);
        assertEquals(out, panel.getTranslationX(), 0.5f);
        controller.pause();
        controller.stop().destroy();
    }

    @Test
    public void checkPlayStatusRestoresATrackPausedMidwayAndPreparesOthersAgain() {
        String mp3 = ConstantsKt.getBASE_CHINESE_EXHIBITION_PATH() + "1/1.mp3";
        // A 120000 ms track for the exhibition's own audio.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3), new ShadowMediaPlayer.MediaInfo(120000, 0));
        MusicService svc = Robolectric.buildService(MusicService.class).create().get();
        HDExoPlayer.mService = IMediaService.Stub.asInterface(svc.onBind(new Intent()));
        ExhibitionActivity a = open();
        ProgressBar ring = a.findViewById(R.id.circle_progress);

        // With nothing playing, checkPlayStatus starts track 1.
        a.checkPlayStatus();
        idle(30000);
        assertEquals(1, HDExoPlayer.getCurrentTrackId());
        assertTrue(HDExoPlayer.isPlaying());
        HDExoPlayer.pause();
        long p = HDExoPlayer.getPosition();
        // On a track paused midway, checkPlayStatus keeps it paused at the same position and the
        // ring shows it: after about 30000 ms, (int)(30000 * 100f / 120000) = 25.
        a.checkPlayStatus();
        idle(1000);
        assertEquals((int) (p * 100f / 120000), ring.getProgress());
        assertTrue(ring.getProgress() >= 25);
        assertFalse(HDExoPlayer.isPlaying());
        assertEquals(p, HDExoPlayer.getPosition());

        HDExoPlayer.play();
        // 100000 ms more runs past the end of the track, leaving the player complete.
        idle(100000);
        assertTrue(HDExoPlayer.isComplete());
        // On a completed track, checkPlayStatus prepares it again and plays from the start, so
        // after 10 ms the position is under 5000.
        a.checkPlayStatus();
        idle(10);
        assertFalse(HDExoPlayer.isComplete());
        assertTrue(HDExoPlayer.isPlaying());
        assertTrue(HDExoPlayer.getPosition() < 5000);
    }
}
