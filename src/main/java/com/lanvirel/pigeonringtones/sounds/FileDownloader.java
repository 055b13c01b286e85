/*
 * Each request runs in turn on the IntentService worker. The checks that refuse a job come first:
 * an existing file without OVERWRITE, an HTTP status outside 200 to 299, and a listed MIME type.
 * Each is raised as an IOException, so the single catch reports ERROR with its message. Only after
 * these is DOWNLOADING sent and the body copied, with the cancel flag checked on each buffer.
 * Every reply is built by result(), so all carry FROM_URI for the receiver to match.
 */
package com.lanvirel.pigeonringtones.sounds;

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

// Downloads FROM_URI to the file TO_PATH on its worker thread and broadcasts DOWNLOADING, then
// DOWNLOADED, ERROR or, when the service is stopped during the transfer, CANCELLED.
public class FileDownloader extends IntentService {

    // Set by onDestroy; the transfer in progress stops at its next read.
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String from_uri = intent.getStringExtra("com.lanvirel.pigeonringtones.sounds.extra.FROM_URI");
        String to_path = intent.getStringExtra("com.lanvirel.pigeonringtones.sounds.extra.TO_PATH");
        String accept = intent.getStringExtra("com.lanvirel.pigeonringtones.sounds.extra.ACCEPT_HEADER");
        boolean autoplay = intent.getBooleanExtra("com.lanvirel.pigeonringtones.sounds.extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra("com.lanvirel.pigeonringtones.sounds.extra.OVERWRITE", false);
        // A missing list means no type is refused.
        ArrayList<String> unacceptable_mime_types = intent.getStringArrayListExtra("com.lanvirel.pigeonringtones.sounds.extra.UNACCEPTABLE_MIME_TYPES");

        File file = new File(to_path);
        // Only a file that this download opened is removed after a failure or a cancel.
        boolean opened = false;
        HttpURLConnection connection = null;
        try {
            // Refused before any network traffic. opened is still false, so the catch leaves the
            // existing file untouched.
            if (!overwrite && file.exists())
                throw new IOException("File already exists: " + to_path);
            connection = (HttpURLConnection) new URL(from_uri).openConnection();
            // Accept is sent only when the caller supplied one.
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request and waits for the status line.
            int code = connection.getResponseCode();
            // Example: a 404 becomes "HTTP 404", the server's reason phrase and the uri, which
            // reaches the receiver as ERROR_MESSAGE.
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from_uri);
            String type = connection.getContentType();
            // Only the media type is compared: "text/html; charset=utf-8" is split at ';' and
            // trimmed to "text/html". The list lookup is exact, so it is case sensitive.
            if (type != null && unacceptable_mime_types != null
                    && unacceptable_mime_types.contains(type.split(";")[0].trim()))
                throw new IOException("Unacceptable MIME type " + type + ": " + from_uri);

            // Sent before the body stream is opened, so DOWNLOADING can still be followed by ERROR
            // if getInputStream or a read fails.
            Intent res = result("DOWNLOADING", from_uri);
            res.putExtra("com.lanvirel.pigeonringtones.sounds.extra.TO_PATH", to_path);
            sendBroadcast(res);

            // FileOutputStream creates or truncates the target. opened turns true only after both
            // streams exist, so a failure to open either leaves nothing to delete.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                opened = true;
                byte[] buffer = new byte[8192];
                int n;
                // The flag is checked before each read, so a stop takes effect only after the read
                // in progress returns. That read can block until the server sends more data.
                while (!cancelled && (n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
            }
            // A cancelled copy leaves the loop without an exception, so the partial file is
            // removed here rather than in the catch. No progress broadcasts are ever sent.
            if (cancelled) {
                file.delete();
                sendBroadcast(result("CANCELLED", from_uri));
                return;
            }
            res = result("DOWNLOADED", from_uri);
            res.putExtra("com.lanvirel.pigeonringtones.sounds.extra.TO_PATH", to_path);
            // AUTOPLAY is only echoed from the request; this service never plays anything.
            res.putExtra("com.lanvirel.pigeonringtones.sounds.extra.AUTOPLAY", autoplay);
            sendBroadcast(res);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            if (opened)
                file.delete();
            Intent res = result("ERROR", from_uri);
            // Some IOExceptions carry no message; toString then gives at least the exception
            // class.
            res.putExtra("com.lanvirel.pigeonringtones.sounds.extra.ERROR_MESSAGE",
                    (ioe.getMessage() != null) ? ioe.getMessage() : ioe.toString());
            sendBroadcast(res);
        } finally {
            // Runs on every path, including the early return after a cancel and the ERROR path.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Makes a reply whose action is the FileDownloader.broadcast prefix plus the given name, in
     * the default category, with FROM_URI set; callers add TO_PATH and other extras.
     */
    private Intent result(String broadcast, String from_uri) {
        Intent res = new Intent();
        res.setAction("com.lanvirel.pigeonringtones.sounds.FileDownloader.broadcast." + broadcast);
        res.addCategory(Intent.CATEGORY_DEFAULT);
        res.putExtra("com.lanvirel.pigeonringtones.sounds.extra.FROM_URI", from_uri);
        return res;
    }
}
