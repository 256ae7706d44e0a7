/*
 * Stores the app's update-check parameters and runs the check. initAppParameter keeps the key,
 * secret, kind, version, device id and server address in object fields. updateVersion sends these
 * fields through RetrofitHelper and maps the reply status to calls on an AppUpdateUI.
 * initAppParameter must run first, since the fields start empty and BASE_URL is what
 * RetrofitHelper.getInstance receives.
 */
package hyz.helper.update

import android.util.Log
import hyz.helper.update.http.RetrofitHelper

import io.reactivex.disposables.Disposable

object AppUpdateHelper {
    /** 请填写相应字段 */
    private var APP_KEY = ""     //key
    private var APP_SECRET = ""  //secret
    private var APP_KIND = 1     //应用类型
    private var APP_VERSION = 1  //当前应用版本
    private var DEVICE_ID = ""   //设备Id
    private var BASE_URL = ""   //服务器地址

    /**
     * baseUrl falls back to a default server address when omitted; each call replaces every value
     * set by an earlier one.
     */
    fun initAppParameter(appKey: String, appSecret: String,
                         appKind: Int, appVersion: Int,
                         deviceId: String,
                         baseUrl: String = "https://203.0.113.14/APPCloud/") {
        this.APP_KEY = appKey
        this.APP_SECRET = appSecret
        this.APP_KIND = appKind
        this.APP_VERSION = appVersion
        this.DEVICE_ID = deviceId
        this.BASE_URL = baseUrl
    }

    /**
     * 检查应用更新
     * @param view UI接口
     */
    fun updateVersion(view: AppUpdateUI): Disposable? {
        // The subscription is returned so the caller can cancel it. No scheduler is set here, so
        // the callback thread depends on what checkAppUpdate returns.
        return RetrofitHelper.getInstance(BASE_URL)
                .checkAppUpdate(APP_KEY, APP_SECRET, APP_KIND, APP_VERSION, DEVICE_ID)
                .subscribe({ versionInfoWrap ->
                    when (versionInfoWrap.status) {
                        "2001" -> view.isNewestVersion()  //已经是最新的版本
                        "2002" -> view.onFindNewVersion(versionInfoWrap.versionInfo) //找到新版本
                        else -> {
                            // Any status besides the two handled ones is treated as an error, just
                            // like a failed request below.
                            Log.e("UpdateVersionManager", "status异常")
                            view.onUpdateError()
                        }
                    }
                }, { throwable ->
                    Log.e("UpdateVersionManager", "error" + throwable.message)
                    view.onUpdateError()
                })
    }
}
