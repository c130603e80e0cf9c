/*
 * Fetches the status page of a stream's server on the AsyncTask worker thread and parses it into a
 * TrackInfo. On the main thread it then reports either the info, or an error code followed by
 * TrackInfo.empty(), to the callback. The url and errorCode fields carry the request and its
 * failure from doInBackground to onPostExecute.
 */
package com.E.L.I.lab.dev3939.andapps016;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the status page 7.html of the SHOUTcast server that a live stream comes from. */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallbacks.ItemCallback callback;
    private String url;
    private int errorCode;

    public StreamInfoTask(TrackInfoCallbacks.ItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        url = uris[0];
        HttpURLConnection connection = null;
        try {
            final URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The servers answer with the page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            final int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // Any status other than 200, for example 404, is passed to the callback as it is.
                errorCode = status;
                return null;
            }
            final ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                final byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    page.write(buffer, 0, n);
                }
            }
            final TrackInfo info = TrackInfo.parse(page.toString("UTF-8"));
            if (info == null) {
                // -3 marks a page that was read but did not parse.
                errorCode = -3;
            }
            return info;
        } catch (IOException e) {
            // -1 covers bad URLs, timeouts and read failures.
            errorCode = -1;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info == null) {
            callback.onError(url, errorCode);
            // The callback always gets onTrackInfo as well, so a screen can clear old statistics
            // on failure.
            info = TrackInfo.empty();
        }
        callback.onTrackInfo(info);
    }
}
