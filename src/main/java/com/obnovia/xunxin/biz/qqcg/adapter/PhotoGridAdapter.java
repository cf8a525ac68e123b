/*
 * Binds a list of photo paths to a sortable grid that has one extra cell at the end for adding a
 * photo. setPhotos stores the list and passes it to the base class through replaceItems, and
 * getView reads each path back through getItem. Each photo cell has a delete icon. Clicking it
 * opens a confirmation dialog, and on confirm the cell's index goes to the OnPhotoDeleteListener
 * given to the constructor.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.view.dragsortgrid.SortableGridAdapter;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;

import java.util.List;

public class PhotoGridAdapter extends SortableGridAdapter {

	private List<String> photos;
	private Context context;

	private int index;
	private LayoutInflater inflater = null;
	/**
	 * Edge length in pixels, used for both the width and the height of each image in getView, so
	 * cells are square. setImageSize affects cells bound after the call.
	 */
	private int imageSize = 70;
	private OnPhotoDeleteListener deleteListener = null;

	public PhotoGridAdapter(Context context, List<String> items,
			OnPhotoDeleteListener deleteListener) {
		super(context, items, 3);

		this.context = context;
		this.deleteListener = deleteListener;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setImageSize(int size) {
		imageSize = size;
	}

	public int getIndex() {
		return index;
	}

	public void addItems(List<String> items) {

	}

	public void setPhotos(List<String> photos) {
		this.photos = photos;
		replaceItems(photos);
	}

	@Override
	public int getCount() {
		if (photos != null) {
			// One more than the photo count for the trailing add cell; with no list set, the grid
			// still shows that single cell.
			return photos.size() + 1;
		}

		return 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		PhotoViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.photo_gridview_item,
					parent, false);
			holder = new PhotoViewHolder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.image_target);
			holder.deleteIcon = (ImageView) convertView
					.findViewById(R.id.del_icon);
			convertView.setTag(holder);
		} else {
			holder = (PhotoViewHolder) convertView.getTag();
		}

		ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
		params.height = params.width = imageSize;
		holder.imageView.setLayoutParams(params);

		holder.imageView.setTag(position);
		// The last position is always the add cell. It loads a drawable resource through the image
		// loader's drawable scheme and hides the delete icon.
		if (position == getCount() - 1) {
			String path = ImageDownloader.Scheme.DRAWABLE
					.wrap(String.valueOf(R.drawable.photo_add));
			ImageLoader.getInstance().displayImage(path, holder.imageView,
					XunXinBizApplication.getInstance().goodsImageOptions);
			holder.deleteIcon.setVisibility(View.GONE);
		} else {
			int i = position;
			if (null == photos || photos.size() < 2) {
				if (i >= 2) {
					i = i - 2;
				}
			}
			String path = (String) getItem(i);
			// An empty path leaves the image view showing whatever it held before.
			if (!TextUtils.isEmpty(path)) {
				if (!path.startsWith("http"))
					path = ImageDownloader.Scheme.FILE.wrap(path);
				ImageLoader.getInstance().displayImage(path, holder.imageView,
						XunXinBizApplication.getInstance().goodsImageOptions);
			}

			// The index is kept on the icon and read back from the clicked view on confirm, so a
			// recycled icon reports the cell it was last bound to.
			holder.deleteIcon.setTag(i);
			holder.deleteIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {

					final ConfirmDialog dialog = new ConfirmDialog(context, "",
							1);
					dialog.setMessage("确定删除图片？");
					dialog.setTitle("");

					dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
						@Override
						public void onClick() {
							// The tag holds an Integer; it is turned into text and parsed back
							// into the index.
							int index = Integer.parseInt(String.valueOf(v
									.getTag()));
							if (deleteListener != null)
								deleteListener.onDelete(index);

							dialog.dismiss();
						}
					}, "确定");

					dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
						@Override
						public void onClick() {

						}
					}, "取消");
					dialog.show();

				}
			});
			holder.deleteIcon.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	private static class PhotoViewHolder {
		ImageView imageView;
		ImageView deleteIcon;
	}

	public interface OnPhotoDeleteListener {
		public void onDelete(int position);
	}
}
