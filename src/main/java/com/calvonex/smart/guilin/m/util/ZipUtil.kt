package com.calvonex.smart.guilin.m.util

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipInputStream

object ZipUtil {

    interface IUnzipCallback {
        fun completed()
    }

    /**
     * Unpacks every entry of [zipFile] with its folders into [destDir], then calls [callback]. On a
     * read or write error it logs and does not call it.
     */
    fun unzip(zipFile: File, destDir: String, callback: IUnzipCallback) {
        try {
            ZipInputStream(zipFile.inputStream().buffered()).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    val target = File(destDir, entry.name)
                    if (entry.isDirectory) {
                        target.mkdirs()
                    } else {
                        target.parentFile?.mkdirs()
                        FileOutputStream(target).use { zip.copyTo(it) }
                    }
                    entry = zip.nextEntry
                }
            }
        } catch (e: IOException) {
            Log.e("ZipUtil", "Unzip of " + zipFile + " failed", e)
            return
        }
        callback.completed()
    }
}
