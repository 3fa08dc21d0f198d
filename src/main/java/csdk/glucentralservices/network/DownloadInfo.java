package csdk.glucentralservices.network;

/**
 * One download: its DownloadManager ID, where it comes from and goes to, and who hears of its end.
 */
public class DownloadInfo {
    public final long downloadID;
    public final String sourcePath;
    public final String destinationPath;
    public final Downloader.DownloadListener listener;

    public DownloadInfo(long downloadID, String sourcePath, String destinationPath, Downloader.DownloadListener listener) {
        this.downloadID = downloadID;
        this.sourcePath = sourcePath;
        this.destinationPath = destinationPath;
        this.listener = listener;
    }
}
