/*
 * Helpers for placing a database under the app's external files directory. getDbFilePath builds
 * the target folder, fileIsExists checks whether a path is present, and copyFilesFromAssets copies
 * one asset, or a whole asset folder tree, to a file path. None of these methods read
 * databaseName.
 */
package com.calvonex.smart.guilin.m.util

import android.content.Context

import java.io.File
import java.io.FileOutputStream

object DatabaseFileUtil {

    val databaseName = "resource.db"

    fun getDbFilePath(context: Context): String {
        // The result has no trailing separator, so a file name must be joined with a leading
        // slash, as in path + "/" + databaseName.
        return context.getExternalFilesDir(null).absolutePath + "/databases"
    }

    fun fileIsExists(strFile: String): Boolean {
        try {
            val f = File(strFile)
            // Any exception from the check is swallowed and reported as false, the same as a
            // missing file.
            return f.exists()
        } catch (e: Exception) {

        }

        return false
    }

    /**
     * 将Assets中的文件copy到outFilesDir中，目录会递归复制
     * @param oldPath 旧文件名
     * @param newPath 新文件名
     */
    fun copyFilesFromAssets(context: Context, oldPath: String, newPath: String) {
        try {
            // An empty listing is how a plain file is told apart from a folder here.
            val fileNames = context.assets.list(oldPath)//获取文件列表
            if (fileNames.isNotEmpty()) {
                val file = File(newPath)
                file.mkdirs()
                for (i in fileNames.indices) {
                    // Each child keeps its relative name under newPath, so copying "db" to "/x"
                    // writes asset "db/a.db" to "/x/a.db".
                    copyFilesFromAssets(context, oldPath + "/" + fileNames[i], newPath + "/" + fileNames[i])
                }
            } else {//如果是文件
                val inputStream = context.assets.open(oldPath)
                // Parent folders are created first so that FileOutputStream can open the target;
                // an existing file is overwritten.
                File(newPath).parentFile.mkdirs()
                val fos = FileOutputStream(File(newPath))
                val buffer = ByteArray(1024)
                // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                var byteCount = inputStream.read(buffer)//从边读 从边写
                while (byteCount != -1) {
                    fos.write(buffer, 0, byteCount)
                    byteCount = inputStream.read(buffer)
                }
                fos.flush()
                inputStream.close()
                fos.close()
            }
        } catch (e: Exception) {
            // Failures are only printed and not rethrown, so the caller is not told the copy
            // failed.
            e.printStackTrace()
        }

    }
}
