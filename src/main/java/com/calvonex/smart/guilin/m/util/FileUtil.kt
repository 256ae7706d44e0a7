package com.calvonex.smart.guilin.m.util

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

object FileUtil {

    fun fileIsExists(path: String): Boolean = DatabaseFileUtil.fileIsExists(path)

    /** Moves [src] to [dest], replacing it and creating its folder; the file is then only at [dest]. */
    @Throws(IOException::class)
    fun moveFile(src: File, dest: File) {
        if (!src.isFile) throw FileNotFoundException(src.absolutePath)
        dest.absoluteFile.parentFile?.mkdirs()
        if (src.renameTo(dest)) return
        src.copyTo(dest, overwrite = true)
        if (!src.delete()) throw IOException("Cannot delete " + src.absolutePath)
    }
}
