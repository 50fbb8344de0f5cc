package com.GalviTia.Jim;

import android.app.IntentService;
import android.content.Intent;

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
 * IntentService that downloads FROM_URI to TO_PATH over HTTP, one request at a time on its worker
 * thread. Each step is sent as a FileDownloader broadcast carrying FROM_URI: DOWNLOADING,
 * PROGRESS, then one of DOWNLOADED, CANCELLED or ERROR. A cancelled or failed download deletes
 * the file it was writing.
 */
public class FileDownloader extends IntentService {
    /**
     * URI of the download running on the worker thread. Written there and read in onStartCommand
     * on the main thread, hence volatile, as is cancelled.
     */
    private volatile String currentURI;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Cancel is handled here because intents queue behind the download being handled. The running
     * download stops before its next read. The intent is still passed to super, and onHandleIntent
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && "com.GalviTia.Jim.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromURI = intent.getStringExtra("com.GalviTia.Jim.extra.FROM_URI");

            if(fromURI != null && fromURI.equals(currentURI)) {
                cancelled = true;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null || "com.GalviTia.Jim.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }

        String fromURI = intent.getStringExtra("com.GalviTia.Jim.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.GalviTia.Jim.extra.TO_PATH");
        File file = new File(toPath);

        // An existing file is kept unless OVERWRITE is set. AudioCacheMap.createLocalPath gives a
        // name that no file holds yet.
        if(!intent.getBooleanExtra("com.GalviTia.Jim.extra.OVERWRITE", false) && file.exists()) {
            broadcastError(fromURI, getString(R.string.error_file_exists, toPath));
            return;
        }

        // cancelled is cleared before currentURI names this download, so a cancel for it is kept.
        cancelled = false;
        currentURI = fromURI;

        Intent downloadingIntent = newBroadcast("com.GalviTia.Jim.FileDownloader.broadcast.DOWNLOADING", fromURI);

        downloadingIntent.putExtra("com.GalviTia.Jim.extra.TO_PATH", toPath);
        sendBroadcast(downloadingIntent);

        String error = null;
        boolean writing = false;
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(fromURI).openConnection();

            String accept = intent.getStringExtra("com.GalviTia.Jim.extra.ACCEPT_HEADER");

            if(accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.GalviTia.Jim.extra.UNACCEPTABLE_MIME_TYPES");

            if(code != HttpURLConnection.HTTP_OK) {
                error = getString(R.string.error_http_status, code, connection.getResponseMessage());
            } else if(contentType != null && unacceptable != null &&
                    unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                // Compared without parameters such as "; charset=utf-8"
                error = getString(R.string.error_unacceptable_type, contentType);
            } else {
                long total = connection.getContentLength();
                long progress = 0;
                long reported = 0;
                byte[] buffer = new byte[8192];
                int count;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);

                writing = true;

                try {
                    while(!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        progress += count;

                        // At most about a hundred PROGRESS broadcasts, and always the last one
                        if(progress - reported >= Math.max(total / 100, 65536) || progress == total) {
                            Intent progressIntent = newBroadcast("com.GalviTia.Jim.FileDownloader.broadcast.PROGRESS", fromURI);

                            progressIntent.putExtra("com.GalviTia.Jim.extra.PROGRESS_BYTES", progress);
                            progressIntent.putExtra("com.GalviTia.Jim.extra.TOTAL_BYTES", total);
                            sendBroadcast(progressIntent);

                            reported = progress;
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            }
        } catch(IOException e) {
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            if(connection != null) {
                connection.disconnect();
            }

            currentURI = null;
        }

        if(cancelled || error != null) {
            if(writing) {
                file.delete();
            }

            if(cancelled) {
                sendBroadcast(newBroadcast("com.GalviTia.Jim.FileDownloader.broadcast.CANCELLED", fromURI));
            } else {
                broadcastError(fromURI, error);
            }
        } else {
            Intent downloadedIntent = newBroadcast("com.GalviTia.Jim.FileDownloader.broadcast.DOWNLOADED", fromURI);

            downloadedIntent.putExtra("com.GalviTia.Jim.extra.TO_PATH", toPath);
            downloadedIntent.putExtra("com.GalviTia.Jim.extra.AUTOPLAY", intent.getBooleanExtra("com.GalviTia.Jim.extra.AUTOPLAY", false));
            sendBroadcast(downloadedIntent);
        }
    }

    private Intent newBroadcast(String action, String fromURI) {
        Intent broadcastIntent = new Intent(action);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.GalviTia.Jim.extra.FROM_URI", fromURI);

        return broadcastIntent;
    }

    private void broadcastError(String fromURI, String message) {
        Intent errorIntent = newBroadcast("com.GalviTia.Jim.FileDownloader.broadcast.ERROR", fromURI);

        errorIntent.putExtra("com.GalviTia.Jim.extra.ERROR_MESSAGE", message);
        sendBroadcast(errorIntent);
    }
}
