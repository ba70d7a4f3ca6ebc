/*
 * Holds one downloadable media item (its address, source page, names, quality text, audio flag,
 * preview image, size, duration, and canceled, deleted and id state) and lets it travel between
 * components as a Parcelable. CREATOR rebuilds an instance through the protected Parcel
 * constructor, which reads fields in the order writeToParcel writes them. Two helpers turn the
 * number in subname into display text or into the closest standard quality.
 */
package com.example.savefromNew.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadObject implements Parcelable {

    /**
     * The platform uses this to recreate instances and typed arrays when the object is read back
     * from a Parcel, such as an Intent extra.
     */
    public static final Creator<DownloadObject> CREATOR = new Creator<DownloadObject>() {
        @Override
        public DownloadObject createFromParcel(Parcel in) {
            return new DownloadObject(in);
        }

        @Override
        public DownloadObject[] newArray(int size) {
            return new DownloadObject[size];
        }
    };
    private String subname, name, image, url, duration, title, parentUrl;
    private long filesize;
    private boolean noAudio;
    private boolean isDeleted;
    private boolean isCanceled;
    /**
     * Stays 0 until setId is called; DownloadService treats 0 as an item that has no download
     * request yet.
     */
    private int id = 0;

    /**
     * Reads url, parentUrl, name, subname, noAudio, title, image, filesize, duration, isCanceled
     * and id in the same order writeToParcel writes them. Adding or moving a field means changing
     * both methods together, or every later field is read from the wrong bytes.
     */
    protected DownloadObject(Parcel in) {
        url = in.readString();
        parentUrl = in.readString();
        name = in.readString();
        subname = in.readString();
        // Booleans travel as a single byte, and any nonzero byte reads back as true.
        noAudio = in.readByte() != 0;
        title = in.readString();
        image = in.readString();
        filesize = in.readLong();
        duration = in.readString();
        isCanceled = in.readByte() != 0;
        id = in.readInt();
    }

    /**
     * No id is taken here, so a newly built object starts with id 0.
     */
    public DownloadObject(String url, String parentUrl, String name, String subname, boolean noAudio, String title, String image, long filesize, String duration, boolean isCanceled) {
        this.url = url;
        this.parentUrl = parentUrl;
        this.name = name;
        this.subname = subname;
        this.noAudio = noAudio;
        this.title = title;
        this.image = image;
        this.filesize = filesize;
        this.duration = duration;
        this.isCanceled = isCanceled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(parentUrl);
        dest.writeString(name);
        dest.writeString(subname);
        // Writes 1 or 0, matching the != 0 test on the read side.
        dest.writeByte((byte) (noAudio ? 1 : 0));
        dest.writeString(title);
        dest.writeString(image);
        dest.writeLong(filesize);
        dest.writeString(duration);
        dest.writeByte((byte) (isCanceled ? 1 : 0));
        dest.writeInt(id);
    }

    public String getUrl() {
        return url;
    }

    public String getParentUrl() {
        return parentUrl;
    }

    public String getName() {
        return name;
    }

    public String getSubname() {
        return subname;
    }

    public boolean isNoAudio() {
        return noAudio;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public long getFilesize() {
        return filesize;
    }

    public String getDuration() {
        return duration;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSubname(String subname) {
        this.subname = subname;
    }

    public void setNoAudio(boolean noAudio) {
        this.noAudio = noAudio;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setFilesize(int filesize) {
        this.filesize = filesize;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    public void setCanceled(boolean canceled) {
        isCanceled = canceled;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Exact text matches: "720" gives "720P HD", "1080" gives "1080P HD", "1440" gives "2K HD" and
     * "2160" gives "4K HD". Any other value just gets a P, so "480" gives "480P" and "1080p" gives
     * "1080pP".
     */
    public String getSubNameFormatted() {
        if (subname.equals("720") || subname.equals("1080")) {
            return subname + "P HD";
        } else if (subname.equals("1440")) {
            return "2K HD";
        } else if (subname.equals("2160")) {
            return "4K HD";
        } else {
            return subname + "P";
        }
    }

    /**
     * The standard quality of Formats nearest to the number in subname, e.g. "480" gives "720" and
     * "1300" gives "1440". A subname without digits counts as 0, so it gives the lowest one.
     */
    public String getNearestQuality() {
        int value;
        try {
            // String.valueOf turns a null subname into the text "null", which has no digits. Every
            // non-digit is dropped, so "1080p60" becomes 108060. A digit run too large for an int
            // also throws and counts as 0.
            value = Integer.parseInt(String.valueOf(subname).replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            value = 0;
        }
        String nearest = Formats.getHD();
        for (String quality : new String[]{Formats.getFULL_HD(), Formats.getTWO_K(), Formats.getFOUR_K()}) {
            // The strict less-than means a tie keeps the candidate already chosen, which is the
            // lower of the two.
            if (Math.abs(Integer.parseInt(quality) - value) < Math.abs(Integer.parseInt(nearest) - value)) {
                nearest = quality;
            }
        }
        return nearest;
    }
}
