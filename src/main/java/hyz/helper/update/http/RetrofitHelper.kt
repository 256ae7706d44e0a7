/*
 * Provides a single shared Retrofit client for the update check. getInstance builds the helper
 * once, and its constructor assembles the OkHttp client, logging, Gson and RxJava adapters.
 * checkAppUpdate then calls the service, subscribing on the IO scheduler and delivering results on
 * the Android main thread.
 */
package hyz.helper.update.http

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitHelper private constructor(serverUrl: String){

    private var updateApis: RequestApi = getApiService(serverUrl)

    private fun getApiService(baseUrl: String) : RequestApi {
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(10, TimeUnit.SECONDS) // 默认10 秒 超时
        // 日志拦截器，打印请求信息（不含请求体，避免输出 appSecret）
        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.level = HttpLoggingInterceptor.Level.HEADERS
        builder.addInterceptor(loggingInterceptor)
        // 创建 Retrofit
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(builder.build())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
        // Gson decodes the JSON reply into HttpResponses, and the RxJava2 adapter lets the
        // interface return Observable.
        return retrofit.create(RequestApi::class.java)
    }

    fun checkAppUpdate(appKey: String, appSecret: String, appKind: Int, verCode: Int, deviceNo: String): Observable<HttpResponses> {
        // The arguments are reordered here: deviceNo goes before verCode to match checkVersion's
        // parameter order.
        return updateApis.checkVersion(appKey, appSecret, appKind, deviceNo, verCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    companion object {

        @Volatile
        var instance: RetrofitHelper? = null

        fun getInstance(baseUrl: String): RetrofitHelper {
            if (instance ==null) {
                synchronized(RetrofitHelper::class) {
                    // This second check inside the lock stops two threads that both passed the
                    // first check from each constructing a helper. Once the helper is set, later
                    // baseUrl arguments are ignored.
                    if (instance==null) {
                        instance = RetrofitHelper(baseUrl)
                    }
                }
            }
            return instance!!
        }

    }

}
