/*
 * Gson model for a response whose "apps" array becomes a list of AppItem.
 */
package com.zalvabex.anime_berserk.a;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AppListResponse {
    @SerializedName("apps")
    @Expose
    private List<AppItem> apps = null;

    public List<AppItem> getApps() {
        return apps;
    }

}
