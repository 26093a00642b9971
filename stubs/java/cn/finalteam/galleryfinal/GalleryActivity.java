// Stand-in for GalleryFinal's picker: a grid of the picture files in the shared Pictures folder.
package cn.finalteam.galleryfinal;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.finalteam.galleryfinal.widget.GFImageView;

public class GalleryActivity extends Activity {
    private static final int THUMB_SIZE = 240;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<String> paths = new ArrayList<String>();
        // Unlike GalleryFinal's own picker, which queries the MediaStore, this stub lists only the
        // picture files directly in the shared Pictures folder, sorted by path, without
        // subfolders.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.getName().toLowerCase().matches(".*\\.(png|jpe?g|gif|webp)")) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(new ArrayAdapter<String>(this, 0, paths) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                GFImageView cell = convertView != null ? (GFImageView) convertView : new GFImageView(getContext());
                cell.setLayoutParams(new GridView.LayoutParams(THUMB_SIZE, THUMB_SIZE));
                GalleryFinal.imageLoader.displayImage(GalleryActivity.this, getItem(position), cell,
                        new ColorDrawable(Color.DKGRAY), THUMB_SIZE, THUMB_SIZE);
                return cell;
            }
        });
        GalleryFinal.pauseOnScrollListener.setActivity(this);
        grid.setOnScrollListener(GalleryFinal.pauseOnScrollListener);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GalleryFinal.callback.onResult(paths.get(position));
                finish();
            }
        });
        setContentView(grid);
    }
}
