/*
 * Inflates the page and wires its two buttons: one sends an explicit broadcast with the extra
 * Service=ServiceStart to the app's lockscreen receiver, the other opens a single-image picker
 * and, on the result, shows the chosen file's path and loads the image into the preview with
 * Glide. The views are looked up once here and used again in the picker's callback.
 */
package com.zalvabex.anime_berserk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalvabex.anime_berserk.gellery_action.GlideImageLoader_lockscreen;
import com.zalvabex.anime_berserk.gellery_action.GlidePauseOnScrollListener_lockscreen;
import com.zalvabex.anime_berserk.utils.LockscreenServiceReceiver_lockscreen;

import java.io.File;

import cn.finalteam.galleryfinal.GalleryFinal;

/**
 * Page 0: starts the lockscreen service and picks the wallpaper from the gallery.
 */
public class LockscreenHomeFragment extends Fragment {
    private TextView wallpaperPath;
    private ImageView wallpaper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lockscreen_home, container, false);
        wallpaperPath = (TextView) view.findViewById(R.id.wallpaper_path);
        wallpaper = (ImageView) view.findViewById(R.id.wallpaper);
        view.findViewById(R.id.start_lockscreen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Explicit, so only this app's receiver gets it.
                Intent intent = new Intent(getActivity(), LockscreenServiceReceiver_lockscreen.class);
                intent.putExtra("Service", "ServiceStart");
                getActivity().sendBroadcast(intent);
            }
        });
        view.findViewById(R.id.choose_wallpaper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Initialized on each tap, right before the picker opens, so the loader and scroll
                // listener are in place whenever it is used.
                GalleryFinal.init(new GlideImageLoader_lockscreen(),
                        new GlidePauseOnScrollListener_lockscreen(false, true));
                GalleryFinal.openGallerySingle(getActivity(), new GalleryFinal.OnResultCallback() {
                    @Override
                    public void onResult(String path) {
                        wallpaperPath.setText(path);
                        // Bound to the fragment, so Glide ties the load to its lifecycle; the path
                        // is the file the picker returned.
                        Glide.with(LockscreenHomeFragment.this).load(new File(path)).into(wallpaper);
                    }
                });
            }
        });
        return view;
    }
}
