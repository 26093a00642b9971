// Stand-in for com.d.a.t, an image loader's pause/resume handle; it hands on to Glide.
package com.d.a;

import android.content.Context;

import com.bumptech.glide.Glide;

public class t {
    private final Context context;

    private t(Context context) {
        this.context = context;
    }

    /** The handle for the requests of this context. */
    public static t a(Context context) {
        return new t(context);
    }

    /** Pauses the context's image requests; Glide pauses per context, not per tag. */
    public void a(Object tag) {
        Glide.with(context).pauseRequests();
    }

    /** Resumes them. */
    public void b(Object tag) {
        Glide.with(context).resumeRequests();
    }
}
