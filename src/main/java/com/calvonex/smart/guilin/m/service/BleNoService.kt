/*
 * Turns received Bluetooth beacons into an automatic number. While the auto-number setting is on,
 * strong enough beacons go to NoUtil. A timed poll reads NoUtil's best number, and each new number
 * is checked against the database before an AutoNumEvent is posted. pBestAutoNo is the state
 * shared by the poll's filter and that check, and it changes only after a number passes
 * validation.
 */
package com.calvonex.smart.guilin.m.service

import android.content.Intent
import android.util.Log
import com.calvonex.smart.guilin.m.bean.event.AutoNumEvent
import com.calvonex.smart.guilin.m.data.DBManager
import com.calvonex.smart.guilin.m.extension.pBestAutoNo
import com.calvonex.smart.guilin.m.extension.settingAutoNum
import com.calvonex.smart.guilin.m.util.DisposableUtil
import com.calvonex.zwf.autonolibrary.BleNumService
import com.calvonex.zwf.autonolibrary.beacon.Beacon
import com.calvonex.zwf.autonolibrary.beacon.BeaconHelper
import com.calvonex.zwf.autonolibrary.util.NoUtil
import io.reactivex.Flowable
import org.greenrobot.eventbus.EventBus
import org.litepal.crud.callback.FindCallback
import java.util.concurrent.TimeUnit

class BleNoService : BleNumService() {

    val TIME_INTERVAL: Long = 3
    /**
     * With -94, a beacon at -94 is dropped and one at -93 is kept.
     */
    val RSSI_THRESHOLD = -94 //信号强度不高于此值的信标被忽略

    val noUtil: NoUtil by lazy { NoUtil.getInstance() }

    override fun startWifiNoService() {

    }

    override fun stopWifiNoService() {

    }

    override fun onBeaconReceive(beacon: Beacon) {
        // When settingAutoNum is off, beacons never reach noUtil, so the poll keeps seeing
        // whatever list noUtil already holds.
        if (beacon.rssi > RSSI_THRESHOLD && settingAutoNum) {
            noUtil.addBeacon(beacon)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // Polls once after one second, then every TIME_INTERVAL seconds. The filter drops a number
        // equal to the last one announced, so each change is posted once. A new start command
        // replaces the poll of the one before.
        DisposableUtil.dispose(this)
        DisposableUtil.addDisposable(this, Flowable.interval(1, TIME_INTERVAL, TimeUnit.SECONDS)
                .map { getBestAutoNo() }
                .filter { pBestAutoNo != it }
                .doOnError{ Log.e("BleNoService","Error"+it.message)}
                .doOnNext { notifyAutoNo(it) }
                .subscribe())

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Takes the first entry of noUtil.bestBleNums as the best number. An empty list gives 0, which
     * then goes through the same filter and database check as any other number.
     */
    fun getBestAutoNo(): Int {
        var bestAutoNo = 0
        val bestBeaconNumList = noUtil.bestBleNums
        if (bestBeaconNumList.size > 0) {
            bestAutoNo = bestBeaconNumList[0]
        }
        Log.e("BleNoService", "Best:$bestAutoNo")
        return bestAutoNo
    }

    private fun notifyAutoNo(autoNo: Int) {
        DBManager.validAutoNum(autoNo, object : FindCallback {
            override fun <T> onFinish(t: T) {
                if (t != null) {
                    Log.e("RealBleNo", "autoNo:$autoNo")
                    EventBus.getDefault().post(AutoNumEvent(autoNo))
                    // pBestAutoNo is set only when validation finds a record. If pBestAutoNo is 5
                    // and the best number 7 has no record, 7 keeps passing the filter and is
                    // checked again on every poll.
                    pBestAutoNo = autoNo
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the poll so no further numbers are posted, then switches the Bluetooth adapter
        // off.
        DisposableUtil.dispose(this)
        BeaconHelper.getBluetoothAdapter(this).disable()
    }
}
