/*
 * Tests the settings screen against the update server. It covers the language entry routing
 * through home back to language selection, the auto-guide switch persisting, the version check's
 * three outcomes, the resource pack download replacing the database, and the alerts for failed
 * downloads. The version check is steered by re-initialising AppUpdateHelper with a different key
 * and version code between calls. Dialogs are awaited through alertAfter, which resets the dialog
 * shadow first so only a dialog raised by the action counts.
 */
package com.calvonex.smart.guilin.m.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Switch;
import android.widget.TextView;

import com.calvonex.smart.guilin.m.ConstantsKt;
import com.calvonex.smart.guilin.m.R;
import com.calvonex.smart.guilin.m.data.DBManager;
import com.calvonex.smart.guilin.m.extension.PrefExtensionsKt;
import com.calvonex.smart.guilin.m.ui.activity.HomeActivity;
import com.calvonex.smart.guilin.m.ui.activity.LanguageSelectActivity;
import com.calvonex.smart.guilin.m.ui.activity.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.tablemanager.Connector;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import hyz.helper.update.AppUpdateHelper;
import hyz.helper.update.DownloadHelper;
import hyz.helper.update.UpdateUtil;

import static com.calvonex.smart.guilin.m.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    private SettingActivity setting;

    @Before
    public void setUp() throws Exception {
        installBundled();
        startServer();
        setting = start(SettingActivity.class);
    }

    private AlertDialog alertAfter(Runnable action) {
        ShadowAlertDialog.reset();
        action.run();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String checkVersion() {
        return shadowOf(alertAfter(() -> setting.findViewById(R.id.ll_version).performClick())).getMessage().toString();
    }

    /**
     * Re-initialises the update helper with the app name, the given key and version code, the
     * device id and the server URL. The next version check's outcome follows from these values.
     */
    private void setVersion(String secret, int version) {
        AppUpdateHelper.INSTANCE.initAppParameter("guilin-guide", secret, 1, version,
                UpdateUtil.INSTANCE.getDeviceId(setting), ConstantsKt.SERVER_URL);
    }

    @Test
    public void languageGoesBackThroughHomeAndAutoGuideIsKept() {
        // The language entry starts HomeActivity, not language selection directly. Delivering that
        // intent to a live home as a new intent makes home open language selection and finish
        // itself.
        setting.findViewById(R.id.ll_language).performClick();
        Intent home = shadowOf(app()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        ActivityController<HomeActivity> live = Robolectric.buildActivity(HomeActivity.class).setup();
        live.newIntent(home);
        assertEquals(LanguageSelectActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(live.get().isFinishing());

        // The switch shows the stored preference when the screen starts. Tapping the row flips the
        // stored value, and a freshly started screen reflects the change.
        PrefExtensionsKt.setSettingAutoNum(true);
        SettingActivity again = start(SettingActivity.class);
        assertTrue(((Switch) again.findViewById(R.id.view_switch)).isChecked());
        again.findViewById(R.id.ll_auto).performClick();
        assertFalse(PrefExtensionsKt.getSettingAutoNum());
        assertFalse(((Switch) start(SettingActivity.class).findViewById(R.id.view_switch)).isChecked());
    }

    @Test
    public void checkVersionTellsNewestNewOrError() throws Exception {
        // With the initial parameters the server reports a newer version with its notes. At
        // version 9 the app counts as newest. A wrong key gives the error message, and so does a
        // stopped server even with correct parameters.
        AlertDialog found = alertAfter(() -> setting.findViewById(R.id.ll_version).performClick());
        assertEquals(setting.getString(R.string.toast_has_new_version), shadowOf(found).getTitle().toString());
        assertTrue(shadowOf(found).getMessage().toString().contains("Fixed exhibit list loading"));
        setVersion("gl-guide-secret", 9);
        assertEquals(setting.getString(R.string.toast_is_lastest_version), checkVersion());
        setVersion("wrong", 8);
        assertEquals(setting.getString(R.string.toast_check_version_error), checkVersion());
        setVersion("gl-guide-secret", 8);
        stopServer();
        assertEquals(setting.getString(R.string.toast_check_version_error), checkVersion());
    }

    @Test
    public void packDownloadUnzipsAndReplacesTheDatabase() {
        // Empties t_exhibit directly and drops LitePal's cached helper so DBManager reopens the
        // file and sees zero rows. The later count of 10 then proves the pack replaced the
        // database.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ConstantsKt.getREAL_DB_PATH(), null, SQLiteDatabase.OPEN_READWRITE);
        db.delete("t_exhibit", null, null);
        db.close();
        Connector.clearLitePalOpenHelperInstance();
        assertEquals(0, DBManager.INSTANCE.searchExhibit("").size());

        setting.findViewById(R.id.ll_resource).performClick();
        // Runs pending fragment transactions so the download dialog's progress view exists and can
        // be read at 0% before the download advances.
        setting.getSupportFragmentManager().executePendingTransactions();
        TextView progress = setting.getTvProgress();
        assertEquals("0%", progress.getText().toString());
        waitFor(() -> "100%".contentEquals(progress.getText()));
        // When progress reaches 100% the unzip alert is showing. Once it closes, the zip is gone,
        // the database holds ten exhibits, and pack files exist under the base path.
        AlertDialog unzipping = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(setting.getString(R.string.toast_is_unziping), shadowOf(unzipping).getMessage().toString());
        waitFor(() -> !unzipping.isShowing());
        assertFalse(new File(ConstantsKt.getZIP_DB_PATH()).exists());
        assertEquals(10, DBManager.INSTANCE.searchExhibit("").size());
        assertTrue(new File(ConstantsKt.getBASE_PATH() + "CHINESE/exhibit/1001/1001.mp3").exists());
        assertTrue(new File(ConstantsKt.getBASE_PATH() + "3D/2002/index.html").exists());
    }

    @Test
    public void failedDownloadAlertsByWhatWasDownloaded() {
        // A file the server does not serve makes the download fail. The alert text depends on
        // mType: a resource error for a pack download and a generic download error for an app
        // update.
        String missing = ConstantsKt.SERVER_URL + "files/missing.zip";
        setting.setMType(SettingActivity.Companion.getTYPE_DOWNLOAD_RES());
        AlertDialog res = alertAfter(() -> DownloadHelper.INSTANCE.download(setting, missing, setting));
        assertEquals(setting.getString(R.string.toast_download_res_error), shadowOf(res).getMessage().toString());
        setting.setMType(SettingActivity.Companion.getTYPE_UPDATE_VERSION());
        AlertDialog app = alertAfter(() -> DownloadHelper.INSTANCE.download(setting, missing, setting));
        assertEquals(setting.getString(R.string.toast_download_error), shadowOf(app).getMessage().toString());
        // Once the looper has run, the download dialog fragment must no longer be added to the
        // activity.
        ShadowLooper.idleMainLooper();
        assertFalse(setting.getDownloadDialog().isAdded());
    }
}
