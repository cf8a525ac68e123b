/*
 * Returns Glide's request manager for a context or activity cast to GlideRequests, which throws
 * ClassCastException unless Glide built that type.
 */
package com.obnovia.stocktake;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

public final class GlideApp {
    public static GlideRequests with(Context context) {
    	return (GlideRequests) Glide.with(context);
    }
    public static GlideRequests with(FragmentActivity activity) {
    	return (GlideRequests) Glide.with(activity);
    }
}
