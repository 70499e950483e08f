/*
 * Describes one track immutably and carries it between components as a Parcelable. Two notions of
 * sameness coexist: equals and hashCode compare every field exactly, while isSame compares only
 * the normalized uri and ignores case. The builder fills only uri, title, description and type.
 */
package com.mivorio.dev385961.app363321;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. An asset's uri is its file name inside the playlist's folder; a
 * remote file's or live stream's uri is its address.
 */
public class AudioItem implements Parcelable {

    public enum AudioItemType {
        ASSET,        // packaged asset in the playlist folder
        REMOTE_FILE,  // remote file that can be streamed or downloaded
        LIVE_STREAM;  // live SHOUTcast stream

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * build leaves artist, album and year null; the type is ASSET unless set.
     */
    public static class AudioItemBuilder {
        public String uri;
        public String title;
        public String description;
        public AudioItemType type = AudioItemType.ASSET;

        public AudioItem build() {
            return new AudioItem(uri, title, description, null, null, null, type);
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final AudioItemType type;

    AudioItem(String uri, String title, String description, String artist, String album,
              String year, AudioItemType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    /**
     * Uses empty strings rather than null for uri, title and description, so callers may call
     * length() on them.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", null, null, null, AudioItemType.ASSET);
    }

    /** True for a track played from the network (remote file or live stream). */
    public boolean isStream() {
        return type != AudioItemType.ASSET;
    }

    public boolean isAsset() {
        return type == AudioItemType.ASSET;
    }

    public boolean isDownloadable() {
        return type == AudioItemType.REMOTE_FILE;
    }

    /** The uri as compared: trimmed, without trailing slashes, "" for null. */
    public static String normalizeUri(String uri) {
        if (uri == null)
            return "";
        String s = uri.trim();
        // Strips every trailing slash, so " a/b// " becomes "a/b".
        while (s.endsWith("/"))
            s = s.substring(0, s.length() - 1);
        return s;
    }

    /** Whether two items name the same track (their uris, normalized, ignoring case). */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        // So "A/B/" and "a/b" name the same track, though equals sees two different items.
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        // TextUtils.equals counts two nulls as equal, so builder-made items with null artist,
        // album and year still compare equal.
        return TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description)
                && TextUtils.equals(artist, other.artist) && TextUtils.equals(album, other.album)
                && TextUtils.equals(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        int h = 17;
        // Hashes the same seven fields that equals compares, with null as 0, so equal items always
        // give equal hashes.
        for (Object o : new Object[]{uri, title, description, artist, album, year, type})
            h = 31 * h + (o == null ? 0 : o.hashCode());
        return h;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type travels as its name, a null type as a null string; createFromParcel must read
        // the fields in this same order.
        dest.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String type = in.readString();
            // valueOf throws IllegalArgumentException for a name this enum does not hold, and a
            // null name gives a null type.
            return new AudioItem(uri, title, description, artist, album, year,
                    type == null ? null : AudioItemType.valueOf(type));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
