/*
 * Gson model for one app entry that maps the JSON keys Id, Name and PictureLink onto read-only
 * fields.
 */
package com.zalvabex.anime_berserk.a;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppItem {
    @SerializedName("Id")
    @Expose
    private String id;

    @SerializedName("Name")
    @Expose
    private String name;

    @SerializedName("PictureLink")
    @Expose
    private String pictureLink;

    public String getName() {
        return name;
    }

    public String getPictureLink() {
        return pictureLink;
    }

    public String getId() {
        return id;
    }

}
