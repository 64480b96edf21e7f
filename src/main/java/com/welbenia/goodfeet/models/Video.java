/*
 * Models one media link from a server JSON record: parseData requires title, thumbnail and link
 * strings and maps an optional type text onto the nested Type enum, returning false instead of
 * throwing when a required key is absent. Accessors and toString expose the same four fields.
 */
package com.welbenia.goodfeet.models;

import com.welbenia.goodfeet.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Video extends BaseData {

    private static final String TAG = Video.class.getSimpleName();
    private String thumb;
    private String url;
    private String title;
    private Type type;

    /**
     * Set only by setType or by parseData from the record's "type" text.
     */
    public enum Type {VIDEO, WEB}

    public Video() {

    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public boolean parseData(JSONObject data) {
        try {
            this.title = data.getString("title");
            this.thumb = data.getString("thumbnails");
            this.url = data.getString("videolinks");
            // optString yields an empty string for a missing key and the match is case-sensitive,
            // so "Web" or no type at all leaves type unchanged, null for a new instance.
            if (data.optString("type").equals("video")) {
                this.type = Type.VIDEO;
            } else if (data.optString("type").equals("web")) {
                this.type = Type.WEB;
            }

            return true;
        } catch (JSONException e) {
            Logger.e(TAG, "Invalid data format: " + data.toString());
            return false;
        }
    }

    @Override
    public String toString() {
        return "Video{" +
                "thumb='" + thumb + '\'' +
                ", url='" + url + '\'' +
                ", title='" + title + '\'' +
                ", type=" + type +
                '}';
    }
}
