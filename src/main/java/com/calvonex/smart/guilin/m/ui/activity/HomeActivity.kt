/*
 * Runs the home screen: it lists exhibitions in a pager, opens the other screens, and manages app
 * updates, the downloadable resource package and runtime permissions. On creation it asks for
 * location permissions, starts BleNoService, loads exhibitions from DBManager asynchronously into
 * the pager, and starts an update check whose results arrive through the AppUpdateUI callbacks.
 * Every download goes through the same path: requestPermission, then permissionGranted, then
 * DownloadHelper, then the DownloadUI callbacks. The field mType records whether the download is
 * the APK or the resource zip, so the completion and error callbacks know which branch to take.
 * The last permission request is stored so it can be repeated after the user returns from the
 * system settings screen.
 */
package com.calvonex.smart.guilin.m.ui.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager

import com.bumptech.glide.Glide
import com.calvonex.frame.hdplayer.BasePlayerActivity
import com.calvonex.smart.guilin.m.BASE_PATH
import com.calvonex.smart.guilin.m.R
import com.calvonex.smart.guilin.m.REAL_DB_PATH
import com.calvonex.smart.guilin.m.ZIP_DB_PATH
import com.calvonex.smart.guilin.m.url
import com.calvonex.smart.guilin.m.bean.table.T_EXHIBITION
import com.calvonex.smart.guilin.m.data.DBManager
import com.calvonex.smart.guilin.m.service.BleNoService
import com.calvonex.smart.guilin.m.ui.view.WaveDrawable
import com.calvonex.smart.guilin.m.util.DisposableUtil
import com.calvonex.smart.guilin.m.util.FileUtil
import com.calvonex.smart.guilin.m.util.ZipUtil
import com.calvonex.smart.guilin.m.util.translucentbar.TranslucentBarManager
import com.othershe.nicedialog.BaseNiceDialog
import com.othershe.nicedialog.NiceDialog
import com.othershe.nicedialog.ViewConvertListener
import com.othershe.nicedialog.ViewHolder

import hyz.helper.update.AppUpdateHelper
import hyz.helper.update.AppUpdateUI
import hyz.helper.update.DownloadHelper
import hyz.helper.update.DownloadUI
import hyz.helper.update.UpdateUtil
import hyz.helper.update.http.VersionInfo

import java.io.File

import kotlinx.android.synthetic.main.activity_home.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread
import org.litepal.crud.callback.FindMultiCallback
import org.litepal.tablemanager.Connector

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

import zlc.season.rxdownload2.entity.DownloadStatus

class HomeActivity : BasePlayerActivity(), AppUpdateUI, DownloadUI, EasyPermissions.PermissionCallbacks {


    companion object {
        /**
         * These codes serve both as permission request codes and as mType values.
         */
        val TYPE_DOWNLOAD = 0x29A
        val TYPE_DOWNLOAD_RES = 0x29B
        val TYPE_BLUETOOTH = 0x29C

        val PERMISSIONS_DOWNLOAD = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val PERMISSIONS_BLUETOOTH = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * Set by permissionGranted and read by onDownloadError and onDownloadComplete to pick the APK
     * or the resource branch.
     */
    var mType = TYPE_DOWNLOAD
    /**
     * Filled in by onFindNewVersion; while it is null, a TYPE_DOWNLOAD grant starts nothing.
     */
    var versionInfo: VersionInfo? = null
    /**
     * The dialog and its views are created in onDownloadStart; onUpdateDownloadProgress uses
     * whether the dialog is still added to decide whether to cancel.
     */
    var downloadDialog: BaseNiceDialog? = null
    var ivProgress: ImageView? = null
    var tvProgress: TextView? = null
    var waveDrawable: WaveDrawable? = null
    /**
     * Timestamp of the last back press that showed the exit toast.
     */
    var mExitTime = 0L
    /**
     * Holds the last request passed to requestPermission so that onActivityResult can repeat it.
     */
    var pRequestCode: Int = 0
    var pArray: Array<String>? = null
    var tips: String? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        TranslucentBarManager(this).transparent(this)

        ib_setting.setOnClickListener { startActivity<SettingActivity>() }
        // checkRes gates screens that need the downloaded resource package and offers the download
        // when it is missing.
        ib_search.setOnClickListener { if (checkRes()) startActivity<SearchActivity>() }
        ib_map_guide.setOnClickListener { if (checkRes()) startActivity<MapInfoActivity>() }
        ib_museum_info.setOnClickListener { startActivity<MuseumInfoActivity>() }

        // permissionGranted has no branch for TYPE_BLUETOOTH, so a grant here only obtains the
        // permission.
        requestPermission(TYPE_BLUETOOTH, PERMISSIONS_BLUETOOTH, getString(R.string.permission_common))

        startService(Intent(this, BleNoService::class.java))


        // The callback's generic list is cast to T_EXHIBITION without a check.
        DBManager.getExhibitionList(object : FindMultiCallback {
            override fun <T> onFinish(t: MutableList<T>?) {
                initViewPager(t as MutableList<T_EXHIBITION>?)
            }
        })

        AppUpdateHelper.updateVersion(this)

    }

    /**
     * 显示首页展馆图
     */
    private fun initViewPager(exhibitions: List<T_EXHIBITION>?) {
        // With a null or empty list the pager gets no adapter and the name label is never set.
        if (exhibitions == null || exhibitions.isEmpty()) return

        // Keeps up to three pages on each side of the current one attached.
        view_pager.offscreenPageLimit = 3
        view_pager.adapter = object : PagerAdapter() {

            // Each position's view is built once and reused; destroyItem detaches it but leaves it
            // here, so a later instantiateItem re-adds the same view.
            var cacheView = SparseArray<View>(exhibitions.count())

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val view = cacheView.get(position) ?: genExhibitionItem(exhibitions[position]).apply {
                    cacheView.put(position, this)
                }
                container.addView(view)
                return view
            }

            override fun getCount(): Int = exhibitions.count()

            override fun destroyItem(container: ViewGroup?, position: Int, `object`: Any?) {
                if (`object` is View && container != null) container.removeView(`object`)
            }

            override fun isViewFromObject(view: View?, `object`: Any?): Boolean {
                return view == `object`
            }

        }
        view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Runs on every scroll frame with the index of the leftmost visible page. Dragging
                // back from page 2 switches the name to page 1 at once, while dragging forward
                // keeps page 2's name until page 3 is fully shown.
                val exhibition = exhibitions[position]
                tv_exhibition_name.text = exhibition.name
            }

            override fun onPageSelected(position: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    /**
     * 生成首页展馆图Item
     */
    private fun genExhibitionItem(exhibition: T_EXHIBITION): View {
        val view = View.inflate(this, R.layout.item_vp_home, null)
        val ivPhoto = view.findViewById(R.id.iv_photo) as ImageView

        // Images load from a local file path taken from the exhibition row.
        Glide.with(this).load(File(exhibition.largeCircleImagePath)).into(ivPhoto)

        view.setOnClickListener {
            if (checkRes()) {
                ExhibitionActivity.open(this, exhibition.exhibition_id)
            }
        }

        return view
    }

    override fun onUpdateError() {

    }

    override fun isNewestVersion() {

    }

    override fun onFindNewVersion(versionInfo: VersionInfo) {
        this.versionInfo = versionInfo
        // The download is only requested after the user accepts the dialog showing the version
        // log.
        alert(versionInfo.versionLog, getString(R.string.toast_has_new_version)) {
            positiveButton(android.R.string.yes) {
                requestPermission(TYPE_DOWNLOAD, PERMISSIONS_DOWNLOAD, getString(R.string.permission_common))
            }
            negativeButton(android.R.string.no) {}
        }.show()

    }

    /**
     * Called either directly by requestPermission when the permissions are already held, or by
     * onPermissionsGranted; other request codes are ignored.
     */
    fun permissionGranted(requestCode: Int, grantedSize: Int) {
        if (requestCode == TYPE_DOWNLOAD) {
            mType = requestCode

            versionInfo?.let {
                val disposable = DownloadHelper.download(this, it.versionUrl, this)

                // Registering the download under this activity lets DisposableUtil.dispose(this)
                // cancel it from the progress handler or onDestroy.
                DisposableUtil.addDisposable(this, disposable)
            }
        } else if (requestCode == TYPE_DOWNLOAD_RES) {
            mType = requestCode

            val disposable = DownloadHelper.download(this, url, this)

            DisposableUtil.addDisposable(this, disposable)
        }
    }

    @SuppressLint("InflateParams")
    override fun onDownloadStart() {
        // The convert listener fills the progress view fields when the dialog's view is built. The
        // cancel button only dismisses the dialog; the next progress update then sees it detached
        // and disposes the download.
        downloadDialog = NiceDialog.init().setLayoutId(R.layout.dialog_download).setConvertListener(object : ViewConvertListener() {
            override fun convertView(holder: ViewHolder?, dialog: BaseNiceDialog?) {
                holder?.setOnClickListener(R.id.btn_cancel) {
                    dialog?.dismiss()
                }
                ivProgress = holder?.getView(R.id.iv_progress)
                tvProgress = holder?.getView(R.id.tv_progress)

                waveDrawable = WaveDrawable(this@HomeActivity, R.drawable.ic_dialog_progress)

                // Zero amplitude starts the wave flat.
                waveDrawable?.setWaveAmplitude(0)
                ivProgress?.setImageDrawable(waveDrawable)
            }
        }).setOutCancel(false).setWidth(227).setHeight(262).show(supportFragmentManager)
    }

    override fun onDownloadError() {
        downloadDialog?.dismiss()

        // Any other mType leaves the error silent apart from dismissing the dialog.
        if (mType == TYPE_DOWNLOAD) alert(getString(R.string.toast_download_error), getString(R.string.warm_tips)).show()
        else if (mType == TYPE_DOWNLOAD_RES) alert(getString(R.string.toast_download_res_error), getString(R.string.warm_tips)).show()
    }

    override fun onDownloadComplete(savePath: String, saveName: String) {
        downloadDialog?.dismiss()

        // The full path is savePath followed directly by saveName.
        if (mType == TYPE_DOWNLOAD) UpdateUtil.installApk(this, TextUtils.concat(savePath, saveName).toString(), getString(R.string.authorities))
        else if (mType == TYPE_DOWNLOAD_RES) {
            // This alert cannot be cancelled, so the user waits while unzipping runs.
            val dialog = alert(getString(R.string.toast_is_unziping), getString(R.string.warm_tips)) {
                isCancelable = false
            }.show()
            val zipFile = File(TextUtils.concat(savePath, saveName).toString())
            // Unzipping runs off the main thread. Its completion hops back to the UI thread,
            // clears LitePal's cached open helper and then moves the extracted database over the
            // live one, so later queries open the new file. A failed move is logged and reported.
            doAsync {
                ZipUtil.unzip(zipFile, BASE_PATH, object : ZipUtil.IUnzipCallback {
                    override fun completed() {
                        runOnUiThread {
                            Connector.clearLitePalOpenHelperInstance()
                            try {
                                FileUtil.moveFile(File(ZIP_DB_PATH), File(REAL_DB_PATH))
                            } catch (e: Exception) {
                                Log.d("HomeActivity", "复制数据库异常" + e.message)
                                alert(getString(R.string.toast_download_res_error), getString(R.string.warm_tips)).show()
                            }

                        }
                    }
                })

                uiThread { dialog.dismiss() }
            }
        }
    }

    override fun onUpdateDownloadProgress(it: DownloadStatus) {
        // A dialog that is null or no longer added means the user cancelled, so all downloads
        // tracked for this activity are disposed and the update is dropped.
        if (downloadDialog == null || !downloadDialog!!.isAdded) {
            DisposableUtil.dispose(this)
            return
        }
        tvProgress?.text = "${it.percentNumber}%"
        // Scales the percentage to Drawable's 0–10000 level range; for example, 45% becomes level
        // 4500.
        waveDrawable?.level = it.percentNumber.toInt() * 100
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Any new intent delivered to this activity opens language selection and closes the home
        // screen.
        startActivity<LanguageSelectActivity>()
        this.finish()
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Two back presses within 2000 ms exit. A press at t shows the toast; a press at
            // t+1500 finishes, while one at t+2500 shows the toast again and resets the timer.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {

                toast(getString(R.string.toast_double_back))
                mExitTime = System.currentTimeMillis()

            } else {
                finish()
            }
            return false
        }

        // super.onKeyDown is never called, for any key.
        return false
    }

    override fun onDestroy() {
        super.onDestroy()

        // Stops the service started in onCreate and cancels any download still running.
        stopService(Intent(this, BleNoService::class.java))
        DisposableUtil.dispose(this)
    }

    fun checkRes() : Boolean{

        // Only the existence of this path is checked, not the contents of the package.
        if (!FileUtil.fileIsExists(BASE_PATH + "CHINESE" + File.separator + "exhibit")) {
            alert(getString(R.string.tips_please_download), getString(R.string.warm_tips)) {
                positiveButton(android.R.string.ok) {
                    it.dismiss()
                    requestPermission(TYPE_DOWNLOAD_RES, PERMISSIONS_DOWNLOAD, getString(R.string.permission_common))
                }
                negativeButton(android.R.string.cancel) {
                    it.dismiss()
                }
            }.show()
            return false
        }

        return true
    }

    /**
     * The request is stored before checking, so a later return from settings can repeat it.
     */
    fun requestPermission(requestCode: Int, perms: Array<String>, tips: String) {
        this.pRequestCode = requestCode
        this.pArray = perms
        this.tips = tips

        if (EasyPermissions.hasPermissions(this, *perms)) {
            permissionGranted(requestCode, perms.size)
        } else {
            // EasyPermissions reports the result through onPermissionsGranted or
            // onPermissionsDenied after onRequestPermissionsResult forwards it.
            EasyPermissions.requestPermissions(this, tips, requestCode, *perms)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        permissionGranted(requestCode, perms.size)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // Only a permanent denial opens the settings prompt; an ordinary denial does nothing.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this)
                    .setNegativeButton(getString(R.string.cancel))
                    .setPositiveButton(getString(R.string.ok))
                    .setRationale(getString(R.string.permission_common))
                    .setTitle(getString(R.string.warm_tips))
                    .build().show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Repeats the stored request after the settings screen closes. If the permission is now
        // held, the pending action proceeds; otherwise it is asked for again. The non-null
        // assertions rely on onCreate having already called requestPermission.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            requestPermission(this.pRequestCode, this.pArray!!, this.tips!!)
        }
    }

}
