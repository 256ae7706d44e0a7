/*
 * Settings screen that saves an auto-number preference, checks for app updates, and downloads
 * either a new APK or a resource archive once write-storage permission is granted.
 * permissionGranted stores the request code in mType, and the download callbacks branch on it to
 * either install the APK or unzip the archive into BASE_PATH and move the database file into
 * place. onDownloadStart builds a progress dialog and keeps its views in fields so
 * onUpdateDownloadProgress can update them. Closing that dialog makes the next progress event
 * dispose the subscriptions registered under this activity.
 */
package com.calvonex.smart.guilin.m.ui.activity

import android.Manifest
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.calvonex.smart.guilin.m.BASE_PATH
import com.calvonex.smart.guilin.m.R
import com.calvonex.smart.guilin.m.REAL_DB_PATH
import com.calvonex.smart.guilin.m.ZIP_DB_PATH
import com.calvonex.smart.guilin.m.base.BasePermissionActivity
import com.calvonex.smart.guilin.m.extension.settingAutoNum
import com.calvonex.smart.guilin.m.ui.view.WaveDrawable
import com.calvonex.smart.guilin.m.url
import com.calvonex.smart.guilin.m.util.DisposableUtil
import com.calvonex.smart.guilin.m.util.FileUtil
import com.calvonex.smart.guilin.m.util.ZipUtil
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
import kotlinx.android.synthetic.main.activity_setting.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread
import org.litepal.tablemanager.Connector
import zlc.season.rxdownload2.entity.DownloadStatus

class SettingActivity : BasePermissionActivity(), AppUpdateUI, DownloadUI {


    companion object {
        /**
         * Request codes passed to requestPermission and returned to permissionGranted, which
         * copies them into mType.
         */
        val TYPE_UPDATE_VERSION = 666
        val TYPE_DOWNLOAD_RES = 667
    }

    /**
     * Decides which branch onDownloadError and onDownloadComplete take, so it must be set before a
     * download starts.
     */
    var mType = TYPE_UPDATE_VERSION
    /**
     * Saved by onFindNewVersion; if it is still null when update permission arrives, no download
     * starts.
     */
    var versionInfo: VersionInfo? = null
    var downloadDialog: BaseNiceDialog? = null
    var ivProgress: ImageView? = null
    var tvProgress: TextView? = null
    var waveDrawable: WaveDrawable? = null
    val permissions: Array<String> = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    override fun getLayout(): Int = R.layout.activity_setting

    override fun initView() {
        iv_back.setOnClickListener { finish() }
        tv_title.text = getString(R.string.title_setting)
        ll_language.setOnClickListener { startActivity<HomeActivity>() }
        // Clicking the row toggles the switch, so the change listener below saves the new value.
        ll_auto.setOnClickListener { view_switch.performClick() }
        // The returned disposable is registered under this activity so that
        // DisposableUtil.dispose(this) in the progress callback can cancel it.
        ll_version.setOnClickListener { DisposableUtil.addDisposable(this, AppUpdateHelper.updateVersion(this)) }
        ll_resource.setOnClickListener { requestPermission(TYPE_DOWNLOAD_RES, permissions, getString(R.string.permission_common)) }
        // Each toggle is written straight to the stored settingAutoNum preference.
        view_switch.setOnCheckedChangeListener { _, isChecked -> settingAutoNum = isChecked }
    }

    override fun initData() {
        // The switch starts from the stored preference.
        view_switch.isChecked = settingAutoNum
    }

    override fun onUpdateError() {
        alert(getString(R.string.toast_check_version_error), getString(R.string.warm_tips)).show()
    }

    override fun isNewestVersion() {
        alert(getString(R.string.toast_is_lastest_version), getString(R.string.warm_tips)).show()
    }

    override fun onFindNewVersion(versionInfo: VersionInfo) {
        this.versionInfo = versionInfo
        alert(versionInfo.versionLog, getString(R.string.toast_has_new_version)) {
            // The update download only starts after permission is granted, through
            // permissionGranted.
            positiveButton(android.R.string.yes) { requestPermission(TYPE_UPDATE_VERSION, permissions, getString(R.string.permission_common)) }
            negativeButton(android.R.string.no) { }
        }.show()
    }

    override fun permissionGranted(requestCode: Int, grantedSize: Int) {
        // Recorded first so the later download callbacks can tell an APK download from a resource
        // download.
        mType = requestCode
        if (requestCode == TYPE_UPDATE_VERSION) {
            //下载新版本
            versionInfo?.let { DisposableUtil.addDisposable(this, DownloadHelper.download(this, it.versionUrl, this)) }
        } else if (requestCode == TYPE_DOWNLOAD_RES) {
            DisposableUtil.addDisposable(this, DownloadHelper.download(this, url, this))
        }
    }

    override fun onDownloadStart() {
        downloadDialog = NiceDialog.init()
                .setLayoutId(R.layout.dialog_download)
                .setConvertListener(object : ViewConvertListener() {
                    override fun convertView(holder: ViewHolder?, dialog: BaseNiceDialog?) {
                        holder?.setOnClickListener(R.id.btn_cancel, View.OnClickListener { dialog?.dismiss() })
                        // These views are kept in fields so onUpdateDownloadProgress can update
                        // them while the dialog is shown.
                        ivProgress = holder?.getView(R.id.iv_progress)
                        tvProgress = holder?.getView(R.id.tv_progress)
                        waveDrawable = WaveDrawable(this@SettingActivity, R.drawable.ic_dialog_progress)
                        waveDrawable!!.setWaveAmplitude(0)
                        ivProgress?.run { setImageDrawable(waveDrawable) }
                    }
                })
                .setOutCancel(false)
                .setWidth(227)
                .setHeight(262)
                .show(supportFragmentManager)
    }

    override fun onDownloadError() {
        downloadDialog?.dismiss()
        if (mType == TYPE_UPDATE_VERSION) {
            alert(getString(R.string.toast_download_error), getString(R.string.warm_tips)).show()
        } else if (mType == TYPE_DOWNLOAD_RES) {
            alert(getString(R.string.toast_download_res_error), getString(R.string.warm_tips)).show()
        }
    }

    override fun onDownloadComplete(savePath: String, saveName: String) {
        downloadDialog?.dismiss()
        if (mType == TYPE_UPDATE_VERSION) {
            // The full path is savePath followed directly by saveName, so savePath must already
            // end with a separator.
            UpdateUtil.installApk(this, TextUtils.concat(savePath, saveName).toString(), getString(R.string.authorities))
        } else if (mType == TYPE_DOWNLOAD_RES) {
            // The non-cancelable alert blocks the screen while the archive is extracted off the
            // main thread.
            val dialog = alert(getString(R.string.toast_is_unziping), getString(R.string.warm_tips)) { isCancelable = false }.show()
            val zipFile = File(TextUtils.concat(savePath, saveName).toString())
            doAsync {
                ZipUtil.unzip(zipFile, BASE_PATH, object : ZipUtil.IUnzipCallback {
                    override fun completed() {
                        runOnUiThread {
                            // The LitePal helper instance is cleared before the database file is
                            // replaced, so later access does not reuse the old helper.
                            Connector.clearLitePalOpenHelperInstance()
                            try {
                                // The extracted database is moved from ZIP_DB_PATH to
                                // REAL_DB_PATH; any exception is logged and reported as a resource
                                // error.
                                FileUtil.moveFile(File(ZIP_DB_PATH), File(REAL_DB_PATH))
                            } catch (e: Exception) {
                                Log.d("SettingActivity", "复制数据库异常" + e.message)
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
        // Once the dialog is no longer added, for example after the cancel button, all
        // subscriptions registered under this activity are disposed.
        if (downloadDialog != null && downloadDialog!!.isAdded) {
            tvProgress?.run { text = "${it.percentNumber}%" }
            // The percentage is scaled to the Drawable level range of 0 to 10000, so 42% becomes
            // level 4200.
            waveDrawable?.run { setLevel(it.percentNumber.toInt() * 100) }
        } else DisposableUtil.dispose(this@SettingActivity)
    }
}
