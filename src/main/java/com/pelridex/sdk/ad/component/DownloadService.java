/*
 * Downloads one APK per start() call inside a started service. start() registers the callback in a
 * static map under a fresh id and puts only the id, URL, path and name in the Intent.
 * onStartCommand takes the callback back out and runs download() on its own thread. All results
 * are posted to the main thread, so onStarted, every onProgress, and then onFinished or onFailed
 * arrive there in that order. A counter of running downloads stops the service after the last one
 * ends.
 */
package com.pelridex.sdk.ad.component;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads an ad's APK off the main thread into a temporary file that is renamed into place once
 * it is whole. The caller's callback hears of it on the main thread.
 */
public class DownloadService extends Service {

    public interface DownloadCallback {
        void onStarted(long id, String url, String name);

        void onProgress(long finished, long total);

        void onFinished(long id, String url, String name);

        void onFailed(String url, String name);
    }

    /**
     * Callbacks cannot travel in an Intent, so they wait here between start() and onStartCommand.
     * Each one is removed as soon as it is claimed.
     */
    private static final Map<Long, DownloadCallback> CALLBACKS = new HashMap<>();
    /**
     * Pre-incremented, so the first id is 1, and 0, the default of getLongExtra, never names a
     * registered callback.
     */
    private static long nextId;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Touched only on the main thread, where onStartCommand and the posted result runnables run.
     */
    private int running;

    public static void start(Context context, String url, File file, String name, DownloadCallback callback) {
        long id;
        synchronized (CALLBACKS) {
            id = ++nextId;
            CALLBACKS.put(id, callback);
        }
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("id", id);
        intent.putExtra("url", url);
        intent.putExtra("path", file.getAbsolutePath());
        intent.putExtra("name", name);
        // The callback is already in CALLBACKS before the service can receive this Intent.
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final long id = intent.getLongExtra("id", 0);
        final String url = intent.getStringExtra("url");
        final File file = new File(intent.getStringExtra("path"));
        final String name = intent.getStringExtra("name");
        final DownloadCallback callback;
        synchronized (CALLBACKS) {
            callback = CALLBACKS.remove(id);
        }
        running++;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean done = download(url, file, callback);
                // Results go through the main handler, so the callback never runs on the download
                // thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (done) {
                            callback.onFinished(id, url, name);
                        } else {
                            callback.onFailed(url, name);
                        }
                        // stopSelf with a start id stops the service only when no later start
                        // command has arrived, so a download begun in the meantime keeps it alive.
                        if (--running == 0) {
                            stopSelf(startId);
                        }
                    }
                });
            }
        }).start();
        // Runs on the main thread before onStartCommand returns, and so before any runnable posted
        // to the main handler. onStarted therefore always comes before progress and the result.
        callback.onStarted(id, url, name);
        // If the process is killed, the download is not redelivered.
        return START_NOT_STICKY;
    }

    private boolean download(String url, File file, final DownloadCallback callback) {
        // The data lands in a side file, so the target path appears only when a download has
        // completed; AdHelper treats an existing APK as ready to install.
        File temp = new File(file.getPath() + ".tmp");
        try {
            file.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Integer division keeps only the status class: 404 / 100 is 4 and fails, while 206 /
            // 100 is 2 and passes.
            if (connection.getResponseCode() / 100 != 2) {
                return false;
            }
            // getContentLength returns -1 when the length is unknown, and the max turns that into
            // 0 for onProgress.
            final long total = Math.max(connection.getContentLength(), 0); // 0 when unknown
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                long finished = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    finished += read;
                    // Copied into a final local, because the posted runnable needs the count at
                    // this moment, not the later one.
                    final long progress = finished;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onProgress(progress, total);
                        }
                    });
                }
            } finally {
                out.close();
                in.close();
            }
            // Success means the rename worked, and only then does the target file exist.
            return temp.renameTo(file);
        } catch (IOException e) {
            // Drops a partial file on a read or write error. A non-2xx answer returns before the
            // file is ever created.
            temp.delete();
            return false;
        }
    }
}
