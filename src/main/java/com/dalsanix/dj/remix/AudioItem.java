package com.dalsanix.dj.remix;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset under the playlist's folder, a remote file, or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        ASSET, URL, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    /** The asset name relative to Playlist.folder, or the remote or stream URL; the cache key. */
    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    /** The year slot of the share text. */
    public String extra;
    public Source source;

    public AudioItem() {
    }

    /** A shared item that matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * The source for a track type of the resource arrays: asset, url, live, or podcast (a feed
     * whose episodes are URL items). An unknown type is URL when the file names a scheme.
     */
    static Source fromTrackType(String type, String file) {
        if ("asset".equals(type)) {
            return Source.ASSET;
        }
        if ("url".equals(type) || isExpandableType(type)) {
            return Source.URL;
        }
        if ("live".equals(type)) {
            return Source.LIVE;
        }
        return file != null && file.contains("://") ? Source.URL : Source.ASSET;
    }

    /** Whether an entry of this type stands for tracks that expansion fetches. */
    static boolean isExpandableType(String type) {
        return "podcast".equals(type);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isStreamable() {
        return !isAsset() && url != null && url.length() > 0;
    }

    public boolean isDownloadable() {
        return source == Source.URL && url != null && url.length() > 0;
    }

    public boolean isSameTrack(AudioItem other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return url != null && url.equals(other.url) && equal(title, other.title)
                && source == other.source;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.isSameTrack(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(extra);
        dest.writeString(source != null ? source.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.url = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.extra = in.readString();
            String source = in.readString();
            item.source = source != null ? Source.valueOf(source) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
