/*
 * Base broadcast receiver for changes in Bluetooth adapter power. A subclass implements the two
 * callbacks, and any broadcast with another action is ignored.
 */
package com.calvonex.zwf.autonolibrary;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Dispatches BluetoothAdapter.ACTION_STATE_CHANGED: STATE_ON to stateOn, STATE_OFF to stateOff;
 * the turning states are ignored.
 */
public abstract class BleStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        // A missing extra reads as ERROR, which matches neither branch, so nothing is called.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON) {
            stateOn();
        } else if (state == BluetoothAdapter.STATE_OFF) {
            stateOff();
        }
    }

    public abstract void stateOn();

    public abstract void stateOff();
}
