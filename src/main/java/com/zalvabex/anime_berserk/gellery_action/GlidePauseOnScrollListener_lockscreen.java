package com.zalvabex.anime_berserk.gellery_action;

import cn.finalteam.galleryfinal.PauseOnScrollListener;

import com.d.a.t;

/**
 * Pauses and resumes image loading for the current activity as the gallery scrolls, according to
 * the flags passed to the parent.
 */
public class GlidePauseOnScrollListener_lockscreen extends PauseOnScrollListener {
    public GlidePauseOnScrollListener_lockscreen(boolean pauseOnScroll, boolean pauseOnFling) {
        super(pauseOnScroll, pauseOnFling);
    }

    @Override
    public void resume() {
        t.a(getActivity()).b(getActivity());
    }

    @Override
    public void pause() {
        t.a(getActivity()).a((Object) getActivity());
    }
}
