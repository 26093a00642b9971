/*
 * Starts the fetch as soon as the view exists and passes itself as the callback; onResult then
 * either shows an error text in the status line or parses the reply with Gson, hides the status
 * and fills the list. Each row shows the app's name and loads its picture with Glide.
 */
package com.zalvabex.anime_berserk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.zalvabex.anime_berserk.a.AppItem;
import com.zalvabex.anime_berserk.a.AppListResponse;
import com.zalvabex.anime_berserk.b.ApiCallback;
import com.zalvabex.anime_berserk.b.ApiClient;
import com.zalvabex.anime_berserk.b.ErrorMessages;

import java.util.ArrayList;
import java.util.List;

/**
 * Page 1: the list of the maker's other apps, fetched from the more_apps_url setting.
 */
public class MoreAppsFragment extends Fragment implements ApiCallback {
    private TextView status;
    private ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_apps, container, false);
        status = (TextView) view.findViewById(R.id.more_apps_status);
        list = (ListView) view.findViewById(R.id.more_apps_list);
        new ApiClient(this, getActivity()).fetch(getString(R.string.more_apps_url));
        return view;
    }

    @Override
    public void onResult(String json, boolean hasError) {
        // The reply can arrive after the fragment is detached; without this check getActivity()
        // would be null and the views stale.
        if (!isAdded()) {
            return;
        }
        if (hasError) {
            // json holds the error code here
            status.setText(ErrorMessages.getErrorMessage(getActivity(), json));
            return;
        }
        // A reply with no apps array gives null here, which becomes an empty list below so the
        // adapter is never handed null.
        List<AppItem> apps = new Gson().fromJson(json, AppListResponse.class).getApps();
        status.setVisibility(View.GONE);
        list.setAdapter(new ArrayAdapter<AppItem>(getActivity(), R.layout.item_more_app, R.id.app_name,
                apps == null ? new ArrayList<AppItem>() : apps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or reuses the row and sets app_name from the item's
                // toString; the next line overwrites it with the name.
                View row = super.getView(position, convertView, parent);
                AppItem item = getItem(position);
                ((TextView) row.findViewById(R.id.app_name)).setText(item.getName());
                Glide.with(getContext()).load(item.getPictureLink())
                        .into((ImageView) row.findViewById(R.id.app_picture));
                return row;
            }
        });
    }
}
