/*
 * Backs an editable list of advertisement rows, each with a numbered badge, a title field, a link
 * word, a 2:1 image and an on/off switch, all read from and written to one list of Advertise
 * objects. Clicking a row's image or link area stores that row in a static index and starts a
 * picker for result (request code 0 for the image, 1 for the link). The host then hands the result
 * to applyImagePath or applyLabelResult, which write into the stored row and refresh. Title edits
 * flow back through one text watcher per row view. setAdItems must run before rows are drawn,
 * because getView reads that list and grows it.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.activity.SelectZhuanquActivity;
import com.obnovia.xunxin.biz.qqcg.activity.imgmultiselect.MultiBucketChooserActivity;

import app.model2.Advertise;
import app.util.DeviceUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告
 */
public class AdvertiseAdapter extends BaseAdapter {
	/**
	 * Static, so the last clicked row is shared by every instance of this adapter; applyImagePath
	 * and applyLabelResult write to whichever row these hold.
	 */
	private static int selectedImagePosition;
	private static int selectedLabelPosition;
	/**
	 * Row count fixed at construction and returned by getCount whatever adItems' length; getView
	 * pads adItems with blank Advertise objects as rows are drawn.
	 */
	private static int itemCount;
	/**
	 * Badge backgrounds indexed directly by row position, so rows past the tenth have no entry
	 * here.
	 */
	private int[] defaultImages = new int[] { R.drawable.ad_1, R.drawable.ad_2,
			R.drawable.ad_3, R.drawable.ad_4, R.drawable.ad_5,
			R.drawable.ad_6, R.drawable.ad_7, R.drawable.ad_8,
			R.drawable.ad_9, R.drawable.ad_10 };
	private DisplayImageOptions displayOptions;
	private Context context;
	private List<Advertise> adItems;

	public List<Advertise> getAdItems() {
		return adItems;
	}

	public AdvertiseAdapter(Context context, int size) {
		this.context = context;
		this.displayOptions = XunXinBizApplication.getAdvertiseImageOptions();
		itemCount = size;
	}

	/**
	 * Builds JSON from the picker result, with type defaulting to 1 and stored as a string, e.g.
	 * {"type":"1","word":"sale"}, and saves it as the link of the last clicked row; getView reads
	 * only its word back. A null word or murl leaves that key out, since JSONObject.put drops null
	 * values.
	 */
	public void applyLabelResult(Intent data) {
		int type = data.getIntExtra("type", 1);
		String word = data.getStringExtra("word");
		String mUrl = data.getStringExtra("murl");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("type", String.valueOf(type));
			jsonObject.put("word", word);
			jsonObject.put("murl", mUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.adItems.get(selectedLabelPosition).advertiseLink = jsonObject
				.toString();
		this.notifyDataSetChanged();
	}

	public void applyImagePath(String path) {
		this.adItems.get(selectedImagePosition).pictureUrl = "";
		this.adItems.get(selectedImagePosition).tag = path;
		this.notifyDataSetChanged();
	}

	public void setAdItems(List<Advertise> adItems) {
		this.adItems = adItems;
	}

	@Override
	public int getCount() {
		return itemCount;
	}

	@Override
	public Object getItem(int position) {
		return adItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A position past the end of adItems gets a blank Advertise appended, so the list grows
		// toward itemCount as rows are drawn.
		Advertise at = new Advertise();
		if (position < adItems.size()) {
			System.out.println("data.size()==" + adItems.size());
			at = adItems.get(position);
		} else {
			adItems.add(at);
		}
		AdHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.advertise_item, parent, false);
			holder = new AdHolder();
			holder.titleInput = (EditText) convertView
					.findViewById(R.id.editText1);
			holder.wordText = (TextView) convertView
					.findViewById(R.id.editText2);
			holder.adNumber = (TextView) convertView
					.findViewById(R.id.adnum_tv);
			holder.toggleButton = (TextView) convertView
					.findViewById(R.id.button1);
			holder.adImage = (ImageView) convertView.findViewById(R.id.img);
			holder.labelLayout = (RelativeLayout) convertView
					.findViewById(R.id.ly2);
			// Image spans the screen width at half that height, e.g. 1080 px wide gives 540 px
			// tall, matching the 2:1 crop asked of the picker below.
			int screenWidth = DeviceUtils.getScreenSize(context).x;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					screenWidth, screenWidth / 2);
			holder.adImage.setLayoutParams(params);
			convertView.setTag(holder);
		} else {
			holder = (AdHolder) convertView.getTag();
		}
		// Recycled content is cleared first; this empty setText reaches the watcher while it still
		// holds the old position, but its non-empty check ignores it, so the old row's name
		// survives.
		holder.titleInput.setText("");
		holder.wordText.setText("");
		holder.adNumber.setBackgroundResource(defaultImages[position]);
		holder.toggleButton.setBackgroundResource(R.drawable.xunxin_close);
		holder.adImage.setImageResource(R.drawable.advertise_normal);
		// Each clickable view carries the current position in its tag, so handlers on a recycled
		// view act on the row it now shows.
		holder.labelLayout.setTag(position);
		holder.labelLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedLabelPosition = (Integer) v.getTag();
				Intent intent = new Intent(context,
						SelectZhuanquActivity.class);
				intent.putExtra("label_obj",
						adItems.get(selectedLabelPosition).advertiseLink);
				((Activity) context).startActivityForResult(intent, 1);
			}
		});
		holder.adImage.setTag(position);
		holder.adImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedImagePosition = (Integer) v.getTag();
				Intent intent = new Intent(context,MultiBucketChooserActivity.class);
				intent.putExtra("key_bucket_type", MultiBucketChooserActivity.TYPE_IMAGE);
				intent.putExtra("key_activity_type", "activity_start_for_result");
				intent.putExtra("MaxPic", 1);
				intent.putExtra("PhotoZoom", true);
				intent.putExtra("aspectX", 2);
				intent.putExtra("aspectY", 1);
				intent.putExtra("title", "广告图片");
				((Activity) context).startActivityForResult(intent, 0);

			}
		});
		holder.toggleButton.setTag(position);
		holder.toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A row with neither a remote nor a local picture cannot be switched; otherwise
				// state flips between 0 and 1 (any other value becomes 1) and only the button is
				// repainted, without notifying the adapter.
				int pos = (Integer) v.getTag();
				TextView button = (TextView) v;
				Advertise m = adItems.get(pos);
				if (TextUtils.isEmpty(m.pictureUrl)
						&& TextUtils.isEmpty(m.tag)) {
					Toast.makeText(context, "广告图片不能为空", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				int bg = R.drawable.xunxin_close;
				if (m.state == 1) {
					m.state = 0;
				} else {
					m.state = 1;
					bg = R.drawable.xunxin_open;
				}
				button.setBackgroundResource(bg);
			}
		});
		// one watcher per row view, moved to the row it shows now (a recycled view kept the watchers of
		// every row it had shown, and setting this row's name renamed those rows too)
		if (holder.watcher == null) {
			holder.watcher = new AdTextWatcher(position);
			holder.titleInput.addTextChangedListener(holder.watcher);
		}
		// Updated before setText below, so loading this row's name writes the same trimmed name
		// back into this row.
		holder.watcher.position = position;
		if (!TextUtils.isEmpty(at.tag) && TextUtils.isEmpty(at.pictureUrl)) {
			ImageLoader.getInstance().displayImage("file:///" + at.tag,
					holder.adImage, displayOptions);
		} else {
			ImageLoader.getInstance().displayImage(at.pictureUrl,
					holder.adImage, displayOptions);
		}
		if (!TextUtils.isEmpty(at.advertiseName)) {
			holder.titleInput.setText(at.advertiseName);
		}
		// Only the word key of the stored link JSON is shown; a missing or null word, or
		// unparsable JSON, shows an empty string.
		if (!TextUtils.isEmpty(at.advertiseLink)) {
			String word = "";
			try {
				JSONObject jsonObject = new JSONObject(at.advertiseLink);
				if (!jsonObject.isNull("word")) {
					word = jsonObject.getString("word");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			holder.wordText.setText(word);
		}
		if (at.state == 0) {
			holder.toggleButton.setBackgroundResource(R.drawable.xunxin_close);
		} else {
			holder.toggleButton.setBackgroundResource(R.drawable.xunxin_open);
		}
		return convertView;
	}

	public class AdTextWatcher implements TextWatcher {
		private int position;

		public AdTextWatcher(int position) {
			this.position = position;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		/**
		 * Stores trimmed text only when the field is non-empty and the row exists, so erasing the
		 * whole title keeps the last stored name.
		 */
		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() > 0) {
				if (position < adItems.size()) {
					adItems.get(position).advertiseName = s.toString().trim();
				}
			}
		}
	}

	/**
	 * 广告视图项
	 */
	public final class AdHolder {
		public RelativeLayout labelLayout;
		public EditText titleInput;
		public AdTextWatcher watcher;
		public TextView wordText;
		public TextView toggleButton;
		public ImageView adImage;
		public TextView adNumber;
	}
}
