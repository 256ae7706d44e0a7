package com.calvonex.zwf.autonolibrary.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

/**
 * Bluetooth LE scanning for iBeacons; each one found goes to the scanning context when it is an
 * IBeaconReceiver.
 */
public class BeaconHelper {
    private static final String TAG = "BeaconHelper";
    /** Apple's Bluetooth company identifier, under which iBeacons advertise. */
    public static final int APPLE_COMPANY_ID = 0x004C;

    private static ScanCallback sScanCallback;

    /**
     * True when the device has a Bluetooth adapter and, if it is on, an LE scanner (while it is off
     * the scanner cannot be had yet, so the adapter alone counts).
     */
    public static boolean isBleSupported() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && (!adapter.isEnabled() || adapter.getBluetoothLeScanner() != null);
    }

    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public static boolean isBluetoothEnable(Context context) {
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Starts an LE scan, replacing the one an earlier call started.
     */
    public static synchronized void startScan(final Context context) {
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            Log.e(TAG, "no LE scanner, Bluetooth is off");
            return;
        }
        if (sScanCallback != null) {
            scanner.stopScan(sScanCallback);
        }
        sScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                ScanRecord record = result.getScanRecord();
                if (record == null || !(context instanceof IBeaconReceiver)) {
                    return;
                }
                String mac = result.getDevice() == null ? null : result.getDevice().getAddress();
                Beacon beacon = Beacon.parse(record.getManufacturerSpecificData(APPLE_COMPANY_ID), result.getRssi(), mac);
                if (beacon != null) {
                    ((IBeaconReceiver) context).onBeaconReceive(beacon);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.e(TAG, "scan failed: " + errorCode);
            }
        };
        scanner.startScan(sScanCallback);
    }
}
