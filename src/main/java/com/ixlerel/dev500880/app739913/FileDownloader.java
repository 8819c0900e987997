/*
 * Cancel requests are handled in onStartCommand on the calling thread, which stores a time in
 * cancelTimes. Download requests are handled in onHandleIntent on the service's single worker
 * thread, which reads that map before starting and again after every read. The worker first checks
 * for a cancel, then for an existing target file, then opens the connection and checks the status
 * and content type. It streams the body into the part file, sending progress broadcasts along the
 * way, and finishes by renaming the part file. Every result is sent as a local broadcast whose
 * action ends in the result name.
 */
package com.ixlerel.dev500880.app739913;

import android.app.IntentService;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. Every answer carries the
 * request's extras: DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED,
 * CANCELLED or ERROR (ERROR_MESSAGE). The data goes to a ".part" file beside TO_PATH and is
 * renamed only when complete, so TO_PATH never holds a partial download.
 */
public class FileDownloader extends IntentService {
    /**
     * Prefix of every extra key this service reads or writes.
     */
    private static final String EXTRA = "com.ixlerel.dev500880.app739913.extra.";
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Time of the latest CANCEL for each cache filename and URI. A download is cancelled when it
     * was requested (TIMESTAMP) no later than that.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The key joins the cache filename and the URI with a newline. A missing extra becomes the
     * text "null", so a cancel without a filename matches only requests that also lack one.
     */
    private static String cancelKey(Intent intent) {
        return intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME") + "\n" + intent.getStringExtra(EXTRA + "FROM_URI");
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(cancelKey(intent));
        // Example: a request stamped 1000 and a cancel stamped 1200 give 1000 <= 1200, so the
        // request is cancelled; a later request stamped 1300 still runs. A request without a
        // TIMESTAMP counts as 0, so any recorded cancel for its key stops it.
        return cancelTime != null && intent.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
    }

    private void send(String result, Intent request, Intent extras) {
        Intent broadcastIntent = new Intent("com.ixlerel.dev500880.app739913.FileDownloader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are added first and the result-specific extras after them, so an
        // extra with the same name is overridden.
        broadcastIntent.putExtras(request);
        if (extras != null) {
            broadcastIntent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private void sendError(Intent request, String message) {
        send("ERROR", request, new Intent().putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    /** A pattern is a MIME type, or a type with "/*" that matches all its subtypes. */
    private static boolean isUnacceptable(String contentType, ArrayList<String> patterns) {
        if (contentType == null || patterns == null) return false;
        String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        for (String pattern : patterns) {
            String p = pattern.toLowerCase(Locale.ROOT);
            if (p.equals(mimeType) || (p.endsWith("/*") && mimeType.startsWith(p.substring(0, p.length() - 1)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * CANCEL is handled here on the calling thread, because the worker may be busy with the
     * download it cancels. The intent is still queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.ixlerel.dev500880.app739913.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A cancel without a TIMESTAMP uses the current time, so it stops every request for
            // that key stamped up to now.
            cancelTimes.put(cancelKey(intent), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents still reach this method from the queue after onStartCommand has recorded
        // them, so they are dropped here.
        if (intent == null || "com.ixlerel.dev500880.app739913.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        if (isCancelled(intent)) {
            send("CANCELLED", intent, null);
            return;
        }
        File file = new File(toPath);
        // An existing target counts as done without any network request, unless OVERWRITE is set.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send("DOWNLOADED", intent, null);
            return;
        }
        send("DOWNLOADING", intent, null);

        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int status = connection.getResponseCode();
            // Only 2xx statuses are accepted; for example, 304 or 404 is reported as an error.
            if (status / 100 != 2) {
                sendError(intent, "HTTP " + status + " " + fromUri);
                return;
            }
            String contentType = connection.getContentType();
            if (isUnacceptable(contentType, intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
                sendError(intent, "Unacceptable content type " + contentType + " " + fromUri);
                return;
            }
            // getContentLength returns -1 when the length is unknown, so TOTAL_BYTES is 0 in that
            // case.
            long totalBytes = Math.max(0, connection.getContentLength());
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always send a progress broadcast, and after that
            // at most one is sent every 500 ms.
            long lastProgressTime = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The cancel check runs after each read and before the write, so a cancel
                    // takes effect within one buffer and that buffer is not written.
                    if (isCancelled(intent)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        send("PROGRESS", intent, new Intent()
                                .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                    }
                }
            }
            // The part file is removed on cancel or on a failed rename, so no partial data is left
            // beside TO_PATH.
            if (cancelled) {
                partFile.delete();
                send("CANCELLED", intent, null);
            } else if (partFile.renameTo(file)) {
                send("DOWNLOADED", intent, null);
            } else {
                partFile.delete();
                sendError(intent, "Unable to write " + toPath);
            }
        } catch (IOException e) {
            // This catches failures in connecting, reading and writing, including a malformed URI,
            // because MalformedURLException is an IOException.
            partFile.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                // This runs on the early returns for a bad status or content type as well.
                connection.disconnect();
            }
        }
    }
}
