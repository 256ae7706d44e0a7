/*
 * Checks the first-run path: the launcher intent opening the splash screen, the splash timing out
 * into language selection, and language selection copying bundled content to storage and recording
 * version code 8 before opening home. The copy depends on the storage permission and on the stored
 * version code, which the last test edits to force a second copy. setUp calls resetLanguage before
 * each test because the English button changes a language value that other tests assert on.
 */
package com.calvonex.smart.guilin.m.ui;

import android.Manifest;
import android.content.Intent;

import com.calvonex.smart.guilin.m.ConstantsKt;
import com.calvonex.smart.guilin.m.R;
import com.calvonex.smart.guilin.m.extension.PrefExtensionsKt;
import com.calvonex.smart.guilin.m.ui.activity.HomeActivity;
import com.calvonex.smart.guilin.m.ui.activity.LanguageSelectActivity;
import com.calvonex.smart.guilin.m.ui.activity.SplashActivity;
import com.calvonex.smart.guilin.m.util.DatabaseFileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static com.calvonex.smart.guilin.m.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchLanguageTest {
    @Before
    public void setUp() {
        resetLanguage();
    }

    @Test
    public void launcherShowsSplashThenLanguageSelection() {
        // The package's launch intent must resolve to the splash screen, so the manifest's
        // launcher entry is checked, not just the class.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The splash must still be waiting at 1.4 s and must have moved on by 1.6 s, which pins
        // its delay between those two bounds.
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(app()).getNextStartedActivity());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(LanguageSelectActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void languageCopiesContentAndEnglishOpensHome() {
        // The permission is granted before start, and the checks below run straight after start
        // returns, so the copy must already be complete by then.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LanguageSelectActivity activity = start(LanguageSelectActivity.class);
        File db = new File(DatabaseFileUtil.INSTANCE.getDbFilePath(activity), "resource.db");
        // A non-empty database plus one file from each of the English exhibition, Chinese museum
        // and public map trees shows every tree was copied, and version 8 marks the copy as
        // current.
        assertTrue(db.length() > 0);
        assertTrue(new File(ConstantsKt.getBASE_ENGLISH_EXHIBITION_PATH() + "2/2.html").exists());
        assertTrue(new File(ConstantsKt.getBASE_CHINESE_MUSEUM_PATH() + "museum_notice.html").exists());
        assertTrue(new File(ConstantsKt.getBASE_PUBLIC_PATH() + "map/3/img.png").exists());
        assertEquals(8, PrefExtensionsKt.getVersionCode());

        activity.findViewById(R.id.btn_english).performClick();
        // English is language type 2. It also switches the resource locale to US before home opens
        // and this screen finishes.
        assertEquals(2, ConstantsKt.getCURRENT_LANGUAGE_TYPE());
        assertEquals(Locale.US, activity.getResources().getConfiguration().locale);
        assertEquals(HomeActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLanguageTappedBeforeStorageIsAllowedKeepsTheScreen() {
        // Without the storage permission, tapping English leaves the type at 1 and keeps this
        // screen open.
        LanguageSelectActivity activity = start(LanguageSelectActivity.class);
        activity.findViewById(R.id.btn_english).performClick();
        assertEquals(1, ConstantsKt.getCURRENT_LANGUAGE_TYPE());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void storedVersionEightKeepsTheCopyAndAnyOtherVersionCopiesAgain() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(LanguageSelectActivity.class);
        File html = new File(ConstantsKt.getBASE_CHINESE_EXHIBITION_PATH() + "1/1.html");
        // The overwritten page acts as a marker. A second start with version 8 stored leaves it
        // untouched, so nothing was recopied. After the version is set to 7, the next start
        // restores the file and stores 8 again.
        Files.write(html.toPath(), "changed".getBytes());

        start(LanguageSelectActivity.class);
        assertEquals("changed", new String(Files.readAllBytes(html.toPath())));

        PrefExtensionsKt.setVersionCode(7);
        start(LanguageSelectActivity.class);
        assertNotEquals("changed", new String(Files.readAllBytes(html.toPath())));
        assertEquals(8, PrefExtensionsKt.getVersionCode());
    }
}
