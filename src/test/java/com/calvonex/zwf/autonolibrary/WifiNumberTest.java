/*
 * Robolectric tests that a WifiStateReceiver subclass turns wifi broadcasts into callbacks, and
 * that NoUtil ranks the numbers decoded from scan results. setUp registers the receiver for the
 * state-change and scan-results actions. Its callbacks append to calls, and it feeds every scan
 * result into the NoUtil singleton. Each test sets scan results on the WifiManager shadow, sends a
 * broadcast and idles the main looper, so the receiver has run before the assertions.
 */
package com.calvonex.zwf.autonolibrary;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.calvonex.zwf.autonolibrary.util.NoUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static com.calvonex.smart.guilin.m.TestSupport.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiNumberTest {
    private final List<String> calls = new ArrayList<>();
    private WifiManager wifi;

    @Before
    public void setUp() {
        wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        app().registerReceiver(new WifiStateReceiver(wifi) {
            public void stateOff() {
                calls.add("off");
            }

            public void stateOn() {
                calls.add("on");
            }

            public void onScanResultAvailable(List<ScanResult> results) {
                for (ScanResult r : results) NoUtil.getInstance().addScanResult(r);
                calls.add("scan");
            }
        }, filter);
        // Reading the ranking also empties NoUtil, as the test's second call shows, so this call
        // clears anything the singleton kept from an earlier test.
        NoUtil.getInstance().getBestWifiNums();
    }

    /**
     * The SSID is "GL" plus the Base64 of the DES/ECB-encrypted decimal number, keyed by the first
     * eight hex digits of the lower-cased BSSID. For AC:12:34:56:78:9A the key is the ASCII of
     * ac123456. The number 12 pads to one 8-byte block, whose 12-character Base64 ends in a single
     * '=' that substring drops.
     */
    private static ScanResult ap(int number, String bssid, int level) throws Exception {
        Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
        byte[] key = bssid.replace(":", "").toLowerCase().substring(0, 8).getBytes(StandardCharsets.US_ASCII);
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        String text = Base64.getEncoder().encodeToString(des.doFinal(String.valueOf(number).getBytes()));
        ScanResult r = new ScanResult();
        r.SSID = "GL" + text.substring(0, text.length() - 1);
        r.BSSID = bssid;
        r.level = level;
        return r;
    }

    private void send(Intent intent) {
        app().sendBroadcast(intent);
        // sendBroadcast only queues delivery, and idling the main looper runs the receiver before
        // the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void scanResultsAreDecodedAndRankedByAverageLevel() throws Exception {
        // Averages: 12 has -40 and -80, giving -60. 7 has -55 twice, and its two BSSIDs differ
        // only in case, which the lower-cased key merges. 305 has -70. Highest average first gives
        // 7, 12, 305.
        shadowOf(wifi).setScanResults(Arrays.asList(ap(12, "AC:12:34:56:78:9A", -40), ap(12, "AC:12:34:56:78:9B", -80),
                ap(7, "0c:ff:e0:11:22:33", -55), ap(7, "0C:FF:E0:11:22:34", -55), ap(305, "AB:CD:EF:01:23:45", -70)));
        send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertEquals(Arrays.asList("scan"), calls);
        assertEquals(Arrays.asList(7, 12, 305), NoUtil.getInstance().getBestWifiNums());
        assertTrue(NoUtil.getInstance().getBestWifiNums().isEmpty());
        List<ScanResult> many = new ArrayList<>();
        // Numbers 1 to 32 take -60, -61 and -62 in turn. 1 leads the -60 group and 30 (i = 29) is
        // the last of the -62 group. Reading index 31 requires all 32 numbers to be returned.
        for (int i = 0; i < 32; i++) many.add(ap(i + 1, "AC:12:34:56:78:9A", -60 - i % 3));
        shadowOf(wifi).setScanResults(many);
        send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        List<Integer> best = NoUtil.getInstance().getBestWifiNums();
        assertEquals(Arrays.asList(1, 30), Arrays.asList(best.get(0), best.get(31)));
    }

    @Test
    public void wifiStateIsDispatched() {
        Intent state = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);
        send(new Intent(state).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        // ENABLING produces no callback, which is why only on and off are recorded.
        send(new Intent(state).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLING));
        send(new Intent(state).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertEquals(Arrays.asList("on", "off"), calls);
    }
}
