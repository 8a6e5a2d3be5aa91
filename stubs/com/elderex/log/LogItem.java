// Stand-in for the SDK's log item: JSON content to post to a URL, with the vault's file id and tags.
// toString() is the JSON form the vault stores: {content, url, id, tags[]}.
package com.elderex.log;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class LogItem implements Parcelable {
    private final String content;
    private final String url;
    private String id;
    private List<String> tags = new ArrayList<>();

    public LogItem(String content, String url) {
        this.content = content;
        this.url = url;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject().put("content", content).put("url", url).put("id", id)
                    .put("tags", new JSONArray(tags)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(content);
        parcel.writeString(url);
        parcel.writeString(id);
        parcel.writeStringList(tags);
    }

    public static final Creator<LogItem> CREATOR = new Creator<LogItem>() {
        @Override
        public LogItem createFromParcel(Parcel parcel) {
            LogItem item = new LogItem(parcel.readString(), parcel.readString());
            item.id = parcel.readString();
            item.tags = parcel.createStringArrayList();
            return item;
        }

        @Override
        public LogItem[] newArray(int size) {
            return new LogItem[size];
        }
    };
}
