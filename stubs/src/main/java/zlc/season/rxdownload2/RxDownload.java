// Stand-in for the RxDownload2 library (zlc.season.rxdownload2): only what this app calls.
package zlc.season.rxdownload2;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableTransformer;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import zlc.season.rxdownload2.entity.DownloadStatus;

public class RxDownload {
    private static volatile RxDownload instance;
    private final OkHttpClient client = new OkHttpClient();

    private RxDownload() {
    }

    /**
     * The context is ignored here, while RxDownload2 itself uses it for its stored download
     * records.
     */
    public static RxDownload getInstance(Context context) {
        if (instance == null) {
            synchronized (RxDownload.class) {
                if (instance == null) {
                    instance = new RxDownload();
                }
            }
        }
        return instance;
    }

    /** Each upstream item starts a download of url into savePath/saveName. */
    public <Upstream> ObservableTransformer<Upstream, DownloadStatus> transform(
            final String url, final String saveName, final String savePath) {
        return upstream -> upstream.flatMap(ignored -> download(url, new File(savePath, saveName)));
    }

    private Observable<DownloadStatus> download(String url, File target) {
        return Observable.create(emitter -> {
            // A single GET writes the whole body over target from its start. RxDownload2 itself
            // can split a download across threads with range requests and resume a partial file,
            // which this stub never does.
            Call call = client.newCall(new Request.Builder().url(url).build());
            emitter.setCancellable(call::cancel);
            try {
                fetch(call, target, emitter);
                emitter.onComplete();
            } catch (Exception e) {
                emitter.tryOnError(e);
            }
        });
    }

    private static void fetch(Call call, File target, ObservableEmitter<DownloadStatus> emitter)
            throws IOException {
        try (Response response = call.execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " for " + response.request().url());
            }
            long total = body.contentLength();
            long read = 0;
            long lastPercent = -1;
            byte[] buffer = new byte[8192];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(target)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (emitter.isDisposed()) {
                        throw new IOException("Download cancelled");
                    }
                    out.write(buffer, 0, n);
                    read += n;
                    DownloadStatus status = new DownloadStatus(read, total);
                    if (status.getPercentNumber() != lastPercent) {
                        lastPercent = status.getPercentNumber();
                        emitter.onNext(status);
                    }
                }
            }
            if (lastPercent != 100) {
                emitter.onNext(new DownloadStatus(read, read));
            }
        }
    }
}
