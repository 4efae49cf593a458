/*
 * Models one image entry from JSON and carries it between Android components as a Parcelable.
 * parseList fills every field from the server keys and flags GIFs by the image url suffix.
 * writeToParcel and CREATOR must keep the same field order, and the GIF flag is not written but
 * rebuilt from imageUrl on unparcelling. getLocalFileName and isCached both derive cache file
 * names from ImageLoader.imageCacheKey(imageUrl), so both depend on imageUrl being set.
 */
package com.veldelin.image.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.veldelin.web.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class Picture implements Parcelable {

    public int id;
    public String title;
    public String thumbnailUrl;
    public String imageUrl;
    private String date;
    public String category;
    public String author;
    public String replyId;
    public String replyContent;
    public String replyAuthor;
    public int categoryId;
    public int width;
    public int height;
    public int clickCount;
    public int likeCount;
    public int downloadCount = 0;
    public int commentCount;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private boolean gif = false;

    /**
     * Every key is required. The first failing read throws JSONException and the list is
     * discarded.
     */
    public static List<Picture> parseList(JSONArray array) throws JSONException {
        if (array == null) return null;

        int n = array.length();
        List<Picture> pictures = new ArrayList<Picture>(n);
        for (int i = 0; i < n; i++) {
            JSONObject jobj = array.getJSONObject(i);
            Picture p = new Picture();
            p.id = jobj.getInt("id");
            p.title = jobj.getString("biaoti");
            p.clickCount = jobj.getInt("dianjishu");
            p.date = jobj.getString("riqi");
            p.category = jobj.getString("leibie");
            p.author = jobj.getString("zuozhe");
            p.categoryId = jobj.getInt("leibieid");
            p.likeCount = jobj.getInt("xihuan");
            p.width = jobj.getInt("width");
            p.height = jobj.getInt("height");
            p.thumbnailUrl = jobj.getString("tupiandizhi2");
            p.imageUrl = jobj.getString("tupiandizhi1");
            p.commentCount = jobj.getInt("pinglun");
            p.replyId = jobj.getString("shenhuifuid");
            p.replyAuthor = jobj.getString("shenhuifuzuozhe");
            p.replyContent = jobj.getString("shenhuifuneirong");

            // The url is lowercased before the check, so ".GIF" and ".gif" both set the flag; no
            // other field plays a part.
            if (p.imageUrl.toLowerCase().endsWith(".gif")) {
                p.setGif(true);
            }

            // Inserting at index 0 reverses the JSON order: an array [a, b, c] yields the list [c,
            // b, a].
            pictures.add(0, p);
        }

        return pictures;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setGif(boolean gif) {
        this.gif = gif;
    }

    /**
     * Joins the cache key with everything from the last '.' in imageUrl, keeping its case. For a
     * url ending "photo.png" the result is the key followed by ".png". isCached, in contrast,
     * looks for the key with no suffix.
     */
    public String getLocalFileName() {
        String imageName = ImageLoader.imageCacheKey(imageUrl);
        int i = imageUrl.lastIndexOf('.');
        String suffix = imageUrl.substring(i);

        return imageName + suffix;
    }

    public boolean isGif() {
        return gif;
    }

    /** The image file exists in the cache and has no ".info" file beside it. */
    public boolean isCached() {
        return new File(ImageLoader.getCacheDir(),
                ImageLoader.imageCacheKey(imageUrl)).exists()
                && !new File(ImageLoader.getCacheDir(),
                ImageLoader.imageCacheKey(imageUrl) + ".info").exists();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Pictures with the same id are equal regardless of their other fields.
        return (this == o) ||
                (o instanceof Picture && ((Picture) o).id == this.id);
    }

    @Override
    public String toString() {
        return "Picture: id = " + id
                + ", tile = " + title
                + ", zuozhe = " + author
                + ", riqi = " + date
                + ", leibie = " + category
                + "\nImageUrl = " + imageUrl
                + "\nImageThumbnailUrl = " + thumbnailUrl;
    }

    /**
     * Writes thirteen values in a fixed order, sending null strings as "". downloadCount, the gif
     * flag and the three reply fields are not written, so after unparcelling they hold their
     * defaults until the GIF check below resets gif.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title != null ? title : "");
        dest.writeInt(clickCount);
        dest.writeString(date != null ? date : "");
        dest.writeString(category != null ? category : "");
        dest.writeString(author != null ? author : "");
        dest.writeInt(categoryId);
        dest.writeInt(likeCount);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(thumbnailUrl != null ? thumbnailUrl : "");
        dest.writeString(imageUrl != null ? imageUrl : "");
        dest.writeInt(commentCount);
    }

    public static final Parcelable.Creator<Picture> CREATOR
            = new Parcelable.Creator<Picture>() {

        @Override
        public Picture createFromParcel(Parcel source) {
            Picture p = new Picture();
            p.id = source.readInt();
            p.title = source.readString();
            p.clickCount = source.readInt();
            p.date = source.readString();
            p.category = source.readString();
            p.author = source.readString();
            p.categoryId = source.readInt();
            p.likeCount = source.readInt();
            p.width = source.readInt();
            p.height = source.readInt();
            p.thumbnailUrl = source.readString();
            p.imageUrl = source.readString();
            p.commentCount = source.readInt();
            p.setGif(p.imageUrl.toLowerCase().endsWith(".gif"));
            return p;
        }

        @Override
        public Picture[] newArray(int size) {
            return new Picture[size];
        }
    };

}
