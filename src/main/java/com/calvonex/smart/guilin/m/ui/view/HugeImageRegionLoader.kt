/*
 * Turns a file uri into a BitmapRegionDecoder for TileDrawable. open chooses an asset stream or a
 * disk stream from the uri path, and newDecoder builds the decoder and then closes that stream
 * through use.
 */
package com.calvonex.smart.guilin.m.ui.view

import android.content.Context
import android.graphics.BitmapRegionDecoder
import android.net.Uri
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/** Opens a region decoder for a file:// or file:///android_asset/ image uri. */
class HugeImageRegionLoader(private val context: Context, private val uri: Uri) {

    @Throws(IOException::class)
    fun newDecoder(): BitmapRegionDecoder = open().use {
        @Suppress("DEPRECATION")
        BitmapRegionDecoder.newInstance(it, false) ?: throw IOException("Cannot decode $uri")
    }

    private fun open(): InputStream {
        val path = uri.path
        if (uri.scheme != "file" || path == null) throw IOException("Unsupported uri: $uri")
        return if (path.startsWith(ASSET_PREFIX)) context.assets.open(path.substring(ASSET_PREFIX.length))
        else FileInputStream(path)
    }

    companion object {
        private const val ASSET_PREFIX = "/android_asset/"
    }
}
