// Stand-in for GalleryFinal's entry point: holds the configured loader and listener, opens the picker.
package cn.finalteam.galleryfinal;

import android.app.Activity;
import android.content.Intent;

public final class GalleryFinal {
    /** Gets the path of the picture the user chose. */
    public interface OnResultCallback {
        void onResult(String path);
    }

    static ImageLoader imageLoader;
    static PauseOnScrollListener pauseOnScrollListener;
    static OnResultCallback callback;

    private GalleryFinal() {
    }

    public static void init(ImageLoader loader, PauseOnScrollListener listener) {
        imageLoader = loader;
        pauseOnScrollListener = listener;
    }

    /** Opens the picker for one picture; the callback gets its path. */
    public static void openGallerySingle(Activity activity, OnResultCallback resultCallback) {
        callback = resultCallback;
        activity.startActivity(new Intent(activity, GalleryActivity.class));
    }
}
