/*
 * Subclasses AppGlideModule without overriding anything, so every inherited default stays.
 */
package com.obnovia.stocktake;

import com.bumptech.glide.module.AppGlideModule;

public final class MyAppGlideModule extends AppGlideModule {}
