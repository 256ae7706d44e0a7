/*
 * Receives DownloadHelper.download events; on completion it gets the folder, ending in a
 * separator, and the file name.
 */
package hyz.helper.update

import zlc.season.rxdownload2.entity.DownloadStatus

interface DownloadUI {
    fun onDownloadStart()
    fun onDownloadComplete(savePath: String, saveName: String)
    fun onUpdateDownloadProgress(it: DownloadStatus)
    fun onDownloadError()
}
