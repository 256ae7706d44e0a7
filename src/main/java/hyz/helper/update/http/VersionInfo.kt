/*
 * Version details of an available update, carried inside HttpResponses.
 */
package hyz.helper.update.http

data class VersionInfo(
    var versionNo: String,
    var versionName: String,
    var versionUrl: String,
    var versionLog: String)
