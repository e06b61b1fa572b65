/*
 * Sends HTTP GET requests through open, which throws when the status is outside 200 to 299.
 * download streams the body to a file, reporting progress to a listener that can stop it. readText
 * returns the body as UTF-8 text. Both disconnect the connection when they finish or fail.
 */
package com.mivorio.dev628627.app956934;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Plain HTTP GET requests.
 */
final class HttpDownloader {
    /**
     * download calls setTotalBytes once before reading and getBufferSize once to size the buffer.
     * It then calls reportProgress after each chunk with the running byte total.
     */
    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        /** Returns true when the download should stop. */
        boolean reportProgress(long downloadedBytes);

        int getBufferSize();
    }

    private HttpDownloader() {
    }

    private static HttpURLConnection open(String url, String acceptHeader) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        // getResponseCode sends the request. A 404, for example, disconnects and throws
        // IOException with the message HTTP 404.
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            connection.disconnect();
            throw new IOException("HTTP " + code);
        }
        return connection;
    }

    /**
     * Fetches fromUri into toFile through a ".part" file. A stop requested by the listener
     * deletes the part file and returns normally.
     */
    static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        HttpURLConnection connection = open(fromUri, acceptHeader);
        try {
            String contentType = connection.getContentType();
            // The media type is the part before any parameters, trimmed and lower-cased, so
            // "Text/HTML; charset=UTF-8" becomes "text/html". A missing header gives an empty
            // string, which is still checked against the list.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable media type " + mimeType);
            }
            if (listener != null) {
                // getContentLengthLong gives -1 when the server sends no length, so the listener
                // must accept an unknown total.
                listener.setTotalBytes(connection.getContentLengthLong());
            }
            // Bytes go to the part file first, so toFile appears only after the whole body has
            // been read.
            File partFile = new File(toFile.getPath() + ".part");
            byte[] buffer = new byte[listener != null ? listener.getBufferSize() : 64 * 1024];
            long downloaded = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    if (listener != null && listener.reportProgress(downloaded)) {
                        // The stream is closed before the delete, ahead of the try-with-resources
                        // close, so the part file is no longer open when it is removed.
                        out.close();
                        partFile.delete();
                        return;
                    }
                }
            }
            // A failed rename leaves the part file in place and reports the target path.
            if (!partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Reads the body of url as UTF-8 text. */
    static String readText(String url) throws IOException {
        HttpURLConnection connection = open(url, null);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
