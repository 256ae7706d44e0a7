/*
 * An immutable track description that crosses to the media service as a Parcelable. writeToParcel
 * and the Parcel constructor write and read the same four fields in the same order, and CREATOR is
 * what Android uses to rebuild the object on the receiving side.
 */
package com.calvonex.frame.hdplayer.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track for MusicService; notificationIcon is a drawable id, or -1 for no notification.
 */
public class MusicTrack implements Parcelable {
    private final int id;
    private final String title;
    private final String url;
    private final int notificationIcon;

    public MusicTrack(int id, String title, String url, int notificationIcon) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.notificationIcon = notificationIcon;
    }

    /**
     * Parcel values carry no names, so this read order must match writeToParcel exactly. Swapping
     * the two strings or the two ints would silently mix the fields up.
     */
    protected MusicTrack(Parcel in) {
        id = in.readInt();
        title = in.readString();
        url = in.readString();
        notificationIcon = in.readInt();
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public int getNotificationIcon() {
        return notificationIcon;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeInt(notificationIcon);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    public static final Creator<MusicTrack> CREATOR = new Creator<MusicTrack>() {
        @Override
        public MusicTrack createFromParcel(Parcel in) {
            return new MusicTrack(in);
        }

        @Override
        public MusicTrack[] newArray(int size) {
            return new MusicTrack[size];
        }
    };
}
