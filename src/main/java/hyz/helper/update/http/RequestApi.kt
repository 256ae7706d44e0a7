/*
 * Declares the form-encoded update-check POST that Retrofit turns into a callable service.
 */
package hyz.helper.update.http

import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface RequestApi {

    /**
     * Each argument becomes the form field named in its annotation, and the reply arrives as one
     * HttpResponses.
     */
    @FormUrlEncoded
    @POST("index.php?a=checkVersion")
    fun checkVersion(
        @Field("appKey") appKey: String,
        @Field("appSecret") appSecret: String,
        @Field("appKind") appKind: Int,
        @Field("deviceId") deviceId: String,
        @Field("versionCode") versionCode: Int
    ): Observable<HttpResponses>

}
