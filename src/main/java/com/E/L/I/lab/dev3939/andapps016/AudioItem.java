/*
 * Holds a playlist track's location, display text and Type, and compares tracks by type plus uri.
 * It moves between components as a Parcelable. writeToParcel and CREATOR must handle the same
 * fields in the same order.
 */
package com.E.L.I.lab.dev3939.andapps016;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), what the screen shows of it, and its kind.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, as written in a screen's track_types array ("asset", "file", "remote",
     * "stream", "playlist").
     */
    public enum Type {
        /**
         * parse maps the words of track_types onto these names without regard to case.
         */
        ASSET, FILE, REMOTE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Type parse(String word) {
            // The word is trimmed and upper-cased with Locale.ROOT, so " remote " gives REMOTE in
            // any device language. An unknown word throws IllegalArgumentException.
            return valueOf(word.trim().toUpperCase(java.util.Locale.ROOT));
        }
    }

    /**
     * Has an empty uri and type FILE, so isSameAs matches it only with another FILE item whose uri
     * is empty.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    /**
     * album, artist and year are not set by the constructor and stay null until assigned.
     */
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A shared item that stands for "no item" and matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null do not.
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        // The same uri with different types counts as two different tracks.
        return other != null && type == other.type && uri.equals(other.uri);
    }

    /** Only files on a server can be kept offline; streams never end and the rest are local. */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A web address means something to whoever receives it; an asset or local path does not. */
    public boolean hasShareableUri() {
        return type == Type.REMOTE || type == Type.STREAM;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match createFromParcel: uri, title, description, album, artist,
        // year, type.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Type is filled in after the strings, in the same order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
