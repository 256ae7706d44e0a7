/*
 * Robolectric tests for the file, zip, preference and disposable helpers, and for how two screens
 * react to storage-permission results. setUp stores -1 as the version code before every test, so
 * the permission tests can tell whether a handler stored a new value. The LanguageSelectActivity
 * tests pass results straight to onRequestPermissionsResult and read, through the activity's
 * shadow, the activities it started. settingsDialog empties that queue, so a later call sees only
 * activities started after the previous call. TemporaryFolder gives each file test a fresh
 * directory that is removed afterwards.
 */
package com.calvonex.smart.guilin.m.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcel;

import com.calvonex.smart.guilin.m.R;
import com.calvonex.smart.guilin.m.extension.DelegatesExt;
import com.calvonex.smart.guilin.m.extension.PrefExtensionsKt;
import com.calvonex.smart.guilin.m.ui.activity.LanguageSelectActivity;
import com.calvonex.smart.guilin.m.ui.activity.SettingActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import kotlin.reflect.KProperty;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

import static com.calvonex.smart.guilin.m.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Shared by grant() and every simulated permission result, so both name exactly the same
     * permission.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        resetLanguage();
        PrefExtensionsKt.setVersionCode(-1);
    }

    private static String read(File f) throws Exception {
        // Decodes with the platform default charset, which is enough for the ASCII contents these
        // tests write.
        return new String(Files.readAllBytes(f.toPath()));
    }

    private static ShadowActivity.IntentForResult settingsDialog(LanguageSelectActivity activity) {
        ShadowActivity.IntentForResult found = null;
        // Runs until the shadow's queue is empty. Later matches overwrite earlier ones, so the
        // last start of the settings dialog wins and starts with other request codes are dropped.
        for (ShadowActivity.IntentForResult i; (i = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (i.requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) found = i;
        }
        return found;
    }

    @Test
    public void moveFileLeavesItOnlyAtTheNewPlace() throws Exception {
        File src = tmp.newFile("a.apk");
        Files.write(src.toPath(), "new".getBytes());
        File dest = new File(tmp.newFolder("dl"), "a.apk");
        // dest already exists with other content, so the assertions check that moveFile replaces
        // it rather than failing or keeping the old bytes.
        Files.write(dest.toPath(), "old".getBytes());
        FileUtil.INSTANCE.moveFile(src, dest);
        assertFalse(src.exists());
        assertEquals("new", read(dest));
    }

    @Test
    public void unzipUnpacksFoldersInsideTheTargetThenCompletes() throws Exception {
        File zip = tmp.newFile("p.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Includes a bare directory entry. Each file's content is its own entry name, so
            // reading a file back also proves it landed under the right path.
            for (String name : new String[]{"CHINESE/", "CHINESE/exhibit/1/1.html", "database/resource.db"}) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) out.write(name.getBytes());
            }
        }
        // The out folder does not exist yet, so unzip has to create it along with the nested
        // folders.
        File dest = new File(tmp.getRoot(), "out");
        AtomicInteger completed = new AtomicInteger();
        ZipUtil.IUnzipCallback callback = completed::incrementAndGet;
        ZipUtil.INSTANCE.unzip(zip, dest.getPath(), callback);
        assertEquals("CHINESE/exhibit/1/1.html", read(new File(dest, "CHINESE/exhibit/1/1.html")));
        assertEquals("database/resource.db", read(new File(dest, "database/resource.db")));
        assertEquals(1, completed.get());
        // The callback only counts completions, so the count staying at 1 shows that a missing
        // archive does not report completion.
        ZipUtil.INSTANCE.unzip(new File(tmp.getRoot(), "missing.zip"), dest.getPath(), callback);
        assertEquals(1, completed.get());
    }

    @Test
    public void preferenceKeepsItsValueForANewDelegate() {
        // Every method of this dynamic KProperty returns null. The test relies on the delegates
        // taking their key from preference() rather than from the property.
        KProperty<?> p = (KProperty<?>) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{KProperty.class}, (o, m, a) -> null);
        // Each line builds a new delegate, so the 8 and false read back must come from stored
        // preferences and not from a delegate's own field. The 5 is the default, read before
        // anything is stored.
        assertEquals(5, (int) DelegatesExt.INSTANCE.preference(app(), "rules_int", 5).getValue(null, p));
        DelegatesExt.INSTANCE.preference(app(), "rules_int", 5).setValue(null, p, 8);
        DelegatesExt.INSTANCE.preference(app(), "rules_flag", true).setValue(null, p, false);
        assertEquals(8, (int) DelegatesExt.INSTANCE.preference(app(), "rules_int", 5).getValue(null, p));
        assertFalse(DelegatesExt.INSTANCE.preference(app(), "rules_flag", true).getValue(null, p));
    }

    @Test
    public void disposingForOneObjectLeavesAnotherOfTheSameClassRunning() {
        // Both are plain Objects of the same class, so the assertions show that DisposableUtil
        // keys its disposables by instance, not by class.
        Object one = new Object(), other = new Object();
        Disposable first = Disposables.empty(), second = Disposables.empty();
        DisposableUtil.INSTANCE.addDisposable(one, first);
        DisposableUtil.INSTANCE.addDisposable(other, second);
        DisposableUtil.INSTANCE.dispose(one);
        assertTrue(first.isDisposed());
        assertFalse(second.isDisposed());
    }

    @Test
    public void grantedRequestReachesTheScreen() {
        LanguageSelectActivity activity = start(LanguageSelectActivity.class);
        // Starting the screen alone must not store a version code.
        assertEquals(-1, PrefExtensionsKt.getVersionCode());
        // Grants the permission in the shadow before delivering the result, so the system state
        // and the result agree.
        grant(STORAGE);
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(8, PrefExtensionsKt.getVersionCode());
    }

    @Test
    public void permanentDenialOffersTheSettingsDialogAndPlainDenialDoesNot() {
        LanguageSelectActivity activity = start(LanguageSelectActivity.class);
        // The rationale flag is still at Robolectric's default of false, so the denial counts as
        // permanent and the settings dialog must start.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowActivity.IntentForResult shown = settingsDialog(activity);
        // The dialog opens through AppSettingsDialogHolderActivity, which receives the
        // AppSettingsDialog as a Parcelable extra.
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), shown.intent.getComponent().getClassName());
        Parcel parcel = Parcel.obtain();
        ((AppSettingsDialog) shown.intent.getParcelableExtra("extra_app_settings")).writeToParcel(parcel, 0);
        // Rewinds before reading. The first int and the first string written are skipped, so the
        // third value read must be the warm_tips text.
        parcel.setDataPosition(0);
        parcel.readInt();
        parcel.readString();
        assertEquals(activity.getString(R.string.warm_tips), parcel.readString());
        // A denial must not store a version code.
        assertEquals(-1, PrefExtensionsKt.getVersionCode());

        // With the rationale flag true the denial is a plain one. The first settingsDialog call
        // already emptied the queue, so null here means no new dialog was started.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(settingsDialog(activity));
    }

    @Test
    public void backFromTheSettingsScreenToARecreatedActivityAsksAgain() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the click.
        ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
        c.get().findViewById(R.id.ll_resource).performClick();
        // Recreating before the result arrives checks that the request started by the click is
        // still known to the new instance.
        c.recreate();
        // onActivityResult is protected in Activity, so it is called by reflection. The cancelled
        // result carries AppSettingsDialog's request code, as on return from the settings screen.
        ReflectionHelpers.callInstanceMethod(Activity.class, c.get(), "onActivityResult",
                ClassParameter.from(int.class, AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE),
                ClassParameter.from(int.class, Activity.RESULT_CANCELED), ClassParameter.from(Intent.class, null));
        // The recreated activity must ask for the permission again under the TYPE_DOWNLOAD_RES
        // request code.
        assertEquals(SettingActivity.Companion.getTYPE_DOWNLOAD_RES(), shadowOf(c.get()).getLastRequestedPermission().requestCode);
    }
}
