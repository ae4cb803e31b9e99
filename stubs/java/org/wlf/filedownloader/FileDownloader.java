// Stand-in for FileDownloader's FileDownloader: HTTP downloads into the configured folder, recorded in tb_download_file.
package org.wlf.filedownloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.wlf.filedownloader.file_download.db_recorder.DownloadFileDbHelper;
import org.wlf.filedownloader.file_download.http_downloader.HttpDownloader;
import org.wlf.filedownloader.listener.OnDeleteDownloadFileListener;
import org.wlf.filedownloader.listener.OnDeleteDownloadFilesListener;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener.FileDownloadStatusFailReason;
import org.wlf.filedownloader.listener.OnRetryableFileDownloadStatusListener;
import org.wlf.filedownloader.util.NetworkUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class FileDownloader {

    private static final String TABLE = "tb_download_file";
    private static final long PROGRESS_INTERVAL_MS = 300;

    private static FileDownloadConfiguration sConfiguration;
    private static DownloadFileDbHelper sDbHelper;
    private static ExecutorService sExecutor;
    private static Handler sMainHandler;
    private static final List<OnFileDownloadStatusListener> LISTENERS = new CopyOnWriteArrayList<OnFileDownloadStatusListener>();
    /** Waiting or running downloads by record id. */
    private static final Map<Integer, Task> TASKS = new HashMap<Integer, Task>();

    private FileDownloader() {
    }

    public static void init(FileDownloadConfiguration configuration) {
        pauseAll();
        sConfiguration = configuration;
        sDbHelper = new DownloadFileDbHelper(configuration.context);
        sMainHandler = new Handler(Looper.getMainLooper());
        sExecutor = Executors.newFixedThreadPool(configuration.downloadTaskSize, runnable -> {
            Thread thread = new Thread(runnable, "FileDownloader");
            thread.setDaemon(true);
            return thread;
        });
        // Downloads that were under way when the process ended count as paused.
        ContentValues values = new ContentValues();
        values.put("status", DownloadFileInfo.STATUS_PAUSED);
        db().update(TABLE, values, "status IN (?,?,?,?,?)", new String[]{"" + DownloadFileInfo.STATUS_WAITING,
                "" + DownloadFileInfo.STATUS_PREPARING, "" + DownloadFileInfo.STATUS_PREPARED,
                "" + DownloadFileInfo.STATUS_DOWNLOADING, "" + DownloadFileInfo.STATUS_RETRYING});
    }

    public static void registerDownloadStatusListener(OnFileDownloadStatusListener listener) {
        if (listener != null && !LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    public static void unregisterDownloadStatusListener(OnFileDownloadStatusListener listener) {
        LISTENERS.remove(listener);
    }

    public static DownloadFileInfo getDownloadFileByTempPath(String tempFilePath) {
        return tempFilePath == null ? null : find("temp_file_path=?", tempFilePath);
    }

    public static DownloadFileInfo getDownloadFileBySavePath(String savePath) {
        if (savePath == null) {
            return null;
        }
        File file = new File(savePath);
        return find("save_dir=? AND file_name=?", String.valueOf(file.getParent()), file.getName());
    }

    /** Starts (or resumes) the download of url; a url seen before continues its record, a new one gets a record. */
    public static void start(String url) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            final String badUrl = url;
            post(l -> l.onFileDownloadStatusFailed(badUrl, null, new FileDownloadStatusFailReason(
                    FileDownloadStatusFailReason.TYPE_URL_ILLEGAL, "illegal url: " + badUrl)));
            return;
        }
        DownloadFileInfo info = find("url=?", url);
        if (info == null) {
            info = create(url);
        } else if (info.status == DownloadFileInfo.STATUS_COMPLETED && new File(info.getFilePath()).isFile()) {
            final DownloadFileInfo done = info;
            post(l -> l.onFileDownloadStatusCompleted(done));
            return;
        }
        Task task = new Task(info);
        synchronized (TASKS) {
            if (TASKS.containsKey(info.id)) {
                return;
            }
            TASKS.put(info.id, task);
        }
        info.status = DownloadFileInfo.STATUS_WAITING;
        save(info);
        final DownloadFileInfo waiting = info.copy();
        post(l -> l.onFileDownloadStatusWaiting(waiting));
        sExecutor.execute(task);
    }

    public static void pause(String url) {
        DownloadFileInfo info = url == null ? null : find("url=?", url);
        if (info != null) {
            stop(info.id, false);
        }
    }

    public static void pauseAll() {
        List<Integer> ids;
        synchronized (TASKS) {
            ids = new ArrayList<Integer>(TASKS.keySet());
        }
        for (Integer id : ids) {
            stop(id, false);
        }
    }

    public static void delete(String url, boolean deleteDownloadedFile, final OnDeleteDownloadFileListener listener) {
        final DownloadFileInfo info = url == null ? null : find("url=?", url);
        if (info == null) {
            final String missing = url;
            sMainHandler.post(() -> listener.onDeleteDownloadFileFailed(null,
                    new OnDeleteDownloadFileListener.DeleteDownloadFileFailReason("no download of " + missing)));
            return;
        }
        sMainHandler.post(() -> listener.onDeleteDownloadFilePrepared(info));
        if (remove(info, deleteDownloadedFile)) {
            sMainHandler.post(() -> listener.onDeleteDownloadFileSuccess(info));
        } else {
            sMainHandler.post(() -> listener.onDeleteDownloadFileFailed(info,
                    new OnDeleteDownloadFileListener.DeleteDownloadFileFailReason("record not deleted")));
        }
    }

    public static void delete(List<String> urls, boolean deleteDownloadedFile, final OnDeleteDownloadFilesListener listener) {
        final List<DownloadFileInfo> needDelete = new ArrayList<DownloadFileInfo>();
        for (String url : urls) {
            DownloadFileInfo info = url == null ? null : find("url=?", url);
            if (info != null) {
                needDelete.add(info);
            }
        }
        sMainHandler.post(() -> listener.onDeleteDownloadFilesPrepared(needDelete));
        final List<DownloadFileInfo> deleted = new ArrayList<DownloadFileInfo>();
        List<DownloadFileInfo> skipped = new ArrayList<DownloadFileInfo>();
        for (final DownloadFileInfo info : needDelete) {
            final List<DownloadFileInfo> deletedSoFar = new ArrayList<DownloadFileInfo>(deleted);
            final List<DownloadFileInfo> skippedSoFar = new ArrayList<DownloadFileInfo>(skipped);
            sMainHandler.post(() -> listener.onDeletingDownloadFiles(needDelete, deletedSoFar, skippedSoFar, info));
            (remove(info, deleteDownloadedFile) ? deleted : skipped).add(info);
        }
        sMainHandler.post(() -> listener.onDeleteDownloadFilesCompleted(needDelete, deleted));
    }

    private static boolean remove(DownloadFileInfo info, boolean deleteDownloadedFile) {
        stop(info.id, true);
        if (deleteDownloadedFile) {
            new File(info.getTempFilePath()).delete();
            new File(info.getFilePath()).delete();
        }
        return db().delete(TABLE, "_id=?", new String[]{"" + info.id}) > 0;
    }

    private static void stop(Integer id, boolean deleted) {
        Task task;
        synchronized (TASKS) {
            task = TASKS.get(id);
            if (task == null) {
                return;
            }
            task.stopped = true;
            task.deleted = deleted;
            if (!task.running) {
                task.end(DownloadFileInfo.STATUS_PAUSED, null);
                return;
            }
        }
        HttpURLConnection connection = task.connection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    /** A new record; the file name is the url's last path segment, made unique in the folder. */
    private static DownloadFileInfo create(String url) {
        String dir = new File(sConfiguration.fileDownloadDir).getPath();
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "download";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; find("save_dir=? AND file_name=?", dir, name) != null || new File(dir, name).exists()
                || new File(dir, name + ".temp").exists(); i++) {
            name = base + "(" + i + ")" + extension;
        }
        DownloadFileInfo info = new DownloadFileInfo(url, dir, name);
        info.id = (int) db().insert(TABLE, null, info.getContentValues());
        return info;
    }

    private static DownloadFileInfo find(String where, String... args) {
        Cursor cursor = db().query(TABLE, null, where, args, null, null, "_id DESC", "1");
        try {
            return cursor.moveToFirst() ? new DownloadFileInfo(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /** Writes the progress columns of a record (its url is left as the record has it). */
    private static void save(DownloadFileInfo info) {
        ContentValues values = new ContentValues();
        values.put("file_size", info.fileSize);
        values.put("downloaded_size", info.downloadedSize);
        values.put("status", info.status);
        db().update(TABLE, values, "_id=?", new String[]{"" + info.id});
    }

    private static SQLiteDatabase db() {
        if (sDbHelper == null) {
            throw new IllegalStateException("FileDownloader.init was not called");
        }
        return sDbHelper.getWritableDatabase();
    }

    private interface Call {
        void on(OnFileDownloadStatusListener listener);
    }

    /** Calls every status listener on the main thread. */
    private static void post(final Call call) {
        sMainHandler.post(() -> {
            for (OnFileDownloadStatusListener listener : LISTENERS) {
                call.on(listener);
            }
        });
    }

    private static final class Task implements Runnable {

        final DownloadFileInfo info;
        volatile boolean stopped;
        volatile boolean deleted;
        volatile HttpURLConnection connection;
        boolean running;

        Task(DownloadFileInfo info) {
            this.info = info;
        }

        @Override
        public void run() {
            synchronized (TASKS) {
                if (stopped) {
                    return;
                }
                running = true;
            }
            for (int retried = 0; ; retried++) {
                try {
                    download();
                    end(stopped ? DownloadFileInfo.STATUS_PAUSED : DownloadFileInfo.STATUS_COMPLETED, null);
                    return;
                } catch (FileDownloadStatusFailReason reason) {
                    boolean network = FileDownloadStatusFailReason.TYPE_NETWORK_TIMEOUT.equals(reason.getType())
                            || FileDownloadStatusFailReason.TYPE_NETWORK_DENIED.equals(reason.getType());
                    if (stopped || !network || retried >= sConfiguration.retryDownloadTimes) {
                        end(stopped ? DownloadFileInfo.STATUS_PAUSED : DownloadFileInfo.STATUS_ERROR, reason);
                        return;
                    }
                    retry(retried + 1);
                    DownloadFileInfo stored = find("_id=?", "" + info.id);
                    if (stored == null || stopped) {
                        end(DownloadFileInfo.STATUS_PAUSED, null);
                        return;
                    }
                    info.url = stored.url;
                }
            }
        }

        /** Reports the retry and waits (a few seconds at most) for the listeners, which may change the url. */
        private void retry(final int times) {
            info.status = DownloadFileInfo.STATUS_RETRYING;
            save(info);
            final DownloadFileInfo retrying = info.copy();
            final CountDownLatch latch = new CountDownLatch(1);
            sMainHandler.post(() -> {
                try {
                    for (OnFileDownloadStatusListener listener : LISTENERS) {
                        if (listener instanceof OnRetryableFileDownloadStatusListener) {
                            ((OnRetryableFileDownloadStatusListener) listener).onFileDownloadStatusRetrying(retrying, times);
                        }
                    }
                } finally {
                    latch.countDown();
                }
            });
            try {
                latch.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        /** Leaves the task list, records the final status and tells the listeners (not for a deleted download). */
        void end(int status, final FileDownloadStatusFailReason reason) {
            synchronized (TASKS) {
                if (TASKS.get(info.id) == this) {
                    TASKS.remove(info.id);
                }
            }
            if (deleted) {
                return;
            }
            info.status = status;
            save(info);
            final DownloadFileInfo ended = info.copy();
            if (status == DownloadFileInfo.STATUS_COMPLETED) {
                post(l -> l.onFileDownloadStatusCompleted(ended));
            } else if (status == DownloadFileInfo.STATUS_PAUSED) {
                post(l -> l.onFileDownloadStatusPaused(ended));
            } else {
                if (sConfiguration.debugMode) {
                    android.util.Log.d("FileDownloader", ended.url + ": " + reason.getType() + " " + reason.getMessage());
                }
                post(l -> l.onFileDownloadStatusFailed(ended.url, ended, reason));
            }
        }

        /** One attempt: connects, appends to the temp file and renames it when complete; returns early when stopped. */
        private void download() throws FileDownloadStatusFailReason {
            info.status = DownloadFileInfo.STATUS_PREPARING;
            save(info);
            final DownloadFileInfo preparing = info.copy();
            post(l -> l.onFileDownloadStatusPreparing(preparing));
            if (!NetworkUtil.isNetworkAvailable(sConfiguration.context)) {
                throw new FileDownloadStatusFailReason(FileDownloadStatusFailReason.TYPE_NETWORK_DENIED, "no network");
            }
            File temp = new File(info.tempFilePath);
            File dir = temp.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new FileDownloadStatusFailReason(FileDownloadStatusFailReason.TYPE_STORAGE_SPACE_CAN_NOT_WRITE,
                        "cannot create " + dir);
            }
            long from = temp.isFile() && temp.length() == info.downloadedSize ? info.downloadedSize : 0;
            InputStream in = null;
            OutputStream out = null;
            try {
                connection = HttpDownloader.open(info.url, from, sConfiguration.connectTimeout);
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    from = 0;
                }
                long length = connection.getContentLengthLong();
                info.fileSize = length < 0 ? -1 : from + length;
                info.downloadedSize = from;
                if (length > 0 && dir.getUsableSpace() < length) {
                    throw new FileDownloadStatusFailReason(FileDownloadStatusFailReason.TYPE_STORAGE_SPACE_IS_FULL,
                            "need " + length + " bytes in " + dir);
                }
                info.status = DownloadFileInfo.STATUS_PREPARED;
                save(info);
                final DownloadFileInfo prepared = info.copy();
                post(l -> l.onFileDownloadStatusPrepared(prepared));
                info.status = DownloadFileInfo.STATUS_DOWNLOADING;
                in = connection.getInputStream();
                try {
                    out = new FileOutputStream(temp, from > 0);
                } catch (IOException e) {
                    throw new FileDownloadStatusFailReason(FileDownloadStatusFailReason.TYPE_STORAGE_SPACE_CAN_NOT_WRITE,
                            e.getMessage());
                }
                byte[] buffer = new byte[8192];
                long lastTime = System.nanoTime() / 1000000;
                long lastSize = info.downloadedSize;
                int read;
                while (!stopped && (read = in.read(buffer)) != -1) {
                    try {
                        out.write(buffer, 0, read);
                    } catch (IOException e) {
                        throw new FileDownloadStatusFailReason(FileDownloadStatusFailReason.TYPE_STORAGE_SPACE_CAN_NOT_WRITE,
                                e.getMessage());
                    }
                    info.downloadedSize += read;
                    long now = System.nanoTime() / 1000000;
                    if (now - lastTime >= PROGRESS_INTERVAL_MS) {
                        final float speed = (info.downloadedSize - lastSize) / 1024f / ((now - lastTime) / 1000f);
                        final long remaining = info.fileSize > 0 && speed > 0
                                ? (long) ((info.fileSize - info.downloadedSize) / 1024f / speed * 1000) : -1;
                        save(info);
                        final DownloadFileInfo downloading = info.copy();
                        post(l -> l.onFileDownloadStatusDownloading(downloading, speed, remaining));
                        lastTime = now;
                        lastSize = info.downloadedSize;
                    }
                }
                out.close();
                if (stopped) {
                    return;
                }
                if (info.fileSize < 0) {
                    info.fileSize = info.downloadedSize;
                } else if (info.downloadedSize < info.fileSize) {
                    throw new FileDownloadStatusFailReason(FileDownloadStatusFailReason.TYPE_NETWORK_TIMEOUT,
                            "connection closed at " + info.downloadedSize + " of " + info.fileSize + " bytes");
                }
                File saved = new File(info.getFilePath());
                saved.delete();
                if (!temp.renameTo(saved)) {
                    throw new FileDownloadStatusFailReason(FileDownloadStatusFailReason.TYPE_SAVE_FILE_NOT_EXIST,
                            "cannot rename " + temp + " to " + saved);
                }
            } catch (HttpDownloader.HttpDownloadException e) {
                int code = e.getResponseCode();
                String type = code == HttpURLConnection.HTTP_NOT_FOUND ? FileDownloadStatusFailReason.TYPE_HTTP_FILE_NOT_EXIST
                        : code >= 400 ? e.getType() : FileDownloadStatusFailReason.TYPE_BAD_HTTP_RESPONSE_CODE;
                throw new FileDownloadStatusFailReason(type, e.getMessage());
            } catch (MalformedURLException e) {
                throw new FileDownloadStatusFailReason(FileDownloadStatusFailReason.TYPE_URL_ILLEGAL, e.getMessage());
            } catch (UnknownHostException | ConnectException e) {
                throw new FileDownloadStatusFailReason(FileDownloadStatusFailReason.TYPE_NETWORK_DENIED, e.toString());
            } catch (IOException e) {
                throw new FileDownloadStatusFailReason(FileDownloadStatusFailReason.TYPE_NETWORK_TIMEOUT, e.toString());
            } finally {
                close(in);
                close(out);
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            }
        }

        private static void close(Closeable closeable) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                    // already closed or broken; nothing left to do
                }
            }
        }
    }
}
