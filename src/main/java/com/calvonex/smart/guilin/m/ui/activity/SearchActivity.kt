/*
 * Lets the user search either by opening a text search screen or by scanning a QR code with the
 * camera, switching a two-page view and the highlight of the two tabs. Choosing scan mode sets
 * isQrCodeMode and asks for camera permission, and the camera starts once permissionGranted runs.
 * While the flag is set, onStart and onStop restart and release the camera. A scanned string is
 * looked up as an exhibit id; a match opens the exhibit page, otherwise a toast shows and
 * recognition restarts.
 */
package com.calvonex.smart.guilin.m.ui.activity

import android.Manifest
import android.support.v4.content.ContextCompat

import cn.bingoogolapple.qrcode.core.QRCodeView

import com.calvonex.smart.guilin.m.R
import com.calvonex.smart.guilin.m.base.BasePermissionActivity
import com.calvonex.smart.guilin.m.data.DBManager

import kotlinx.android.synthetic.main.activity_search.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.litepal.crud.callback.FindCallback

class SearchActivity : BasePermissionActivity(), QRCodeView.Delegate {

    companion object {
        /**
         * Request code sent with the camera permission request; permissionGranted starts the
         * camera whatever code it receives.
         */
        const val PERMISSION_ACCESS_CAMERA = 666
    }

    override fun getLayout(): Int = R.layout.activity_search

    override fun initView() {
        iv_back.setOnClickListener { finish() }

        iv_search_input.setOnClickListener { checkInputMode() }
        tv_search_input.setOnClickListener { checkInputMode() }
        iv_search_qr_code.setOnClickListener { checkQrCodeMode() }
        tv_search_qr_code.setOnClickListener { checkQrCodeMode() }

        view_qr_code.setDelegate(this)

        ll_search_input.setOnClickListener { startActivity<SearchListActivity>() }
    }

    override fun initData() {
        checkInputMode()
    }

    /**
     * Darkens the input tab, lights the scan tab, shows page 0 and stops the camera and
     * recognition; initData calls it so the screen always opens in input mode.
     */
    private fun checkInputMode() {
        iv_search_input.setImageResource(R.drawable.ic_search_input_dark)
        tv_search_input.setTextColor(ContextCompat.getColor(this, R.color.color_gray))
        iv_search_qr_code.setImageResource(R.drawable.ic_search_qr_code_light)
        tv_search_qr_code.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
        view_switcher.displayedChild = 0

        isQrCodeMode = false
        stopScan()
    }

    /**
     * Mirror of checkInputMode that shows page 1; the flag is set before the permission request so
     * onStart restarts the camera whenever the screen returns while scanning.
     */
    private fun checkQrCodeMode() {
        iv_search_input.setImageResource(R.drawable.ic_search_input_light)
        tv_search_input.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
        iv_search_qr_code.setImageResource(R.drawable.ic_search_qr_code_dark)
        tv_search_qr_code.setTextColor(ContextCompat.getColor(this, R.color.color_gray))
        view_switcher.displayedChild = 1

        isQrCodeMode = true
        requestPermission(PERMISSION_ACCESS_CAMERA, arrayOf(Manifest.permission.CAMERA), getString(R.string.permission_common))
    }

    /**
     * Read by onStart and onStop so the camera is only touched while the scan page is chosen.
     */
    var isQrCodeMode: Boolean = false

    /**
     * Runs once the camera permission is granted: opens the preview, draws the scan frame and
     * starts recognizing codes.
     */
    override fun permissionGranted(requestCode: Int, grantedSize: Int) {
        view_qr_code.startCamera()
        view_qr_code.showScanRect()
        view_qr_code.startSpot()
    }

    override fun onStart() {
        super.onStart()
        if (isQrCodeMode) {
            view_qr_code.startCamera()
            view_qr_code.showScanRect()
            view_qr_code.startSpot()
        }
    }

    /**
     * Releases the camera when the screen leaves the foreground; onStart reopens it if scan mode
     * is still on.
     */
    override fun onStop() {
        if (isQrCodeMode) {
            view_qr_code.stopCamera()
        }
        super.onStop()
    }

    override fun onDestroy() {
        view_qr_code.onDestroy()
        super.onDestroy()
    }

    private fun stopScan() {
        view_qr_code.stopCamera()
        view_qr_code.stopSpot()
    }

    /**
     * The decoded text is taken as an exhibit id.
     */
    override fun onScanQRCodeSuccess(result: String?) {
        processQrCode(result)
    }

    override fun onScanQRCodeOpenCameraError() {
        toast(getString(R.string.toast_open_camera_error))
    }

    /**
     * A null result is ignored. The lookup answers through FindCallback; a code reading "12" opens
     * ExhibitActivity for id 12 when DBManager finds that row, else an error toast shows and
     * startSpot resumes recognition for the next code.
     */
    private fun processQrCode(exhibitId: String?) {
        exhibitId?.let {
            DBManager.getExhibitById(it, object : FindCallback {
                override fun <T : Any?> onFinish(t: T?) {
                    if (t != null) {
                        ExhibitActivity.open(this@SearchActivity, it)
                    } else {
                        toast(getString(R.string.tips_error_qr_code))
                        view_qr_code.startSpot()
                    }
                }
            })
        }
    }

}
