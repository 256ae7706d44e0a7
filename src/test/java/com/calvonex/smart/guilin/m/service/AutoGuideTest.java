/*
 * Tests of BLE auto-numbering: BleNoService scans for beacons and hands readings to the NoUtil
 * singleton, whose best numbers are announced as AutoNumEvents on EventBus. RxJava's computation
 * scheduler is swapped for a TestScheduler, so the service's periodic poll runs only when a test
 * advances that clock. This test object subscribes on EventBus and collects announced numbers into
 * a synchronized list, which tests then wait on with waitFor. beacon() builds a scan record and
 * hands it to every scan callback the shadow scanner holds, as a real scan would.
 */
package com.calvonex.smart.guilin.m.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;

import com.calvonex.smart.guilin.m.bean.event.AutoNumEvent;
import com.calvonex.smart.guilin.m.extension.PrefExtensionsKt;
import com.calvonex.smart.guilin.m.ui.activity.HomeActivity;
import com.calvonex.zwf.autonolibrary.beacon.Beacon;
import com.calvonex.zwf.autonolibrary.util.NoUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static com.calvonex.smart.guilin.m.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoGuideTest {
    /**
     * Synchronized because events can be posted off the test thread.
     */
    private final List<Integer> events = Collections.synchronizedList(new ArrayList<>());
    private final TestScheduler clock = new TestScheduler();
    private BluetoothAdapter adapter;

    @Subscribe
    public void onAutoNum(AutoNumEvent e) {
        events.add(e.getNum());
    }

    @Before
    public void setUp() {
        // Every computation-scheduler lookup now returns this clock; it is set before any service
        // is created so the service's timers use it, and reset in tearDown.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        installBundled();
        PrefExtensionsKt.setSettingAutoNum(true);
        // Starting from best auto number 0 and draining NoUtil (a call empties it, as a later test
        // shows) keeps readings from an earlier test out of this one.
        PrefExtensionsKt.setPBestAutoNo(0);
        NoUtil.getInstance().getBestBleNums();
        adapter = ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // With the adapter enabled, the service scans as soon as it starts.
        shadowOf(adapter).setEnabled(true);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        RxJavaPlugins.reset();
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    private ServiceController<BleNoService> startService() {
        // Creates the service and delivers one start command with flags 0 and start id 1.
        return Robolectric.buildService(BleNoService.class).create().startCommand(0, 1);
    }

    private void beacon(int major, int rssi, int type) {
        // A 27-byte record whose first byte, 26, counts the rest; the type argument is the fifth
        // byte, then a fixed 16-byte UUID, the major as a big-endian short, minor 7 and a final
        // byte -59.
        ByteBuffer b = ByteBuffer.allocate(27).put((byte) 26).put((byte) 0xFF).put((byte) 0x4C).put((byte) 0)
                .put((byte) type).put((byte) 0x15).putLong(0xFDA50693A4E24FB1L).putLong(0xAFCFC6EB07647825L)
                .putShort((short) major).putShort((short) 7).put((byte) -59);
        ScanResult r = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(b.array()), rssi, 0);
        for (ScanCallback c : scanner().getScanCallbacks()) c.onScanResult(1, r);
    }

    @Test
    public void homeStartsTheServiceAndAKnownBeaconIsAnnounced() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        List<String> started = new ArrayList<>();
        // Drains every service start recorded since the home screen was set up.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) started.add(i.getComponent().getClassName());
        home.pause().stop().destroy();
        assertTrue(started.contains(BleNoService.class.getName()));
        startService();
        beacon(3, -60, 2);
        // One second of scheduler time lets the poll run once and announce 3.
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        waitFor(() -> !events.isEmpty());
        assertEquals(Arrays.asList(3), events);
    }

    @Test
    public void bestAverageSignalRanksFirstAndEachCallStartsAfresh() {
        NoUtil no = NoUtil.getInstance();
        // Averages: 5 is -68, 4 is (-90 + -50) / 2 = -70 and 6 is -75, so 5 ranks ahead of 4 even
        // though 4 has the strongest single reading.
        for (int[] r : new int[][]{{4, -90}, {5, -68}, {5, -68}, {5, -68}, {4, -50}, {6, -75}}) {
            no.addBeacon(new Beacon("u", r[0], 1, -59, r[1], null));
        }
        assertEquals(Arrays.asList(5, 4, 6), no.getBestBleNums());
        // A second call returns nothing, so each call works only on readings added since the last
        // one.
        assertTrue(no.getBestBleNums().isEmpty());
        // Numbers 1 to 32 at -60, -61 or -62 by i % 3; all 32 come back, led by 1 (i = 0, -60) and
        // ended by 30 (i = 29, -62), so equal averages keep their order of arrival.
        for (int i = 0; i < 32; i++) no.addBeacon(new Beacon("u", i + 1, 1, -59, -60 - i % 3, null));
        List<Integer> many = no.getBestBleNums();
        assertEquals(Arrays.asList(1, 30), Arrays.asList(many.get(0), many.get(31)));
    }

    @Test
    public void unknownRepeatedAndAfterStopNumbersAreNotAnnounced() throws Exception {
        ServiceController<BleNoService> service = startService();
        // Number 99 is not a known number, so it is never announced.
        beacon(99, -50, 2);
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        beacon(3, -60, 2);
        clock.advanceTimeBy(3, TimeUnit.SECONDS);
        waitFor(() -> !events.isEmpty());
        // Seeing 3 again after it was announced produces no second event.
        beacon(3, -60, 2);
        clock.advanceTimeBy(3, TimeUnit.SECONDS);
        beacon(4, -60, 2);
        clock.advanceTimeBy(3, TimeUnit.SECONDS);
        waitFor(() -> events.size() > 1);
        // After the service is destroyed, a reading added straight to NoUtil and a clock advance
        // must produce no event.
        service.destroy();
        NoUtil.getInstance().addBeacon(new Beacon("u", 5, 1, -59, -50, null));
        clock.advanceTimeBy(3, TimeUnit.SECONDS);
        // The real-time sleep and looper idle give any stray post a chance to arrive before the
        // list is checked.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(3, 4), events);
    }

    @Test
    public void aSecondStartCommandReplacesThePollInsteadOfAddingOne() throws Exception {
        ServiceController<BleNoService> service = startService();
        clock.advanceTimeBy(500, TimeUnit.MILLISECONDS);
        // The second start at 500 ms restarts the poll: the reading is not announced at 1000 ms,
        // which the first poll would have done, but only one second after the restart.
        service.startCommand(0, 2);
        beacon(3, -60, 2);
        clock.advanceTimeBy(500, TimeUnit.MILLISECONDS);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertTrue(events.isEmpty());
        clock.advanceTimeBy(500, TimeUnit.MILLISECONDS);
        waitFor(() -> !events.isEmpty());
        assertEquals(Arrays.asList(3), events);
    }

    @Test
    public void weakNonIBeaconOrSwitchedOffReadingsAreIgnored() {
        startService();
        // -94 is dropped while -93 is kept, so the cut-off falls between them.
        beacon(3, -94, 2);
        // A record with type 0x10 in place of 2 is ignored even at a strong -40.
        beacon(5, -40, 0x10);
        assertTrue(NoUtil.getInstance().getBestBleNums().isEmpty());
        beacon(3, -93, 2);
        assertEquals(Arrays.asList(3), NoUtil.getInstance().getBestBleNums());
        // With the auto-number setting off, even a strong reading is ignored.
        PrefExtensionsKt.setSettingAutoNum(false);
        beacon(3, -40, 2);
        assertTrue(NoUtil.getInstance().getBestBleNums().isEmpty());
    }

    @Test
    public void bluetoothOffIsTurnedOnAndScanningStartsWhenItIsOn() {
        shadowOf(adapter).setEnabled(false);
        // Starting with Bluetooth off, the service turns it on but registers no scan callback
        // until the state-change broadcast reports STATE_ON, after which exactly one is
        // registered.
        startService();
        assertTrue(adapter.isEnabled());
        assertTrue(scanner().getScanCallbacks().isEmpty());
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        ShadowLooper.idleMainLooper();
        assertEquals(1, scanner().getScanCallbacks().size());
    }
}
