/*
 * Receives the outcome of AppUpdateHelper.updateVersion: a new version, already newest, or
 * failure.
 */
package hyz.helper.update

import hyz.helper.update.http.VersionInfo

interface AppUpdateUI {
    fun onFindNewVersion(versionInfo: VersionInfo)
    fun isNewestVersion()
    fun onUpdateError()
}
