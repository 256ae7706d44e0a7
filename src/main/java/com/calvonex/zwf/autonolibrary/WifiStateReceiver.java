/*
 * Turns Wi-Fi broadcasts into three abstract callbacks for subclasses: scan results, and radio
 * enabled or disabled. Scan results are read from the WifiManager given at construction. Only
 * broadcasts whose actions are in the filter it is registered with reach it.
 */
package com.calvonex.zwf.autonolibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

public abstract class WifiStateReceiver extends BroadcastReceiver {

    private WifiManager mWifiManager;

    /**
     * 广播接收器
     * @param wifiManager Wi-Fi管理类的实例
     */
    public WifiStateReceiver(WifiManager wifiManager){
        mWifiManager=wifiManager;
    }

    /*
     * 根据广播类型分发Wi-Fi开关状态或扫描结果
     */
    public void onReceive(Context context, Intent intent) {
        // Switching on a String throws NullPointerException if the intent has no action.
        switch (intent.getAction()){
            case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                // The results come from the manager when the broadcast arrives, not from the
                // intent.
                onScanResultAvailable(mWifiManager.getScanResults());
                break;
            case WifiManager.WIFI_STATE_CHANGED_ACTION:
                // A missing extra defaults to disabled, so it leads to stateOff.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                // Enabling, disabling and unknown states match neither branch and are ignored.
                if(wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    stateOff();
                } else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    stateOn();
                }
                break;
            default:
                break;
        }
    }

    public abstract void stateOff();

    public abstract void stateOn();

    public abstract void onScanResultAvailable(List<ScanResult> scanResults);

}
