/*
 * Helpers shared by the tests: the application and its granted permissions, waiting on the main
 * looper, putting content in place, starting activities, and running a Python update server on
 * port 8765 as a child process. installBundled lets LanguageSelectActivity copy the bundled
 * database and content itself with storage granted, and installPack adds the pack files on top of
 * that under BASE_PATH. The server process handle is the only shared state; startServer and
 * stopServer are synchronized over it.
 */
package com.calvonex.smart.guilin.m;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.calvonex.smart.guilin.m.ui.activity.LanguageSelectActivity;

import org.litepal.tablemanager.Connector;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the visitor's grants, the content installs, waiting, the update server. */
public final class TestSupport {
    /**
     * The one server process; null before startServer and after stopServer.
     */
    private static Process server;

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    /** Runs the main looper (and time) until the condition holds; background work gets real time. */
    public static void waitFor(BooleanSupplier condition) {
        // At most 500 rounds with a 10 ms sleep each, so about five seconds of real time plus
        // looper work before the test fails.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached");
    }

    /**
     * Advances the main looper's clock by ms, running every task that falls due on the way.
     */
    public static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** The bundled database and content, copied the app's way: the language screen with storage allowed. */
    public static void installBundled() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The language screen starts from language type 1 each time.
        resetLanguage();
        ActivityController<LanguageSelectActivity> c = Robolectric.buildActivity(LanguageSelectActivity.class).setup();
        // The screen is taken through the rest of its lifecycle so it does not stay alive into the
        // test.
        c.pause().stop().destroy();
        // Drops LitePal's cached open helper, so later queries open the database afresh instead of
        // through the helper made while the content was copied.
        Connector.clearLitePalOpenHelperInstance();
    }

    public static void resetLanguage() {
        ConstantsKt.setCURRENT_LANGUAGE_TYPE(1);
    }

    /** The exhibit pack's files, as they stand after the download unzips them into BASE_PATH. */
    public static void installPack() throws IOException {
        // Both paths are resolved against the working directory of the test run.
        Path pack = Paths.get("stubs/update-server/pack");
        Path base = Paths.get(ConstantsKt.getBASE_PATH());
        try (Stream<Path> files = Files.walk(pack)) {
            // A plain loop over the stream's iterator, not forEach, lets an IOException from
            // copying leave the method, since a lambda cannot throw it.
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Each file keeps its path relative to the pack: pack/a/b.png goes to
                // BASE_PATH/a/b.png, with missing directories created on the next line.
                Path to = base.resolve(pack.relativize(f).toString());
                Files.createDirectories(to.getParent());
                // REPLACE_EXISTING lets tests install the pack again over files left by an earlier
                // install.
                Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    public static <T extends Activity> T start(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    /** The update-server stand-in on the port of SERVER_URL; started once, stopped at JVM exit. */
    public static synchronized void startServer() throws Exception {
        // A live process is reused, so repeated calls start only one server.
        if (server != null && server.isAlive()) return;
        // stderr is discarded; stdout stays open because its first line tells that the server is
        // ready.
        server = new ProcessBuilder("python3", "stubs/update-server/update_server.py", "--port", "8765")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the server prints its first line; null means it closed its output before
        // printing one.
        String line = out.readLine();
        if (line == null || !line.startsWith("update server on")) fail("update server did not start: " + line);
        // Kills the process at JVM exit if no test calls stopServer.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
    }

    public static synchronized void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            // Waits until the process has ended, so a later startServer does not run beside it.
            server.waitFor();
            server = null;
        }
    }

    public static boolean serverUp() {
        try (Socket ignored = new Socket("127.0.0.1", 8765)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

}
