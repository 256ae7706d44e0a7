/*
 * Loads tile images from local files: a tile's string data is a filename pattern filled with its
 * column and row, then decoded; anything else yields null.
 */
package hyz.me.tilemap.provider

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.qozix.tileview.graphics.BitmapProvider
import com.qozix.tileview.tiles.Tile

internal class LocalBitmapProvider : BitmapProvider {
    override fun getBitmap(tile: Tile, context: Context): Bitmap? {
        val data = tile.data
        if (data is String) {
            // Column fills the first slot, row the second: "t_%d_%d.png" with column 3, row 5
            // gives "t_3_5.png".
            val formattedFileName = String.format(data, tile.column, tile.row)
            val bitmap = BitmapFactory.decodeFile(formattedFileName, OPTIONS)
            if (bitmap != null) {
                return bitmap
            }
        }
        return null
    }

    companion object {
        /**
         * RGB_565 stores two bytes per pixel and has no alpha channel.
         */
        private val OPTIONS = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 }
    }
}
