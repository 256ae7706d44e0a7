/*
 * Covers the museum-info screens, keyword search and the QR tab, all on the bundled data. The info
 * test walks four buttons in turn, launches each target screen, and checks either the tiled
 * location image or the local HTML page its WebView loaded. Search is tested through the list
 * screen with real key and touch events, and also through DBManager directly. The QR test feeds a
 * generated code into the camera preview, so it registers a back camera and runs AsyncTasks
 * inline. tearDown resets the AsyncTask shadow and Glide after each test.
 */
package com.calvonex.smart.guilin.m.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvonex.smart.guilin.m.ConstantsKt;
import com.calvonex.smart.guilin.m.R;
import com.calvonex.smart.guilin.m.bean.table.T_EXHIBIT;
import com.calvonex.smart.guilin.m.data.DBManager;
import com.calvonex.smart.guilin.m.ui.activity.*;
import com.calvonex.smart.guilin.m.ui.view.TileDrawable;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import static com.calvonex.smart.guilin.m.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MuseumSearchTest {
    @Before
    public void setUp() {
        installBundled();
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
        Glide.tearDown();
    }

    @Test
    public void museumInfoOpensLocationPictureNoticeTipsAndIntroduction() {
        Activity info = start(MuseumInfoActivity.class);
        // These are parallel arrays: index i pairs a button with the screen it must open and the
        // page that screen must load. Index 0 is the location screen, which shows an image instead
        // of a page, hence the null.
        int[] buttons = {R.id.ib_loc, R.id.ib_notice, R.id.ib_raiders, R.id.ib_intro};
        List<Class<? extends Activity>> screens = Arrays.asList(MuseumLocationActivity.class,
                MuseumNoticeActivity.class, MuseumRaidersActivity.class, MuseumIntroActivity.class);
        String[] pages = {null, "museum_notice.html", "museum_tips.html", "museum_introduction.html"};
        for (int i = 0; i < 4; i++) {
            info.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(app()).getNextStartedActivity();
            assertEquals(screens.get(i).getName(), next.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(screens.get(i), next).setup().get();
            if (i == 0) {
                ImageView loc = screen.findViewById(R.id.iv_loc);
                // The location picture counts as loaded once the ImageView holds a TileDrawable.
                waitFor(() -> loc.getDrawable() instanceof TileDrawable);
            } else {
                String page = ConstantsKt.getBASE_CHINESE_MUSEUM_PATH() + pages[i];
                assertTrue(new File(page).isFile());
                assertEquals("file://" + page, shadowOf((WebView) screen.findViewById(R.id.web_view)).getLastLoadedUrl());
            }
        }
    }

    @Test
    public void keywordSearchFiltersOnEnterClearsShowsEmptyViewAndOpensTappedExhibit() {
        SearchListActivity a = start(SearchListActivity.class);
        RecyclerView list = a.findViewById(R.id.recycler_view);
        EditText edit = a.findViewById(R.id.edt_search);
        // Ten exhibits are listed before filtering, and pressing Enter applies the keyword.
        assertEquals(10, list.getAdapter().getItemCount());
        search(edit, "灵渠");
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("灵渠模型", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        // The tap is synthesized as a down/up pair 50 ms apart at the row's centre, so it goes
        // through the list's own touch handling.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertExhibitOpened("1002");

        // Clearing empties the field and restores all ten rows. A keyword with no match leaves a
        // single TextView child holding the empty message.
        a.findViewById(R.id.iv_clear).performClick();
        assertEquals("", edit.getText().toString());
        assertEquals(10, list.getAdapter().getItemCount());
        search(edit, "不存在");
        assertEquals(app().getString(R.string.search_empty), ((TextView) list.getChildAt(0)).getText().toString());
    }

    @Test
    public void searchMatchesEnglishNamePartAndIdPartAndTakesQuotesLiterally() {
        // Matching covers part of the English name and part of the id, so 300 finds 3001 to 3003.
        // The quote-laden input must match nothing, which shows quotes are compared as text and
        // not read as query syntax.
        assertEquals("[1002]", ids(DBManager.INSTANCE.searchExhibit("Lingqu")));
        assertEquals("[3001, 3002, 3003]", ids(DBManager.INSTANCE.searchExhibit("300")));
        assertEquals("[]", ids(DBManager.INSTANCE.searchExhibit("' or 1=1 or '")));
    }

    @Test
    public void qrTabAsksForCameraThenAnUnknownCodeShowsTipAndScansAgain() throws Exception {
        // Registering a back-facing camera at index 0 gives the QR view a camera to open under
        // Robolectric.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Runs AsyncTask work on the calling thread, so decoding finishes before the looper is
        // idled and the test can check the result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SearchActivity a = start(SearchActivity.class);
        QRCodeView qr = a.findViewById(R.id.view_qr_code);
        // Before the permission is granted, tapping the QR tab only requests CAMERA and leaves
        // mCamera null. Granting it and replaying the result with the activity's request code
        // opens the camera.
        a.findViewById(R.id.tv_search_qr_code).performClick();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertNull(ReflectionHelpers.getField(qr, "mCamera"));
        shadowOf(app()).clearNextStartedActivities();
        grant(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(SearchActivity.PERMISSION_ACCESS_CAMERA,
                new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertNotNull(ReflectionHelpers.getField(qr, "mCamera"));

        // Unknown code 9999 shows the error toast and starts nothing. The later scan of 2002
        // opening its exhibit shows scanning resumed after the error.
        scan(qr, "9999");
        waitFor(() -> app().getString(R.string.tips_error_qr_code).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app()).getNextStartedActivity());
        scan(qr, "2002");
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertExhibitOpened("2002");
    }

    private static void scan(QRCodeView qr, String text) throws Exception {
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // This is a 640x480 NV21 frame: a luma plane of 307200 bytes plus half as many chroma
        // bytes, 460800 in all. Filling it with -1 (0xFF) makes every pixel white.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) -1);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // Dark modules become 0 in the luma plane. This places the 300x300 code at x
                // 170..469 and y 90..389, centred because (640-300)/2 = 170 and (480-300)/2 = 90.
                if (code.get(x, y)) nv21[(y + 90) * 640 + x + 170] = 0;
            }
        }
        // Delivers the frame through the camera shadow's preview callback, which is the same entry
        // point a real preview frame uses.
        shadowOf((Camera) ReflectionHelpers.getField(qr, "mCamera")).invokePreviewCallback(nv21);
        ShadowLooper.idleMainLooper();
    }

    private static void search(EditText edit, String word) {
        edit.setText(word);
        // The Enter key triggers the search, and 100 ms of looper time lets the list refresh
        // before the caller counts rows.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static void assertExhibitOpened(String id) {
        // Consumes the queued intent, so each call checks a separate launch.
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(ExhibitActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getStringExtra(ExhibitActivity.Companion.getINTENT_KEY_ID()));
    }

    /**
     * Sorted into a string so results compare regardless of query order; an empty result gives
     * "[]".
     */
    private static String ids(List<T_EXHIBIT> found) {
        List<String> ids = new ArrayList<>();
        for (T_EXHIBIT e : found) ids.add(e.getExhibit_id());
        ids.sort(null);
        return ids.toString();
    }
}
