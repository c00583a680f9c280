/*
 * Carries the data for one video or list row and can travel between screens as a Parcelable or as
 * a Serializable extra. The Parcel constructor reads the fields in exactly the order writeToParcel
 * writes them, so the two must change together.
 */
package app.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One video (or a placeholder row) in every list of the app, in the lists SettingsStore keeps,
 * and in the play-progress rows of VideoDatabase. itemType picks the row layout: 1 list row,
 * 2 ad or separator, 3 header, 4 grid cell.
 */
public class VideoItem implements Parcelable, Serializable {

    private long id;
    private String name;
    private String path;
    private String duration;
    private String url;
    /**
     * Play position in milliseconds: XHDVdoPlayerActivity seeks the player straight to it.
     */
    private long position;
    private int percent;
    /**
     * Defaults to 1, the plain list row, so items built without setItemType show as videos.
     */
    private int itemType = 1;

    public VideoItem() {
    }

    /**
     * Reads the fields back in writeToParcel's order. Parcel values carry no tags, so a swapped or
     * missing read shifts every later field.
     */
    protected VideoItem(Parcel in) {
        id = in.readLong();
        name = in.readString();
        path = in.readString();
        duration = in.readString();
        url = in.readString();
        position = in.readLong();
        percent = in.readInt();
        itemType = in.readInt();
    }

    /**
     * Android uses this to rebuild items from a Parcel, for example from a parcelable list extra
     * such as the one XHDMainActivity sends.
     */
    public static final Creator<VideoItem> CREATOR = new Creator<VideoItem>() {
        @Override
        public VideoItem createFromParcel(Parcel in) {
            return new VideoItem(in);
        }

        @Override
        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(duration);
        dest.writeString(url);
        dest.writeLong(position);
        dest.writeInt(percent);
        dest.writeInt(itemType);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are set.
        return 0;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }
}
