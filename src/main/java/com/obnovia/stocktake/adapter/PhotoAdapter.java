/*
 * Shows a strip of photo thumbnails, loaded from web URLs or local file paths, with an optional
 * trailing add slot. In editable mode the count is one more than the number of paths; the extra
 * last row is the add button, shown only while the count stays within maxCount. Read-only mode
 * lists the paths only and hides the delete buttons. Taps on delete, add or the row go to the
 * listener with the tag "delete", "add" or "" and the holder.
 */
package com.obnovia.stocktake.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import com.obnovia.stocktake.R;
import com.obnovia.stocktake.GlideApp;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.model.OnItemClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

    private OnItemClickListener photoListener;
    /**
     * Cap compared against getItemCount(), which includes the add slot.
     */
    private int maxCount = 5;
    List<String> paths = new ArrayList<>();
    Context context;
    private RequestOptions imageOptions;
    List<ImageView> imageViews = new ArrayList<>();
    private boolean readOnly;

    public PhotoAdapter(Context context, boolean readOnly) {
        this.context = context;
        this.readOnly = readOnly;

        // Thumbnails get rounded corners of c5dp and are resized to a common_60dp square.
        imageOptions = RequestOptions
                .bitmapTransform(new RoundedCorners((int) context.getResources().getDimension(R.dimen.c5dp)))
                .override((int) context.getResources().getDimension(R.dimen.common_60dp),
                        (int) context.getResources().getDimension(R.dimen.common_60dp));
    }

    @Override
    public int getItemCount() {
        // For example, three paths give 3 rows in read-only mode and 4 in editable mode. Null
        // paths give 0 or 1.
        if (readOnly) {
            return paths == null ? 0 : paths.size();
        }
        else {
            return paths == null ? 1 : (1 + paths.size());
        }
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        // Rows below the path count show a photo. Any other row can only be the editable add slot.
        if (paths != null && paths.size() > position) {
            holder.addButton.setVisibility(View.GONE);

            if (readOnly) {
                holder.deleteButton.setVisibility(View.GONE);
            }
            else {
                holder.deleteButton.setVisibility(View.VISIBLE);
            }

            holder.imageView.setVisibility(View.VISIBLE);
            String path = paths.get(position);
            RequestBuilder<Drawable> req;
            // A null path loads "" without the thumbnail options. Paths starting with "http" load
            // as URLs, and all others load as local files.
            if (path == null) {
                req = GlideApp.with(context).load("");
            } else if (path.indexOf("http") == 0) {
                req = GlideApp.with(context).load(path).apply(imageOptions);
            } else {
                req = GlideApp.with(context)
                        .load(Uri.fromFile(new File(path))).apply(imageOptions);
            }

            req.into(holder.imageView);
        } else {
            // Four paths give a count of 5, so the add slot shows. Five paths give 6, so it hides
            // and no sixth photo can be added from here.
            if (getItemCount() <= maxCount) {
                holder.addButton.setVisibility(View.VISIBLE);
            } else {
                holder.addButton.setVisibility(View.GONE);
            }
            holder.deleteButton.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.GONE);
        }
    }

    public void setPhotoListener(OnItemClickListener photoListener) {
        this.photoListener = photoListener;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to it show after a
     * notify. Null is allowed and counts as no photos.
     */
    public void setPaths(List<String> paths) {
        this.paths = paths;
        notifyDataSetChanged();
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_photo_list, parent, false);
        final PhotoViewHolder holder = new PhotoViewHolder(view, true);
        //按钮事件
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it reflects the row's current place even
                // after inserts or removals.
                if (photoListener != null && holder.getAdapterPosition() >= 0) {
                    photoListener.onItemClick(holder.getAdapterPosition(), "delete", holder);
                }
            }
        });
        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photoListener != null && holder.getAdapterPosition() >= 0) {
                    photoListener.onItemClick(holder.getAdapterPosition(), "add", holder);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photoListener != null && holder.getAdapterPosition() >= 0) {
                    photoListener.onItemClick(holder.getAdapterPosition(), "", holder);
                }
            }
        });

        // Each new holder's image view is appended here in creation order.
        imageViews.add(holder.imageView);

        return holder;
    }

    static class PhotoViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        RelativeLayout deleteButton;
        RelativeLayout addButton;

        public PhotoViewHolder(View itemView, boolean flag) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(IdResources.img_photo);
            deleteButton = (RelativeLayout) itemView.findViewById(IdResources.bt_delete);
            addButton = (RelativeLayout) itemView.findViewById(IdResources.img_add);
        }
    }

}
