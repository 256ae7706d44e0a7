/*
 * Callback contract through which each received Beacon is handed to an implementer.
 */
package com.calvonex.zwf.autonolibrary.beacon;

public interface IBeaconReceiver {
    void onBeaconReceive(Beacon beacon);
}
