/*
 * Fetches remote files to local paths and broadcasts each step. onHandleIntent runs queued
 * requests one after another on the worker thread. onStartCommand runs on the main thread and
 * writes cancel times into the shared map. onDestroy sets the stopped flag, and the copy loop
 * polls both through isCancelled between reads. Every outcome goes out as a local broadcast built
 * by answer.
 */
package com.mivorio.dev385961.app363321;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time. The body goes to a ".part" file
 * that is moved to TO_PATH only when complete, so a file at TO_PATH is always a whole download.
 * Every answer carries the request's extras back: DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES, 0 when unknown), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE).
 */
public class FileDownloader extends IntentService {
    /**
     * A CANCEL names FROM_URI and may carry TIMESTAMP. Without one, the current time is used,
     * which cancels every request for that uri stamped up to now.
     */
    static final String ACTION_CANCEL = "com.mivorio.dev385961.app363321.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.mivorio.dev385961.app363321.extra.";
    /**
     * Answer actions are this prefix plus the result name, such as "...broadcast.DOWNLOADED".
     */
    private static final String BROADCAST = "com.mivorio.dev385961.app363321.FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Latest CANCEL time per source uri, taken in onStartCommand so it reaches a running
     * download. A download whose request TIMESTAMP is not later is cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    // Set when the service is destroyed: a running download stops as cancelled
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // A later CANCEL for the same uri replaces the earlier time.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // A CANCEL goes through the queue too (doing nothing there), so the service stops only
        // after the work it was started for
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    private boolean isCancelled(String uri, long requestTime) {
        Long cancelTime = cancelTimes.get(uri);
        // A request stamped 1000 and a cancel stamped 1000 give cancelled, since 1000 >= 1000. A
        // request stamped 1001 afterwards downloads normally.
        return stopped || (cancelTime != null && cancelTime >= requestTime);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String from = request.getStringExtra(EXTRA + "FROM_URI");
        String to = request.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP counts as 0, so any recorded cancel for its uri stops it.
        long requestTime = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (from == null || from.length() == 0 || to == null || to.length() == 0) {
            sendError(request, getString(R.string.cache_download_no_source));
            return;
        }
        File target = new File(to);
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            sendError(request, getString(R.string.cache_download_file_exists, to));
            return;
        }
        // Checked before connecting, so a request cancelled while still queued sends only
        // CANCELLED and no DOWNLOADING.
        if (isCancelled(from, requestTime)) {
            send(answer(request, "CANCELLED"));
            return;
        }
        send(answer(request, "DOWNLOADING"));

        // The part file sits beside the target, for example "song.mp3.part", so the final rename
        // stays within one folder.
        File part = new File(to + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }

            // getResponseCode sends the request. Any final code outside 200..299, such as 404,
            // ends as ERROR and no file is written.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                sendError(request, getString(R.string.cache_download_http_error, code, from));
                return;
            }
            // A response with no Content-Type skips the refused-type check.
            String type = mediaType(connection.getContentType());
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                for (String refusedType : refused) {
                    if (type.equalsIgnoreCase(refusedType)) {
                        sendError(request, getString(R.string.cache_download_refused_type, type));
                        return;
                    }
                }
            }

            // getContentLength returns -1 when the length is unknown or too large for an int;
            // clamping turns that into TOTAL_BYTES 0.
            long total = Math.max(connection.getContentLength(), 0);
            File folder = target.getParentFile();
            if (folder != null) {
                // The mkdirs result is not checked; if the folder cannot be made, the
                // FileOutputStream below throws and the download ends as ERROR.
                folder.mkdirs();
            }
            long done = 0;
            long lastProgress = -1;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Polled after each read, so a cancel takes effect within one read of up to 16
                    // KB, or once the 30 s read timeout passes.
                    if (isCancelled(from, requestTime)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.elapsedRealtime();
                    // lastProgress -1 makes the first chunk always report, and later chunks report
                    // only after 500 ms, so a 10 s download sends about 20 PROGRESS answers.
                    if (lastProgress < 0 || now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        Intent progress = answer(request, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            if (cancelled) {
                // Partial data is thrown away, and an existing target is left untouched.
                part.delete();
                send(answer(request, "CANCELLED"));
                return;
            }
            // The old file is removed first because renameTo can fail when the destination exists;
            // this is the OVERWRITE case.
            if (target.exists()) {
                target.delete();
            }
            if (!part.renameTo(target)) {
                throw new IOException("cannot move " + part + " to " + to);
            }
            send(answer(request, "DOWNLOADED"));
        } catch (IOException e) {
            // Timeouts, a malformed URL and a failed rename all land here, so the part file is
            // removed and ERROR carries the exception message.
            part.delete();
            sendError(request, getString(R.string.cache_download_failed, String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                // This also runs on the early ERROR returns inside the try.
                connection.disconnect();
            }
        }
    }

    // "text/html; charset=utf-8" gives "text/html"
    private static String mediaType(String contentType) {
        if (contentType == null) {
            return null;
        }
        int semicolon = contentType.indexOf(';');
        // Locale.US keeps the lower-casing the same whatever the device language.
        return (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.US);
    }

    private static Intent answer(Intent request, String result) {
        Intent answer = new Intent(BROADCAST + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, so receivers can match an answer by FROM_URI, TO_PATH or
        // any extra they added.
        answer.putExtras(request);
        return answer;
    }

    private void sendError(Intent request, String message) {
        Intent error = answer(request, "ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(error);
    }

    private void send(Intent intent) {
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
