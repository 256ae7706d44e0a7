/*
 * Application entry point. It publishes itself as a global instance, initialises LitePal and
 * registers the installed version code and device id with the update helper.
 */
package com.calvonex.smart.guilin.m

import android.app.Application
import hyz.helper.update.AppUpdateHelper
import hyz.helper.update.UpdateUtil
import org.litepal.LitePal

class App : Application() {

    companion object {
        /**
         * Reading this before onCreate has run throws UninitializedPropertyAccessException.
         * REAL_DB_PATH depends on it.
         */
        lateinit var instance: App
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned before anything else so that code run during the rest of startup can already
        // use App.instance.
        instance = this
        LitePal.initialize(this)
        @Suppress("DEPRECATION")
        val versionCode = packageManager.getPackageInfo(packageName, 0).versionCode
        AppUpdateHelper.initAppParameter("guilin-guide", "gl-guide-secret", 1, versionCode,
                UpdateUtil.getDeviceId(this), SERVER_URL)
    }
}
