/*
 * Background HTTP helpers that share one cached thread pool. get() does the blocking fetch.
 * sendRequest hands its result back as text on the worker thread. loadImage decodes off the main
 * thread and posts only the decoded result to the view. getCachedFile maps a URL to a file in a
 * given directory, named by the URL's MD5.
 */
package com.pelridex.sdk.ad.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.pelridex.sdk.ad.widget.GifView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests to the ad server, all off the main thread.
 */
public class HttpUtil {

    public interface Callback {
        void onSuccess(String response);

        void onFailure(Exception e);
    }

    /**
     * A cached pool creates threads as needed, so concurrent requests do not wait for each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Posts image results to the main thread, where views may be touched.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * A GET with the given User-Agent. The callback runs on the worker thread: the body on a 2xx
     * answer, else the error.
     */
    public static void sendRequest(final String url, final String userAgent, final Callback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The decode and onSuccess share the try, so an exception thrown inside
                    // onSuccess also reaches onFailure.
                    callback.onSuccess(new String(get(url, userAgent), Charset.forName("UTF-8")));
                } catch (Exception e) {
                    callback.onFailure(e);
                }
            }
        });
    }

    /**
     * Shows defaultResId at once (when it is not 0), then the fetched image. Into a GifView a GIF
     * goes as its movie, anything else as its bitmap.
     */
    public static void loadImage(final String url, int defaultResId, final ImageView imageView) {
        // 0 means no placeholder, and the view keeps whatever it already showed.
        if (defaultResId != 0) {
            imageView.setImageResource(defaultResId);
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                byte[] data;
                try {
                    data = get(url, null);
                } catch (IOException e) {
                    // A failed fetch changes nothing, so the placeholder, if any, stays.
                    return;
                }
                // decoded here, off the main thread, which only gets the result
                final Movie movie = imageView instanceof GifView && new String(data, 0, Math.min(4, data.length)).equals("GIF8")
                        ? Movie.decodeByteArray(data, 0, data.length) : null;
                // Non-GIF data, and any data meant for a plain ImageView, is decoded as a bitmap.
                final Bitmap bitmap = movie == null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
                // Data that neither decoder accepts is dropped silently.
                if (movie == null && bitmap == null) {
                    return;
                }
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (movie != null) {
                            ((GifView) imageView).movie = movie;
                            // The movie goes into the view's field rather than being set as an
                            // image, so invalidate asks for a redraw.
                            imageView.invalidate();
                            return;
                        }
                        // On a GifView the bitmap is also kept in the view's own field, besides
                        // being set as the image.
                        if (imageView instanceof GifView) {
                            ((GifView) imageView).bitmap = bitmap;
                        }
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    /**
     * The cached copy of url in dir (named by the MD5 of the url) when there is one, else url.
     */
    public static String getCachedFile(File dir, String url) {
        // The same URL always maps to the same 32-character hex name.
        File file = new File(dir, md5(url));
        return file.exists() ? file.getAbsolutePath() : url;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            // BigInteger drops leading zero bytes, so %032x pads them back: a digest starting with
            // byte 0x0a still yields 32 digits beginning "0a".
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] get(String url, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // loadImage passes null, so images go out with the connection's default User-Agent.
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        try {
            int code = connection.getResponseCode();
            // For example, 500 / 100 is 5, which throws an IOException naming the code and the
            // URL.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } finally {
            // Runs on success and on error alike, so every call disconnects its connection.
            connection.disconnect();
        }
    }
}
