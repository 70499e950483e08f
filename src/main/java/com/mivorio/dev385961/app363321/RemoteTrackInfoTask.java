package com.mivorio.dev385961.app363321;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live SHOUTcast stream's status page, 7.html at the root of the stream's server. Its body
 * holds one line "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,
 * songTitle" (the song title may itself hold commas). A page without such a line gives null; a
 * server that cannot be reached gives TrackInfo.empty().
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public RemoteTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String html;
        try {
            html = fetch(getStatusPageUrl(uris[0]));
        } catch (IOException e) {
            return TrackInfo.empty();
        }
        return parseStatusPage(html);
    }

    /** "http://host:8000/stream" gives "http://host:8000/7.html". */
    static URL getStatusPageUrl(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // SHOUTcast answers browsers with the page and other clients with the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** The status line's figures, or null when the page holds no well-formed line. */
    static TrackInfo parseStatusPage(String html) {
        if (html == null)
            return null;
        Matcher matcher = BODY.matcher(html);
        if (!matcher.find())
            return null;
        String[] fields = matcher.group(1).trim().split(",", 7);
        if (fields.length < 7)
            return null;
        try {
            int currentListeners = Integer.parseInt(fields[0].trim());
            int status = Integer.parseInt(fields[1].trim());
            int peakListeners = Integer.parseInt(fields[2].trim());
            int maxListeners = Integer.parseInt(fields[3].trim());
            int uniqueListeners = Integer.parseInt(fields[4].trim());
            int bitrate = Integer.parseInt(fields[5].trim());
            return new TrackInfo(fields[6], status, currentListeners, uniqueListeners,
                    peakListeners, maxListeners, bitrate);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
