/*
 * Holds the decoded update-check reply: a status, an optional message and the version details.
 */
package hyz.helper.update.http

data class HttpResponses(
    var status:String,
    var msg:String?,
    var versionInfo: VersionInfo
)
