/*
 * Collects BLE beacons and Wi-Fi scan results in one shared instance and ranks identifiers by
 * their average signal strength. Beacons are grouped by major value, and scan results by a number
 * that scanResultToNum decrypts from the SSID with a key derived from the BSSID. Each getBest call
 * consumes its buffer: it sums and counts per identifier, sorts the strongest average first, then
 * clears everything. A result therefore covers only samples added since the previous call.
 */
package com.calvonex.zwf.autonolibrary.util;

import android.net.wifi.ScanResult;

import com.calvonex.zwf.autonolibrary.beacon.Beacon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoUtil {
    /**
     * Volatile so the double-checked lock in getInstance never publishes a partly constructed
     * instance.
     */
    private static volatile NoUtil instance = null;
    private List<Beacon> beaconList = new ArrayList<Beacon>();
    /**
     * Samples per major and their summed rssi; both are filled and emptied only inside
     * getBestBleNums.
     */
    private HashMap<Integer, Integer> bCountMap = new HashMap<Integer, Integer>();
    private HashMap<Integer, Double> rssiMap = new HashMap<Integer, Double>();
    private List<ScanResult> scanResultList = new ArrayList<ScanResult>();
    private HashMap<Integer, Integer> sCountMap = new HashMap<Integer, Integer>();
    private HashMap<Integer, Double> levelMap = new HashMap<Integer, Double>();

    public static NoUtil getInstance() {
        if (instance == null) {
            synchronized (NoUtil.class) {
                if (instance == null) {
                    instance = new NoUtil();
                }
            }
        }
        return instance;
    }
    public synchronized void addBeacon(Beacon beacon) {
        beaconList.add(beacon);
    }
    /**
     * Returns majors ordered by strongest average rssi first, or an empty list when no beacon was
     * added since the last call.
     */
    public synchronized List<Integer> getBestBleNums() {
        for (Beacon b : beaconList) {
            int autoNum = b.getMajor();
            int count = bCountMap.containsKey(autoNum) ? bCountMap.get(autoNum) : 0;
            count++;
            bCountMap.put(autoNum, count);
            double rssi = rssiMap.containsKey(autoNum) ? rssiMap.get(autoNum) : 0;
            rssi += b.getRssi();
            rssiMap.put(autoNum, rssi);
        }
        List<Map.Entry<Integer, Double>> entries = new ArrayList<Map.Entry<Integer, Double>>(rssiMap.entrySet());
        // Comparing o2's average against o1's gives descending order: major 1 with -60 and -70
        // averages -65, and major 2 with one -50 averages -50, so 2 comes first.
        Collections.sort(entries, new Comparator<Map.Entry<Integer, Double>>() {
            @Override
            public int compare(Map.Entry<Integer, Double> o1, Map.Entry<Integer, Double> o2) {
                int autoNum = o1.getKey();
                int count = bCountMap.get(autoNum);
                double rssi = o1.getValue();
                // count is at least 1 because every key in rssiMap was counted in the same loop.
                double averRssi = rssi / count;
                autoNum = o2.getKey();
                count = bCountMap.get(autoNum);
                rssi = o2.getValue();
                double averRssi2 = rssi / count;
                return Double.compare(averRssi2, averRssi);
            }
        });
        // Clearing must follow the sort, since the comparator reads bCountMap and would otherwise
        // unbox null.
        bCountMap.clear();
        rssiMap.clear();
        beaconList.clear();
        List<Integer> autoNums = new ArrayList<Integer>();
        for (Map.Entry<Integer, Double> map : entries) {
            autoNums.add(map.getKey());
        }
        return autoNums;
    }
    public synchronized void addScanResult(ScanResult sResult) {
        scanResultList.add(sResult);
    }
    /**
     * Same ranking as getBestBleNums, keyed by scanResultToNum and averaging ScanResult.level in
     * dBm.
     */
    public synchronized List<Integer> getBestWifiNums() {
        for (ScanResult sr : scanResultList) {
            int autoNum = scanResultToNum(sr);
            int count = sCountMap.containsKey(autoNum) ? sCountMap.get(autoNum) : 0;
            count++;
            sCountMap.put(autoNum, count);

            double level = levelMap.containsKey(autoNum) ? levelMap.get(autoNum) : 0;
            level += sr.level;
            levelMap.put(autoNum, level);
        }
        List<Map.Entry<Integer, Double>> entries = new ArrayList<Map.Entry<Integer, Double>>(levelMap.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<Integer, Double>>() {
            @Override
            public int compare(Map.Entry<Integer, Double> o1, Map.Entry<Integer, Double> o2) {
                int autoNum = o1.getKey();
                int count = sCountMap.get(autoNum);
                double level = o1.getValue();
                double averLevel = level / count;
                autoNum = o2.getKey();
                count = sCountMap.get(autoNum);
                level = o2.getValue();
                double averLevel2 = level / count;
                return Double.compare(averLevel2, averLevel);
            }
        });
        // Cleared after sorting for the same reason as the beacon maps.
        sCountMap.clear();
        levelMap.clear();
        scanResultList.clear();
        List<Integer> autoNums = new ArrayList<Integer>();
        for (Map.Entry<Integer, Double> map : entries) {
            autoNums.add(map.getKey());
        }
        return autoNums;
    }
    /**
     * Yields 0 for an SSID of two characters or fewer, or on any parse or decrypt failure, so such
     * results rank together under key 0.
     */
    public int scanResultToNum(ScanResult sResult) {
        int autoNum = 0;
        try {
            if (sResult.SSID.length() > 2) {
                // Drops the first two characters and appends "=" before decrypting with the
                // BSSID-derived key.
                String ssid = sResult.SSID.substring(2);
                ssid = ssid + "=";
                String key = DesUtil.genKeyByBSSID(sResult.BSSID);
                autoNum = Integer.parseInt(DesUtil.decrypt(ssid, key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return autoNum;
    }
}
