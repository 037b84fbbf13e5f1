/*
 * Holds one vault file's real name, name, path and modification time, and moves it between
 * activities as a Parcelable in intent extras, singly or in lists. writeToParcel and the Parcel
 * constructor read and write the same four fields in the same order. The two must change together,
 * or the fields will shift when the object is rebuilt.
 */
package com.brivanix.photo.vault.photovault.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class FileInfo implements Parcelable {

    private String realName;
    private String name;
    private String path;
    private long lastModified;

    /**
     * No-argument form; every field stays null or 0 until set.
     */
    public FileInfo() {
    }


    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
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

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public String toString() {
        return "FileInfo{" +
                "mRealName='" + realName + '\'' +
                ", mName='" + name + '\'' +
                ", mPath='" + path + '\'' +
                ", mLastModified=" + lastModified +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the reads in FileInfo(Parcel).
        dest.writeString(this.realName);
        dest.writeString(this.name);
        dest.writeString(this.path);
        dest.writeLong(this.lastModified);
    }

    protected FileInfo(Parcel in) {
        this.realName = in.readString();
        this.name = in.readString();
        this.path = in.readString();
        this.lastModified = in.readLong();
    }

    /**
     * Used by the platform to rebuild instances, for example by getParcelable and
     * getParcelableArrayList.
     */
    public static final Parcelable.Creator<FileInfo> CREATOR = new Parcelable.Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel source) {
            return new FileInfo(source);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };
}
