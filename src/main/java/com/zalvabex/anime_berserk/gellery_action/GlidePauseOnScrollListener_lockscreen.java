/*
 * Lets GalleryFinal's scroll listener pause Glide requests for the hosting activity while a list
 * scrolls or flings, as the constructor flags choose, and resume them afterwards.
 */
package com.zalvabex.anime_berserk.gellery_action;

import cn.finalteam.galleryfinal.PauseOnScrollListener;

import com.bumptech.glide.Glide;

public class GlidePauseOnScrollListener_lockscreen extends PauseOnScrollListener {
    public GlidePauseOnScrollListener_lockscreen(boolean pauseOnScroll, boolean pauseOnFling) {
        super(pauseOnScroll, pauseOnFling);
    }

    @Override
    public void resume() {
        Glide.with(getActivity()).resumeRequests();
    }

    @Override
    public void pause() {
        Glide.with(getActivity()).pauseRequests();
    }
}
