package com.dalsanix.dj.remix;

/**
 * The status of an internet radio stream as its server's SHOUTcast status page (/7.html) gives it.
 */
public final class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    /** STREAMSTATUS: 0 when the stream is offline. */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String title;

    public StreamMetadata(int online, int current, int unique, int peak, int max, int bitrate,
            String title) {
        this.online = online;
        this.currentListeners = current;
        this.uniqueListeners = unique;
        this.peakListeners = peak;
        this.maxListeners = max;
        this.bitrate = bitrate;
        this.title = title != null ? title : "";
    }

    /** The one "no metadata" instance; callers compare it with ==. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }
}
