/*
 * Tile file name patterns, filled by String.format with zoom, column and row.
 */
package hyz.me.tilemap

object Constant {
    const val LOCAL_FILE_NAME_FORMAT = "/%s/%s_%s.png"
    const val REMOTE_FILE_NAME_FORMAT = "/1_%s_%s_%s.png"
}
