/*
 * Runs beacon scanning while Bluetooth is on, and hands over to a Wi-Fi service from the subclass
 * while it is off. Each start command registers a Bluetooth state receiver if none exists, then
 * either starts the BeaconHelper scan at once or asks the adapter to enable. When the state goes
 * to off, startWifiNoService runs and a flag is set. The next state-on or onDestroy uses that flag
 * to call stopWifiNoService, and a state-on then restarts scanning.
 */
package com.calvonex.zwf.autonolibrary;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.calvonex.zwf.autonolibrary.beacon.BeaconHelper;
import com.calvonex.zwf.autonolibrary.beacon.IBeaconReceiver;

public abstract class BleNumService extends Service implements IBeaconReceiver {

    private String TAG = "ble_num_service";
    private Context mContext;
    /**
     * True from a state-off callback until the next state-on or onDestroy, so stopWifiNoService is
     * only called after startWifiNoService has run.
     */
    private boolean isWifiNumServiceRunning;
    /**
     * Null means not registered, which onDestroy checks before unregistering.
     */
    private BleStateReceiver bleStateReceiver;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.mContext = this;
        Log.e(TAG,"start BleNumService");
        // With BLE unsupported no receiver is registered, so neither Wi-Fi service method is ever
        // called and onDestroy skips both cleanup steps.
        if(BeaconHelper.isBleSupported()) {

            // Registered once, before enabling the adapter so the state-on broadcast from that
            // request is caught and starts the scan.
            if (bleStateReceiver == null) registerBleStateReceiver();

            if (BeaconHelper.isBluetoothEnable(mContext)) {
                BeaconHelper.startScan(mContext);
            } else {
                // The result of enable() is ignored; scanning only begins when the resulting
                // state-on broadcast reaches the receiver.
                BeaconHelper.getBluetoothAdapter(mContext).enable();
            }
        }else{
            Log.e(TAG,"ble is not supported");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG,"stop BleNumService");
        if(bleStateReceiver != null){
            unregisterReceiver(bleStateReceiver);
        }
        if(isWifiNumServiceRunning){
            stopWifiNoService();
            isWifiNumServiceRunning = false;
        }
    }

    public abstract void stopWifiNoService();

    public abstract void startWifiNoService();

    private void registerBleStateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        bleStateReceiver = new BleStateReceiver() {
            @Override
            public void stateOn() {
                Log.e(TAG,"ble state on");
                if(isWifiNumServiceRunning){
                    stopWifiNoService();
                    isWifiNumServiceRunning = false;
                }
                BeaconHelper.startScan(mContext);
            }

            @Override
            public void stateOff() {
                Log.e(TAG,"ble state off");
                // The flag is not checked here, so each off broadcast calls startWifiNoService
                // again.
                startWifiNoService();
                isWifiNumServiceRunning = true;

            }
        };
        registerReceiver(bleStateReceiver, filter);
    }

}
