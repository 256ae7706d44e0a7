/*
 * Tests of the exhibit screen: setUp installs content, registers 10000 ms of media info for
 * exhibit 1001's mp3, and creates MusicService directly, putting its binder into
 * HDExoPlayer.mService with no binding through the home screen. open(id) starts ExhibitActivity
 * for an id and waits until the name is shown; shows() reads a bitmap field of the progress ring
 * by reflection and compares pixels. The tests cover the photo, text, 3D and location parts of an
 * exhibit and how the ring's images follow the player.
 */
package com.calvonex.smart.guilin.m.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvonex.frame.hdplayer.HDExoPlayer;
import com.calvonex.frame.hdplayer.IMediaService;
import com.calvonex.frame.hdplayer.MusicService;
import com.calvonex.smart.guilin.m.ConstantsKt;
import com.calvonex.smart.guilin.m.R;
import com.calvonex.smart.guilin.m.ui.activity.ExhibitActivity;
import com.calvonex.smart.guilin.m.ui.activity.LocationActivity;
import com.calvonex.smart.guilin.m.ui.activity.WebActivity;
import com.calvonex.smart.guilin.m.ui.view.TileDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;


import static com.calvonex.smart.guilin.m.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExhibitTest {
    /**
     * Kept so a test can pause and resume the last opened screen.
     */
    private ActivityController<ExhibitActivity> controller;

    @Before
    public void setUp() throws Exception {
        installBundled();
        installPack();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ConstantsKt.getExhibitPath() + "1001/1001.mp3"),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        MusicService svc = Robolectric.buildService(MusicService.class).create().get();
        // asInterface on a binder from the same process returns the service's own stub, so calls
        // reach the service directly.
        HDExoPlayer.mService = IMediaService.Stub.asInterface(svc.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        HDExoPlayer.mService = null;
        Glide.tearDown();
    }

    private ExhibitActivity open(String id) {
        Intent intent = new Intent(app(), ExhibitActivity.class).putExtra(ExhibitActivity.Companion.getINTENT_KEY_ID(), id);
        controller = Robolectric.buildActivity(ExhibitActivity.class, intent).setup();
        ExhibitActivity a = controller.get();
        // A filled name shows that the exhibit record has been loaded for this id.
        waitFor(() -> ((TextView) a.findViewById(R.id.tv_name)).length() > 0);
        return a;
    }

    private static boolean shows(View bar, String field, Bitmap expected) {
        Bitmap b = ReflectionHelpers.getField(bar, field);
        // A null expected bitmap means the field must be null; otherwise the field must be
        // non-null with the same pixels.
        return expected == null ? b == null : b != null && b.sameAs(expected);
    }

    private static Bitmap res(int id) {
        return BitmapFactory.decodeResource(app().getResources(), id);
    }

    @Test
    public void exhibitShowsNamePhotoTextAudioAndLocation() {
        ExhibitActivity a = open("1001");
        assertEquals("甑皮岩陶釜", ((TextView) a.findViewById(R.id.tv_name)).getText().toString());
        ImageView photo = a.findViewById(R.id.iv_photo);
        waitFor(() -> photo.getDrawable() != null);
        // Exhibit 1001's photo goes into the plain ImageView, so the pinch view stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.pinch_view).getVisibility());
        idle(100);
        assertTrue(HDExoPlayer.isPlaying());
        assertEquals(10000, HDExoPlayer.getDuration());
        // Exhibit 1001 has no 3D page, so the icon is the ic_exhibit_3d_no one; 2002 in the next
        // test shows the other icon.
        assertEquals(R.drawable.ic_exhibit_3d_no,
                shadowOf(((ImageView) a.findViewById(R.id.iv_3d)).getDrawable()).getCreatedFromResId());

        WebView web = a.findViewById(R.id.web_view);
        // The arrow switches to text mode, which shows the web view loading the exhibit's own html
        // file.
        a.findViewById(R.id.iv_arrow).performClick();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("file://" + ConstantsKt.getExhibitPath() + "1001/1001.html", shadowOf(web).getLastLoadedUrl());

        // The location button opens LocationActivity with the exhibit id and map id 4.
        a.findViewById(R.id.iv_location).performClick();
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1001", next.getStringExtra(LocationActivity.Companion.getID()));
        assertEquals(4, next.getIntExtra(LocationActivity.Companion.getMAP_ID(), 0));
        // Playback survives the pause caused by opening the location screen, but a later pause
        // after a resume stops it.
        controller.pause();
        assertTrue(HDExoPlayer.isPlaying());
        controller.resume().pause();
        assertFalse(HDExoPlayer.isPlaying());
    }

    @Test
    public void veryWidePhotoIsTiledAndA3DPageOpensInWebActivity() {
        // Exhibit 1002's very wide photo is shown tiled in the pinch view, and the plain photo
        // view is hidden.
        ExhibitActivity wide = open("1002");
        ImageView pinch = wide.findViewById(R.id.pinch_view);
        waitFor(() -> pinch.getDrawable() instanceof TileDrawable);
        assertEquals(View.GONE, wide.findViewById(R.id.iv_photo).getVisibility());

        ImageView threeD = open("2002").findViewById(R.id.iv_3d);
        assertEquals(R.drawable.src_exhibit_3d, shadowOf(threeD.getDrawable()).getCreatedFromResId());
        threeD.performClick();
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        // The 3D page's URL is BASE_PATH plus 3D/<id>/index.html.
        assertEquals(ConstantsKt.getBASE_PATH() + "3D/2002/index.html", next.getStringExtra(WebActivity.Companion.getURL()));
    }

    @Test
    public void playButtonFollowsThePlayerInPhotoAndTextModeAndCompletionWaitsPausedAtTheStart() {
        ExhibitActivity a = open("1001");
        View ring = a.findViewById(R.id.circle_progress);
        idle(100);
        // In photo mode the centre shows the pause icon while playing and there is no foreground
        // image.
        assertTrue(shows(ring, "centerImg", res(R.drawable.ic_pause_bg_white)) && shows(ring, "foregroundImg", null));
        ring.performClick();
        idle(100);
        assertFalse(HDExoPlayer.isPlaying());
        assertTrue(shows(ring, "centerImg", res(R.drawable.ic_play_bg_white)));

        // In text mode the centre switches to the exhibit's list image and the play/pause state
        // moves to the foreground image.
        a.findViewById(R.id.iv_arrow).performClick();
        Bitmap listImage = BitmapFactory.decodeFile(ConstantsKt.getExhibitPath() + "1001/1001_list.png");
        assertTrue(shows(ring, "centerImg", listImage) && shows(ring, "foregroundImg", res(R.drawable.ic_play)));
        ring.performClick();
        idle(100);
        assertTrue(HDExoPlayer.isPlaying());
        assertTrue(shows(ring, "centerImg", listImage) && shows(ring, "foregroundImg", res(R.drawable.ic_pause)));

        // 12000 ms passes the end of the 10000 ms track; completion leaves the player paused at
        // position 0, not flagged complete, with the play icon shown.
        idle(12000);
        assertFalse(HDExoPlayer.isPlaying());
        assertFalse(HDExoPlayer.isComplete());
        assertEquals(0, HDExoPlayer.getPosition());
        assertTrue(shows(ring, "foregroundImg", res(R.drawable.ic_play)));
    }
}
