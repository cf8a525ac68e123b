package com.obnovia.lib.view.images;

import android.view.View;

/** Callbacks of {@link PhotoView}. */
public class PhotoViewAttacher {

    /** A single tap on the photo view (coordinates in view pixels). */
    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }
}
