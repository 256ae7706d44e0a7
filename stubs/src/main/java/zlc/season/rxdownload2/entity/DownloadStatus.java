// Stand-in for the RxDownload2 library (zlc.season.rxdownload2): only what this app calls.
package zlc.season.rxdownload2.entity;

public class DownloadStatus {
    private final long downloadSize;
    private final long totalSize;

    public DownloadStatus(long downloadSize, long totalSize) {
        this.downloadSize = downloadSize;
        this.totalSize = totalSize;
    }

    /** 0 to 100; 0 while the server sent no Content-Length (totalSize -1). */
    public long getPercentNumber() {
        if (totalSize <= 0) {
            return totalSize == 0 ? 100 : 0;
        }
        return Math.min(100, downloadSize * 100 / totalSize);
    }
}
