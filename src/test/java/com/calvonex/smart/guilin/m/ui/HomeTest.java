/*
 * Drives the home screen under Robolectric against a local update server and checks three
 * behaviours: the exhibition pager and toolbar buttons, the double-back exit, and the start-up
 * update offer that downloads an APK and hands it to the installer. Each test begins after setUp
 * has waited for the first alert dialog, which the start-up version check raises. Started
 * activities are read from the application shadow's queue. Each read consumes one intent, so
 * queued intents are cleared before the buttons under test are pressed.
 */
package com.calvonex.smart.guilin.m.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvonex.smart.guilin.m.R;
import com.calvonex.smart.guilin.m.ui.activity.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static com.calvonex.smart.guilin.m.TestSupport.*;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Created fresh in setUp for every test; all view lookups and activity-state checks go through
     * it.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        installBundled();
        startServer();
        // Clearing the shadow's latest-dialog record first means the wait below only succeeds on a
        // dialog raised by this activity's start-up, not one left over from a previous test.
        ShadowAlertDialog.reset();
        home = start(HomeActivity.class);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @After
    public void tearDown() {
        // Glide keeps process-wide state, so tearing it down stops image loads from one test
        // leaking into the next.
        Glide.tearDown();
    }

    /**
     * Pops the next queued started intent and returns its target class name, or null when nothing
     * was started. Because the intent is consumed, successive calls see successive launches.
     */
    private String started() {
        Intent next = shadowOf(app()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Reads the message of the most recent alert dialog, so it reflects whichever dialog was shown
     * last, not necessarily one still visible.
     */
    private String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void pagerShowsExhibitionsAndButtonsOpenScreensOrOfferThePack() throws Exception {
        // The start-up update dialog is dismissed so the pager and buttons are exercised with no
        // dialog in front of them.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ViewPager pager = home.findViewById(R.id.view_pager);
        TextView name = home.findViewById(R.id.tv_exhibition_name);
        waitFor(() -> pager.getAdapter() != null);
        // Gives the main looper 100 ms so the pager finishes settling and the name label reflects
        // page 0.
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("桂林历史", name.getText().toString());
        // The label follows the current page, and jumping to index 2 without animation updates it
        // immediately.
        pager.setCurrentItem(2, false);
        assertEquals("民族风情", name.getText().toString());
        // Drops intents queued during start-up so started() below only sees launches caused by the
        // clicks.
        shadowOf(app()).clearNextStartedActivities();

        // Before the pack is installed, tapping an exhibition page only shows the download tip and
        // search starts nothing, while setting and museum info still open.
        pager.getChildAt(0).performClick();
        assertEquals(home.getString(R.string.tips_please_download), alertMessage());
        home.findViewById(R.id.ib_search).performClick();
        assertNull(started());
        home.findViewById(R.id.ib_setting).performClick();
        assertEquals(SettingActivity.class.getName(), started());
        home.findViewById(R.id.ib_museum_info).performClick();
        assertEquals(MuseumInfoActivity.class.getName(), started());

        // After installPack, the same tap opens the exhibition with id 1 for the first page, and
        // search and map guide now open their screens.
        installPack();
        pager.getChildAt(0).performClick();
        Intent exhibition = shadowOf(app()).getNextStartedActivity();
        assertEquals(ExhibitionActivity.class.getName(), exhibition.getComponent().getClassName());
        // The default of 0 makes a missing extra fail the assertion instead of passing silently.
        assertEquals(1, exhibition.getIntExtra(ExhibitionActivity.Companion.getEXHIBITION_ID(), 0));
        home.findViewById(R.id.ib_search).performClick();
        assertEquals(SearchActivity.class.getName(), started());
        home.findViewById(R.id.ib_map_guide).performClick();
        assertEquals(MapInfoActivity.class.getName(), started());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws Exception {
        // The first back press only shows the hint toast and keeps the activity. The 2.1 s sleep
        // pushes the next press past the two-second window, so it again counts as a first press.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(home.getString(R.string.toast_double_back), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        Thread.sleep(2100);
        // Reset so the assertion below reads the toast from the second press and cannot be
        // satisfied by the first one.
        ShadowToast.reset();
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(home.getString(R.string.toast_double_back), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // A third press right after the second falls inside the window and finishes the activity.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing());
    }

    @Test
    public void startUpFindsNewVersionAndHandsTheApkToTheInstaller() throws Exception {
        // The dialog present after setUp is the update offer; its title and release notes come
        // from the server's response.
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.toast_has_new_version), shadowOf(update).getTitle().toString());
        assertTrue(alertMessage().contains("Improved audio guide"));
        shadowOf(app()).clearNextStartedActivities();
        // Accepting starts the download. The activity then exposes a progress text that must read
        // 100% once the installer intent is queued.
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        TextView progress = home.getTvProgress();
        assertNotNull(progress);
        // Peek leaves the intent in the queue so getNextStartedActivity below can still take it.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals("100%", progress.getText().toString());
        Intent install = shadowOf(app()).getNextStartedActivity();
        // The install intent must view a content URI under the app's own authority, typed as an
        // APK, rather than pointing at a raw file path.
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals(home.getString(R.string.authorities), install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("guilin-guide-9.apk", install.getData().getLastPathSegment());
        // A byte-for-byte comparison proves the file in external storage equals the one the server
        // serves, so a partial or truncated download fails.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/update-server/files/guilin-guide-9.apk")),
                Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "guilin-guide-9.apk").toPath()));
    }
}
