package csdk.glucentralservices.network;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches files through the system DownloadManager, then copies each finished file to its
 * destination path. Listeners hear of completion from the DOWNLOAD_COMPLETE broadcast.
 */
public class Downloader {

    public interface DownloadListener {
        /**
         * Called when a download is completed (i.e. the file has been fetched, or an error occured)
         * @param success True if the file has been fetched successfully and copied at the destination path.
         * @param downloadInfo Information about the download.
         */
        void onDownloadComplete(boolean success, DownloadInfo downloadInfo);
    }

    private final Context mContext;
    private final DownloadManager mDownloadManager;
    /**
     * download() writes this map and the receiver removes from it, possibly on different threads.
     */
    private final Map<Long, DownloadInfo> mDownloadInfoMap;

    private BroadcastReceiver mReceiver;

    /**
     * Create a downloader
     * @param context The context used to access the DownloadManager and register the receiver.
     */
    public Downloader(Context context) {
        mContext = context;
        mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        mDownloadInfoMap = new ConcurrentHashMap<>();
    }

    /**
     * Register for DOWNLOAD_COMPLETE broadcast.
     */
    public void init() {
        mReceiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The three-argument registerReceiver exists only from API 26. Exporting lets the
        // DownloadManager's broadcast, sent from outside this app, reach the receiver.
        if (Build.VERSION.SDK_INT < 26) {
            mContext.registerReceiver(mReceiver, filter);
        } else {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        }
    }

    /**
     * Release resources used by the downloader
     */
    public void destroy() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
    }

    /**
     * Download a file from the sourceUrl and copy it into the destinationPath.
     * @param sourceUrl The source URL of the file.
     * @param destinationPath The absolute destination path for the downloaded file.
     * @param downloadListener Listener notified when the download completes.
     */
    public void download(String sourceUrl, String destinationPath, DownloadListener downloadListener) {
        // Gives the newest existing DownloadManager entry for the same URL, or -1, so an earlier
        // download can be reused instead of fetched again.
        long downloadID = getDownloadID(Uri.parse(sourceUrl));
        DownloadInfo downloadInfo = new DownloadInfo(downloadID, sourceUrl, destinationPath, downloadListener);

        // first check for already present tasks for the fetch
        if (downloadID >= 0) {
            int status = downloadStatus(downloadID);
            // The entry is removed whether or not the copy worked. A failed copy falls through and
            // enqueues the URL again.
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                boolean copied = copyToDestination(downloadInfo);
                deleteDownload(downloadID);
                if (copied) {
                    onDownloadComplete(true, downloadInfo);
                    return;
                }
            } else if ((status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING)
                    && mDownloadInfoMap.putIfAbsent(downloadID, downloadInfo) == null) {
                // Waits for the download under way. One that another caller already waits for is
                // fetched again below.
                return;
            }
        }

        // if nothing to wait for, schedule a new download.
        if (!startDownload(downloadInfo)) {
            onDownloadComplete(false, downloadInfo);
        }
    }

    /**
     * Dispatch 'Download complete' to the downloadInfo's listener.
     * @param success The download was successful.
     * @param downloadInfo The download info.
     */
    private static void onDownloadComplete(boolean success, DownloadInfo downloadInfo) throws SecurityException {
        // A null listener is allowed. The callback runs on the caller's thread for the synchronous
        // paths and on the receiver's thread otherwise.
        if (downloadInfo.listener != null) { downloadInfo.listener.onDownloadComplete(success, downloadInfo); }
    }

    // Find and copy the file to the destination location.
    private boolean copyToDestination(final DownloadInfo downloadInfo) {
        // Get the URI of the downloaded file
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadInfo.downloadID);
        String cacheFile = null; Uri cacheUri; Cursor cursor = mDownloadManager.query(query);
        if (cursor == null) { return false; }
        try {
            if (!cursor.moveToFirst()) { return false; }
            // COLUMN_LOCAL_URI is required. A missing local filename only removes the fallback
            // below, so its lookup errors are ignored.
            int COL_IDX_LOCAL_URI = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            cacheUri = Uri.parse(cursor.getString(COL_IDX_LOCAL_URI));
            try {
                int COL_IDX_LOCAL_FILE = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                cacheFile = cursor.getString(COL_IDX_LOCAL_FILE);
            }catch(Exception e) {}
        } finally { cursor.close(); }

        // Copy the file to the destination location
        ContentResolver cr = mContext.getContentResolver(); InputStream in = null;
        try {
            // If the content URI cannot be opened for lack of permission, fall back to reading the
            // local file path directly.
            try {
                in = cr.openInputStream(cacheUri);
            }catch(SecurityException e) {
                in = new FileInputStream(cacheFile);
            }
            // destinationPath needs a parent directory. Without one, getParentFile is null and the
            // copy reports false.
            File dir = new File(downloadInfo.destinationPath).getParentFile(); dir.mkdirs();
            NetworkUtils.copyIntoFile(in, new File(downloadInfo.destinationPath));
            return true;
        }catch(IOException e) {
        }catch(Exception e) {
        }finally {
            if (in != null) { try { in.close(); }catch(IOException e) { } }
        }
        return false;
    }

    private boolean startDownload(final DownloadInfo downloadInfo) {
        Uri srcUri = Uri.parse(downloadInfo.sourcePath);
        try {
            DownloadManager.Request request = new DownloadManager.Request(srcUri).setVisibleInDownloadsUi(false);
            synchronized (mDownloadInfoMap) {
                long downloadID = mDownloadManager.enqueue(request);
                // Keyed by the ID enqueue returned. The passed info carries the -1 or stale ID from
                // getDownloadID.
                mDownloadInfoMap.put(downloadID, new DownloadInfo(downloadID, downloadInfo.sourcePath, downloadInfo.destinationPath, downloadInfo.listener));
            }
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    private long getDownloadID(final Uri sourceUri) {
        // Scans every entry, matching the URL by exact string equality.
        DownloadManager.Query query = new DownloadManager.Query(); Cursor cursor = mDownloadManager.query(query);
        if (cursor == null) { return -1; }
        try {
            if (!cursor.moveToFirst()) { return -1; }
            long ret = -1; String uri = sourceUri.toString();
            int COL_IDX_URI = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
            int COL_IDX_ID = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
            do {
                if (TextUtils.equals(uri, cursor.getString(COL_IDX_URI))) {
                    long id = cursor.getLong(COL_IDX_ID);
                    // The highest ID is the most recently enqueued entry for this URL.
                    ret = Math.max(id, ret);
                }
            } while (cursor.moveToNext());
            return ret;
        }finally { cursor.close(); }
    }

    private int downloadStatus(long downloadID) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadID);
        Cursor cursor = mDownloadManager.query(query);
        // A missing cursor or row counts as failed, so download() schedules a new fetch.
        if (cursor == null) { return DownloadManager.STATUS_FAILED; }
        try {
            if (!cursor.moveToFirst()) { return DownloadManager.STATUS_FAILED; }
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            return cursor.getInt(columnIndex);
        } finally { cursor.close(); }
    }

    private void deleteDownload(long downloadID) {
        mDownloadManager.remove(downloadID);
    }


    /**
     * Broadcast receiver for downloads completion. Receives broadcasts from the DownloadManager
     * and copies the downloaded file to another location.
     */
    public class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(TextUtils.equals(intent.getAction(), DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // -1 marks a broadcast without a download ID.
                long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1); if(downloadID < 0) { return; }

                // Only downloads registered by this downloader are handled
                DownloadInfo downloadInfo;
                synchronized (mDownloadInfoMap) { downloadInfo = mDownloadInfoMap.remove(downloadID); }
                if (downloadInfo == null) { return; }

                boolean success = false;
                if (downloadStatus(downloadID) == DownloadManager.STATUS_SUCCESSFUL) {
                    success = copyToDestination(downloadInfo);
                    // After a failed copy the finished entry stays, so a later download() of the
                    // same URL finds STATUS_SUCCESSFUL and retries the copy.
                    if(success) { deleteDownload(downloadID); }
                }
                onDownloadComplete(success, downloadInfo);
            }
        }
    }
}
