/*
 * Downloads a file from a URL into the root of external storage with RxDownload, reporting start,
 * progress, completion and failure to a DownloadUI. The file name is the last path segment of the
 * URL. The returned CompositeDisposable holds the running download and any restart after a
 * MissingBackpressureException, so disposing it cancels every attempt.
 */
package hyz.helper.update

import android.app.Activity
import android.os.Environment
import android.util.Log

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File

import io.reactivex.exceptions.MissingBackpressureException

import zlc.season.rxdownload2.RxDownload

object DownloadHelper {

    // 文件存储
    private val SAVE_PATH = Environment.getExternalStorageDirectory().absolutePath + File.separator

    fun download(context: Activity, url: String, view: DownloadUI): Disposable {
        // 文件名
        val saveName = url.substring(url.lastIndexOf("/") + 1)
        val saveDir = File(SAVE_PATH)
        if (!saveDir.exists())
            saveDir.mkdirs()

        // Observable.just(1) only serves as a trigger, which transform turns into a stream of
        // download statuses on the io scheduler.
        val rxDownload = RxDownload.getInstance(context)
        // Holds this download and any retry of it, so the caller's dispose cancels both.
        val disposables = CompositeDisposable()
        disposables.add(Observable.just(1).observeOn(Schedulers.io())
                .compose(rxDownload.transform(url, saveName, SAVE_PATH))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { view.onDownloadStart() }
                .subscribe({ status ->  // 更新进度
                    context.runOnUiThread { view.onUpdateDownloadProgress(status) }
                },
                        { throwable ->
                            Log.d("DownloadManager", throwable.message)
                            //进度回调速度太快报错
                            if (throwable is MissingBackpressureException) {
                                Log.d("DownloadManager", "确认Bug")
                                // The retry calls download again, which builds its own composite;
                                // adding it here keeps it reachable from the caller's handle.
                                disposables.add(download(context, url, view))
                            } else {
                                view.onDownloadError()
                            }
                        },
                        { view.onDownloadComplete(SAVE_PATH, saveName) }
                ))
        return disposables
    }
}
