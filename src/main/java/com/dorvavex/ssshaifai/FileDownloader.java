/*
 * Handles one download per intent on the worker thread. It opens the URI and rejects a non-200
 * response or a listed MIME type. It then streams the body to the target path, broadcasting
 * DOWNLOADING, then PROGRESS per chunk, then DOWNLOADED, CANCELLED or ERROR. Each broadcast copies
 * the request's extras, so a receiver can match it to its URI and path.
 */
package com.dorvavex.ssshaifai;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads a file over HTTP to a path, broadcasting its progress and result;
 * every broadcast carries the extras of the request.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.dorvavex.ssshaifai.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.dorvavex.ssshaifai.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.dorvavex.ssshaifai.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.dorvavex.ssshaifai.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dorvavex.ssshaifai.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.dorvavex.ssshaifai.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.dorvavex.ssshaifai.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.dorvavex.ssshaifai.extra.TOTAL_BYTES";

    /**
     * Written by onDestroy on the main thread and polled by the copy loop, hence volatile.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * The action is BROADCAST plus a suffix, for example the prefix followed by PROGRESS, with
     * every request extra attached.
     */
    private Intent broadcast(Intent request, String action) {
        Intent broadcast = new Intent(BROADCAST + action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        return broadcast;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // Sent before connecting, so it goes out even when the download then fails.
        broadcaster.sendBroadcast(broadcast(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // A 404, for example, throws "404 Not Found", which the catch turns into an ERROR
                // broadcast carrying that message.
                throw new IOException(code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Parameters are cut off and the type lowercased before the lookup, so "text/html;
            // charset=utf-8" is checked as "text/html"; the list must hold lowercase types.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            long bytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // cancelled is checked before each read, so a destroy stops the copy after the
                // current chunk.
                for (int count; !cancelled && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // One broadcast per read, each with the running total: reads of 8192 and 100
                    // bytes give 8192 and then 8292.
                    broadcaster.sendBroadcast(broadcast(intent, "PROGRESS")
                            .putExtra(EXTRA_PROGRESS_BYTES, bytes).putExtra(EXTRA_TOTAL_BYTES, total));
                }
            }
            if (cancelled) {
                file.delete();
                broadcaster.sendBroadcast(broadcast(intent, "CANCELLED"));
            } else {
                broadcaster.sendBroadcast(broadcast(intent, "DOWNLOADED"));
            }
        } catch (IOException e) {
            // Removes any partly written file; delete only returns false if none was created.
            file.delete();
            broadcaster.sendBroadcast(broadcast(intent, "ERROR").putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
