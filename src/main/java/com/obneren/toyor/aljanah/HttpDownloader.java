/*
 * Checks the status and content type before it creates the target file, then copies the body
 * through an 8 KiB buffer. Progress is reported at most once per chunk, with one last report for
 * any remainder. A true answer from onProgress stops the copy and removes the file, and the
 * connection is disconnected whichever way the method ends.
 */
package com.obneren.toyor.aljanah;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HttpURLConnection, reporting progress to a DownloadCallback.
 */
final class HttpDownloader {

    interface DownloadCallback {
        int getChunkSize();

        /** Returns true to stop the download. */
        boolean onProgress(long downloadedBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    static void download(String fromUri, File target, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            // For example, 200 and 206 pass, while 304 or 404 throw before the target file is
            // opened, so no file is created for them.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after the media type are dropped, so "text/html; charset=utf-8" is
                // looked up as "text/html". A missing header or a null collection skips the check.
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            // getContentLengthLong is -1 when the length is unknown, so the callback gets 0 in
            // that case.
            callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                // After each report the count is reset to 0 rather than reduced by the chunk size.
                // With a chunk size of 10000 and full 8192-byte reads, reports come at 16384, then
                // 32768. A chunk size of 0 or less reports after every read.
                int chunkSize = callback.getChunkSize();
                long downloaded = 0;
                long chunk = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    downloaded += read;
                    chunk += read;
                    if (chunk >= chunkSize) {
                        chunk = 0;
                        // The answer is kept so that the final report below is skipped once the
                        // callback has asked to stop.
                        if (stopped = callback.onProgress(downloaded)) {
                            break;
                        }
                    }
                }
                // Reports the bytes read since the last report. For example, a 20000-byte body
                // with a chunk size of 10000 gives reads of 8192, 8192 and 3616, so reports come
                // at 16384 and then here at 20000.
                if (!stopped && chunk > 0) {
                    stopped = callback.onProgress(downloaded);
                }
            }
            // This check runs after the streams are closed, so the file is no longer open when it
            // is deleted.
            if (stopped) {
                // a partial file would pass for a finished one in a later run
                target.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
