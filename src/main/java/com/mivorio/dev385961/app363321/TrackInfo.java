package com.mivorio.dev385961.app363321;

/**
 * What a track info task found out about a track: the song title and, for a live stream, the
 * figures of its SHOUTcast status line. empty() is one shared instance, which the activity tells
 * apart by identity ("nothing found").
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo("", 0, 0, 0, 0, 0, 0);

    private final String songTitle;
    /** The stream status: non-zero when the source is connected. */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbps. */
    public final int bitrate;

    public TrackInfo(String songTitle, int online, int currentListeners, int uniqueListeners,
                     int peakListeners, int maxListeners, int bitrate) {
        this.songTitle = songTitle != null ? songTitle : "";
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    public static TrackInfo empty() {
        return EMPTY;
    }

    /** Never null; "" when the title is unknown. */
    public String getSongTitle() {
        return songTitle;
    }
}
