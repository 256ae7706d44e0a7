/*
 * Two helpers for the update flow: getDeviceId reads the device's ANDROID_ID, and installApk opens
 * the system installer on a downloaded package file.
 */
package hyz.helper.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.support.v4.content.FileProvider

import java.io.File

object UpdateUtil {
    fun getDeviceId(context: Context): String {
        // A null setting becomes an empty string, so callers always get a non-null String.
        return Settings.Secure.getString(context.applicationContext
                .contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    fun installApk(context: Activity, path: String, authorities: String) {
        val installIntent = Intent(Intent.ACTION_VIEW)
        //Android 7.0+ 使用FileProvider解析安装
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // authorities must match a FileProvider declared in the manifest that covers this
            // path, or getUriForFile throws.
            val contentUri = FileProvider.getUriForFile(context, authorities, File(path))
            // The installer is another app, so it needs read permission on the content URI.
            installIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive")
        } else {
            installIntent.setDataAndType(Uri.fromFile(File(path)), "application/vnd.android.package-archive")
            // Before Android 7.0, a file URI is passed directly.
            installIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(installIntent)
    }
}
