/*
 * fetch builds the status page URL from the stream's protocol, host and port and downloads the
 * whole page. It then cuts away everything outside the body tag and parses the seven
 * comma-separated fields into a ShoutcastInfo. A failure sets the status field and returns the
 * shared empty instance. deliver then reports that status through onStatusChanged before it passes
 * the info to onPlaylistResult.
 */
package com.belsanex.SurahAlFalaq;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a live stream server's status page (/7.html on the stream's host and port), whose body is
 * one line: current listeners, server status, peak listeners, max listeners, unique listeners,
 * bitrate and the song title, separated by commas.
 */
public class ShoutcastInfoFetcher extends CancellableTask<String, ShoutcastInfo> {
    /** The page could not be reached. */
    static final int STATUS_UNREACHABLE = -1;
    /** The page has no status line. */
    static final int STATUS_UNREADABLE = -3;

    public interface PlaylistCallback {
        void onPlaylistResult(ShoutcastInfo info);

        /** A failure status for the stream's uri. */
        void onStatusChanged(String url, int status);
    }

    private final PlaylistCallback callback;
    private String url;
    /**
     * Zero means the fetch succeeded; a failure sets it to one of the STATUS constants.
     */
    private int status;

    public ShoutcastInfoFetcher(PlaylistCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo fetch(String streamUrl) {
        url = streamUrl;
        String page;
        try {
            URL stream = new URL(streamUrl);
            // The port is kept as it is: getPort gives -1 when the stream URL has none, and a URL
            // built with -1 uses the protocol's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Servers answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                // The \A delimiter makes next() return the whole input at once; an empty response
                // gives an empty string.
                page = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            }
        } catch (IOException e) {
            status = STATUS_UNREACHABLE;
            return ShoutcastInfo.empty();
        }
        // Cuts the HTML wrapper away, so "<html><body>3,1,5,100,2,128,Song</body></html>" becomes
        // "3,1,5,100,2,128,Song".
        String body = page.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "").trim();
        // The limit of 7 keeps commas inside the title, so a title such as "Song, Live" stays one
        // field.
        String[] fields = body.split(",", 7);
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            status = STATUS_UNREADABLE;
            return ShoutcastInfo.empty();
        }
    }

    @Override
    protected void deliver(ShoutcastInfo info) {
        // The status is reported first, so the callback learns of a failure before it gets the
        // empty info.
        if (status != 0) {
            callback.onStatusChanged(url, status);
        }
        callback.onPlaylistResult(info);
    }
}
