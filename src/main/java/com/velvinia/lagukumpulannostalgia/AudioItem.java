package com.velvinia.lagukumpulannostalgia;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. url is a file name under the playlist folder for an asset, else an http URL.
 */
public class AudioItem implements Parcelable {
    /**
     * The track types of the *_track_types arrays: "asset", "remote", "live" and "playlist".
     */
    public enum Type {
        ASSET, REMOTE, LIVE, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        static Type fromToken(String token) {
            return valueOf(token.toUpperCase(Locale.US));
        }
    }

    public String title;
    public String url;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public Type type;

    public AudioItem(String title, String url, String description, Type type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only remote files can be downloaded into the cache. */
    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    /** Remote files and live streams have a URL worth sharing; assets have none. */
    public boolean isUrlShareable() {
        return type == Type.REMOTE || type == Type.LIVE;
    }

    public boolean isSameTrack(AudioItem other) {
        return other == this || (other != null && type == other.type && TextUtils.equals(url, other.url)
                && TextUtils.equals(title, other.title));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(url);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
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
