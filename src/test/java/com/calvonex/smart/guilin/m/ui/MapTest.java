/*
 * Tests the tile-map screens on the bundled data plus the pack. A location view focuses one
 * exhibit. The area list opens a map guide where the first tap on a marker focuses it and a tap on
 * the focused marker opens the exhibit. Auto-number events focus an exhibit on the current map,
 * ignore unknown numbers, and offer a map switch for an exhibit on another map. Markers are
 * tile-view children carrying their T_EXHIBIT under the tile_view_mark_id tag, and the name tip is
 * the first TextView child. The static helpers read both from the view tree.
 */
package com.calvonex.smart.guilin.m.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvonex.smart.guilin.m.R;
import com.calvonex.smart.guilin.m.bean.event.AutoNumEvent;
import com.calvonex.smart.guilin.m.bean.table.T_EXHIBIT;
import com.calvonex.smart.guilin.m.ui.activity.ExhibitActivity;
import com.calvonex.smart.guilin.m.ui.activity.LocationActivity;
import com.calvonex.smart.guilin.m.ui.activity.MapGuideActivity;
import com.calvonex.smart.guilin.m.ui.activity.MapInfoActivity;
import com.calvonex.smart.guilin.m.ui.fragment.MapFragment;
import com.othershe.nicedialog.BaseNiceDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.calvonex.smart.guilin.m.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * Kept in a field so tearDown can pause, stop and destroy the guide activity. It stays null in
     * the location test, and tearDown then skips it.
     */
    private ActivityController<MapGuideActivity> guide;

    @Before
    public void setUp() throws Exception {
        installBundled();
        installPack();
    }

    @After
    public void tearDown() {
        if (guide != null) guide.pause().stop().destroy();
        Glide.tearDown();
    }

    @Test
    public void locationShowsTheExhibitFocusedWithItsName() {
        // LocationActivity takes the exhibit id as a string and the map id as an int. With id 1002
        // on map 1, it must show only that marker, focused, with its name in the tip.
        Intent open = new Intent(app(), LocationActivity.class).putExtra("ID", "1002").putExtra("MAP_ID", 1);
        ViewGroup map = Robolectric.buildActivity(LocationActivity.class, open).setup().get().findViewById(R.id.tile_view);
        waitFor(() -> tip(map) != null);
        assertEquals("[1002]", ids(map).toString());
        assertTrue(item(marker(map, "1002")).isFocus());
        assertEquals("灵渠模型", tip(map));
    }

    @Test
    public void mapGuideShowsAreaMarkersTapFocusesAndTapOnFocusedOpensExhibit() {
        // The area layout must have five children, and the first one opens the map guide for map
        // 1.
        ViewGroup areas = start(MapInfoActivity.class).findViewById(R.id.rl_map);
        assertEquals(5, areas.getChildCount());
        areas.getChildAt(0).performClick();
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(MapGuideActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("MAP_ID", 0));

        guide = Robolectric.buildActivity(MapGuideActivity.class, next).setup();
        ViewGroup map = guide.get().findViewById(R.id.tile_view);
        assertEquals("[1002, 1003]", ids(map).toString());
        // No exhibit is focused on entry, so no tip is shown.
        assertNull(tip(map));
        // Tapping an unfocused marker only focuses it. Tapping 1002 then moves focus away from
        // 1003 and replaces the tip, while the marker set stays the same and nothing is started.
        marker(map, "1003").performClick();
        assertTrue(item(marker(map, "1003")).isFocus());
        marker(map, "1002").performClick();
        assertFalse(item(marker(map, "1003")).isFocus());
        assertTrue(item(marker(map, "1002")).isFocus());
        assertEquals("灵渠模型", tip(map));
        assertEquals("[1002, 1003]", ids(map).toString());
        assertNull(shadowOf(app()).getNextStartedActivity());

        // A tap on the already focused marker opens the exhibit, passing its id as a string extra.
        marker(map, "1002").performClick();
        next = shadowOf(app()).getNextStartedActivity();
        assertEquals(ExhibitActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1002", next.getStringExtra(ExhibitActivity.Companion.getINTENT_KEY_ID()));
    }

    @Test
    public void autoNumberFocusesOnThisMapIgnoresUnknownAndOffersSwitchForOtherMap() {
        // Built directly with MAP_ID 1. The map lives in the fragment held by fl_container, whose
        // root view is the tile view.
        guide = Robolectric.buildActivity(MapGuideActivity.class, new Intent().putExtra("MAP_ID", 1)).setup();
        MapFragment fragment = (MapFragment) container();
        ViewGroup map = (ViewGroup) fragment.getView();
        // Auto-number 3 resolves to exhibit 1003 on this map, which receives focus and the tip.
        EventBus.getDefault().post(new AutoNumEvent(3));
        assertTrue(item(marker(map, "1003")).isFocus());
        assertEquals("静江府城图", tip(map));
        // After one second of looper time the view must have scrolled. Scroll offset plus half the
        // viewport size is the viewport centre, which must land within one pixel of (720, 500).
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(720, map.getScrollX() + map.getWidth() / 2, 1);
        assertEquals(500, map.getScrollY() + map.getHeight() / 2, 1);

        // Number 99 matches no exhibit, so no dialog is added and the earlier focus is kept.
        EventBus.getDefault().post(new AutoNumEvent(99));
        ShadowLooper.idleMainLooper();
        assertTrue(dialogs(fragment).isEmpty());
        assertTrue(item(marker(map, "1003")).isFocus());

        // Number 1 belongs to an exhibit on another map, so a dialog is added as a child fragment
        // of the map fragment.
        EventBus.getDefault().post(new AutoNumEvent(1));
        ShadowLooper.idleMainLooper();
        assertEquals(1, dialogs(fragment).size());
        BaseNiceDialog dialog = dialogs(fragment).get(0);
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(app().getString(R.string.dialog_floor_change),
                ((TextView) dialog.getView().findViewById(R.id.tv_tips)).getText().toString());
        // Clicking btn_cancel leads to the switch. The container then holds a new fragment for map
        // 4 showing 1001 and 1004, with 1001 focused and named in the tip.
        dialog.getView().findViewById(R.id.btn_cancel).performClick();
        ShadowLooper.idleMainLooper();
        MapFragment other = (MapFragment) container();
        assertEquals(4, other.getMMapId());
        ViewGroup otherMap = (ViewGroup) other.getView();
        assertEquals("[1001, 1004]", ids(otherMap).toString());
        assertTrue(item(marker(otherMap, "1001")).isFocus());
        assertEquals("甑皮岩陶釜", tip(otherMap));
    }

    /**
     * Looked up on every call because switching maps replaces the fragment held in fl_container.
     */
    private Fragment container() {
        return guide.get().getSupportFragmentManager().findFragmentById(R.id.fl_container);
    }

    /**
     * Dialogs shown by the fragment live among its child fragments, and filtering by type skips
     * any other children.
     */
    private static List<BaseNiceDialog> dialogs(Fragment f) {
        List<BaseNiceDialog> dialogs = new ArrayList<>();
        for (Fragment c : f.getChildFragmentManager().getFragments()) {
            if (c instanceof BaseNiceDialog) dialogs.add((BaseNiceDialog) c);
        }
        return dialogs;
    }

    /**
     * Returns null for children that are not markers, such as the tip text.
     */
    private static T_EXHIBIT item(View marker) {
        return (T_EXHIBIT) marker.getTag(R.id.tile_view_mark_id);
    }

    /**
     * Ids are sorted so the string comparison does not depend on the order in which markers were
     * added.
     */
    private static List<String> ids(ViewGroup map) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            if (item(map.getChildAt(i)) != null) ids.add(item(map.getChildAt(i)).getExhibit_id());
        }
        Collections.sort(ids);
        return ids;
    }

    /**
     * Fails with the missing id instead of returning null, so a bad lookup is reported at the
     * marker rather than as a later null dereference.
     */
    private static View marker(ViewGroup map, String id) {
        for (int i = 0; i < map.getChildCount(); i++) {
            View v = map.getChildAt(i);
            if (item(v) != null && item(v).getExhibit_id().equals(id)) return v;
        }
        throw new AssertionError("no marker " + id);
    }

    /**
     * Returns the first TextView child's text, or null when no tip is shown.
     */
    private static String tip(ViewGroup map) {
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i) instanceof TextView) return ((TextView) map.getChildAt(i)).getText().toString();
        }
        return null;
    }
}
