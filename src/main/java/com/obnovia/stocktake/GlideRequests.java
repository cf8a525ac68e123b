package com.obnovia.stocktake;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * A request manager whose builders are GlideRequestBuilder.
 */
public class GlideRequests extends RequestManager {
  public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  public GlideRequestBuilder<Drawable> loadUri(Uri uri) {
    return (GlideRequestBuilder<Drawable>) super.load(uri);
  }

  @Override
  public <ResourceType> GlideRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
    // Every builder of this class is made here. The casts in loadUri, loadString, asBitmap() and asDrawable() hold
    // only if the inherited methods build their result through as().
    return new GlideRequestBuilder<ResourceType>(glide, this, resourceClass, context);
  }

  public GlideRequestBuilder<Drawable> loadString(String string) {
    return (GlideRequestBuilder<Drawable>) super.load(string);
  }

  /**
   * Options that are not yet GlideRequestOptions are copied into a new GlideRequestOptions.
   */
  @Override
  protected void setRequestOptions(RequestOptions requestOptions) {
    super.setRequestOptions(requestOptions instanceof GlideRequestOptions ? (GlideRequestOptions) requestOptions : new GlideRequestOptions().apply(requestOptions));
  }

  @Override
  public GlideRequestBuilder<Bitmap> asBitmap() {
    return (GlideRequestBuilder<Bitmap>) super.asBitmap();
  }

  @Override
  public GlideRequestBuilder<Drawable> asDrawable() {
    return (GlideRequestBuilder<Drawable>) super.asDrawable();
  }
}
