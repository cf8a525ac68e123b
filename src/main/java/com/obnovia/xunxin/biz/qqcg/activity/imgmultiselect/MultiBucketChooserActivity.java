/*
 * onCreate reads the extras and fills paths once from the media store. It then binds a grid whose
 * taps run toggle, which keeps the selected list within maxCount and refreshes the check marks and
 * the "已选n/max" counter. The 完成 button runs finishWithSelection. With PhotoZoom and exactly one
 * pick, it copies the file and hands the copy to the cropper, and onActivityResult delivers the
 * cropper's output path; otherwise the selected paths are delivered as they are. paths and
 * selected are shared by the activity and its adapter, so each change to selected is followed by
 * notifyDataSetChanged.
 */
package com.obnovia.xunxin.biz.qqcg.activity.imgmultiselect;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.DeviceUtils;
import app.util.MediaUtils;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.activity.CropperActivity;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks pictures (key_bucket_type 1) or videos (2) from the device's media store and returns
 * their paths under Intent.EXTRA_STREAM. Extras: MaxPic (most that may be picked, default 1),
 * title, and PhotoZoom: a single picture is then cut with CropperActivity (aspectX/aspectY) and the
 * cut copy is returned instead.
 */
public class MultiBucketChooserActivity extends BaseActivity2 {

	public static final String KEY_BUCKET_TYPE = "key_bucket_type";
	public static final String KEY_ACTIVITY_TYPE = "key_activity_type";
	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_VIDEO = 2;
	/**
	 * Matched in onActivityResult to recognise the cropper's answer.
	 */
	private static final int REQUEST_CROP = 1;

	private int bucketType;
	private int maxCount;
	private boolean photoZoom;
	/**
	 * Paths in newest-first order, filled once in onCreate; a grid position is an index into this
	 * list.
	 */
	private final List<String> paths = new ArrayList<String>();
	/**
	 * Picked paths in tap order; this list is what deliver returns, so the caller gets them in
	 * that order.
	 */
	private final ArrayList<String> selected = new ArrayList<String>();
	private MediaAdapter adapter;
	private TextView countText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multi_bucket_chooser_activity);
		Intent intent = getIntent();
		bucketType = intent.getIntExtra(KEY_BUCKET_TYPE, TYPE_IMAGE);
		// Values below 1 become 1, so MaxPic 0 or -3 gives single-pick mode.
		maxCount = Math.max(1, intent.getIntExtra("MaxPic", 1));
		// Cropping is for pictures only; with key_bucket_type 2, PhotoZoom is ignored.
		photoZoom = intent.getBooleanExtra("PhotoZoom", false) && bucketType == TYPE_IMAGE;
		String title = intent.getStringExtra("title");
		if (title == null) {
			title = bucketType == TYPE_VIDEO ? "选择视频" : "选择图片";
		}

		TitleBar2 titleBar = getTitleBar();
		titleBar.setTitle(title, Color.WHITE);
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back returns RESULT_CANCELED with no data.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		titleBar.setRightButton("完成", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithSelection();
			}
		});

		countText = (TextView) findViewById(R.id.bucket_count_tv);
		TextView emptyText = (TextView) findViewById(R.id.bucket_empty_tv);
		GridView grid = (GridView) findViewById(R.id.bucket_grid);
		// Must run before the empty hint and the adapter, since both read paths.
		loadMedia();
		emptyText.setVisibility(paths.isEmpty() ? View.VISIBLE : View.GONE);
		adapter = new MediaAdapter();
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				toggle(paths.get(position));
			}
		});
		// Shows "已选0/max" before any tap.
		updateCount();
	}

	/** Newest first, only files that still exist. */
	private void loadMedia() {
		String[] columns = {MediaStore.MediaColumns.DATA};
		android.net.Uri uri = bucketType == TYPE_VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
				: MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Cursor c = null;
		try {
			c = getContentResolver().query(uri, columns, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
			// A null cursor leaves the list empty.
			while (c != null && c.moveToNext()) {
				String path = c.getString(0);
				// Rows whose file no longer exists on disk are skipped, so the grid only shows
				// files that can be read.
				if (path != null && new File(path).exists()) {
					paths.add(path);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	private void toggle(String path) {
		// A second tap on a picked path unpicks it.
		if (selected.contains(path)) {
			selected.remove(path);
		} else if (maxCount == 1) {
			selected.clear();
			selected.add(path);
		} else if (selected.size() >= maxCount) {
			Toast.makeText(this, "最多只能选择" + maxCount + (bucketType == TYPE_VIDEO ? "个视频" : "张图片"), Toast.LENGTH_SHORT).show();
			return;
		} else {
			selected.add(path);
		}
		adapter.notifyDataSetChanged();
		updateCount();
	}

	private void updateCount() {
		countText.setText("已选" + selected.size() + "/" + maxCount);
	}

	private void finishWithSelection() {
		if (selected.isEmpty()) {
			Toast.makeText(this, bucketType == TYPE_VIDEO ? "请选择视频" : "请选择图片", Toast.LENGTH_SHORT).show();
			return;
		}
		// Cropping is offered only for exactly one pick; with two or more, the paths go back
		// uncropped even with PhotoZoom.
		if (photoZoom && selected.size() == 1) {
			// The cropper deletes its source when cancelled, so it gets a copy of the picture.
			File source = MediaUtils.createPhotoFile("qqcg");
			// If the copy file cannot be made or written, control falls through and the uncropped
			// path is delivered.
			if (source != null && copy(new File(selected.get(0)), source)) {
				Intent crop = new Intent(this, CropperActivity.class);
				crop.putExtra("path", source.getAbsolutePath());
				crop.putExtra("title", getIntent().getStringExtra("title") == null ? "图片" : getIntent().getStringExtra("title"));
				// -1 is passed on when the caller gave no aspect.
				crop.putExtra("aspectX", getIntent().getIntExtra("aspectX", -1));
				crop.putExtra("aspectY", getIntent().getIntExtra("aspectY", -1));
				// The chooser stays open until the crop result arrives in onActivityResult.
				startActivityForResult(crop, REQUEST_CROP);
				return;
			}
		}
		deliver(selected);
	}

	private void deliver(ArrayList<String> result) {
		Intent data = new Intent();
		data.putStringArrayListExtra(Intent.EXTRA_STREAM, result);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled crop, or one with no output, leaves the chooser open with the selection
		// kept, so 完成 can be tapped again.
		if (requestCode == REQUEST_CROP && resultCode == RESULT_OK && data != null && data.getStringExtra("output") != null) {
			ArrayList<String> result = new ArrayList<String>();
			result.add(data.getStringExtra("output"));
			deliver(result);
		}
	}

	private static boolean copy(File from, File to) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			byte[] buf = new byte[8192];
			int n;
			// Copies in 8 KB chunks until read reports end of file.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Errors while closing are swallowed; the return value was already decided above.
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception ignored) {
			}
		}
	}

	private class MediaAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public Object getItem(int position) {
			return paths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Grid cells are recycled; the thumbnail and check mark are set on every bind, so a
			// reused cell shows nothing stale.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.multi_bucket_chooser_item, parent, false);
			}
			String path = paths.get(position);
			ImageView thumb = (ImageView) convertView.findViewById(R.id.bucket_item_iv);
			ImageView check = (ImageView) convertView.findViewById(R.id.bucket_item_check);
			thumb.setImageBitmap(thumbnail(path));
			// The check mark follows selected, which is why toggle calls notifyDataSetChanged.
			check.setVisibility(selected.contains(path) ? View.VISIBLE : View.GONE);
			return convertView;
		}

		private Bitmap thumbnail(String path) {
			// 100 dp in pixels; only the picture branch uses it.
			int size = DeviceUtils.dpToPx(MultiBucketChooserActivity.this, 100);
			if (bucketType == TYPE_VIDEO) {
				return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
			}
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the image dimensions, without decoding pixels.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, o);
			int sample = 1;
			// Doubles the sample while the halved image still covers size on both axes. For
			// example, 4000x3000 with size 300 steps through 2, 4 and 8 (500x375), then stops
			// because 4000/16 = 250 < 300, so the image is decoded at 500x375. If the bounds pass
			// fails, outWidth is -1 and the sample stays 1.
			while (o.outWidth / (sample * 2) >= size && o.outHeight / (sample * 2) >= size) {
				sample *= 2;
			}
			// Fresh options, so inJustDecodeBounds is off for the real decode.
			o = new BitmapFactory.Options();
			o.inSampleSize = sample;
			return BitmapFactory.decodeFile(path, o);
		}
	}
}
