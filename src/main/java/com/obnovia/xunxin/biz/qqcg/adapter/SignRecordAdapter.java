/*
 * Shows sign-in records as cards with an avatar, member and customer names, address, optional
 * remark, sign-in time and a strip of up to five photo thumbnails. setItems copies the records
 * into the adapter's own list and notifies, so later edits to the caller's list do not reach the
 * view. getView reuses rows through a view holder and loads all images with the application's
 * shared storeImageOptions. It also wires each thumbnail to open ViewPhotosActivity with the
 * record's full photo list and the tapped index.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.lib.view.images.PhotoVedioBean;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.activity.ViewPhotosActivity;

import app.model2.SignRecord;

import java.util.ArrayList;
import java.util.List;

public class SignRecordAdapter extends BaseAdapter {

	private List<SignRecord> items = new ArrayList<SignRecord>();
	private Context context;

	public SignRecordAdapter(Context context) {

		this.context = context;
	}

	public void setItems(List<SignRecord> items) {

		// items must not be null, because addAll throws on a null collection.
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {

		return this.items.size();
	}

	@Override
	public Object getItem(int position) {

		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		SignRecordViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.sign_record_listitem, null);
			holder = new SignRecordViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.member_avatar_iv);
			holder.memberName = (TextView) convertView.findViewById(R.id.member_name_tv);
			holder.childName = (TextView) convertView.findViewById(R.id.child_name_tv);
			holder.address = (TextView) convertView.findViewById(R.id.address_tv);
			holder.remark = (TextView) convertView.findViewById(R.id.remark_tv);
			holder.signTime = (TextView) convertView.findViewById(R.id.sign_time_text2);
			holder.photosLayout = (LinearLayout)convertView.findViewById(R.id.photos_ll);
			holder.photo1 = (ImageView)convertView.findViewById(R.id.photos1_iv);
			holder.photo2 = (ImageView)convertView.findViewById(R.id.photos2_iv);
			holder.photo3 = (ImageView)convertView.findViewById(R.id.photos3_iv);
			holder.photo4 = (ImageView)convertView.findViewById(R.id.photos4_iv);
			holder.photo5 = (ImageView)convertView.findViewById(R.id.photos5_iv);
			convertView.setTag(holder);
		} else {
			holder = (SignRecordViewHolder) convertView.getTag();
		}

		final SignRecord signRecord = this.items.get(position);
		ImageLoader.getInstance().displayImage(signRecord.memberAvatar, holder.avatar, XunXinBizApplication.getInstance().storeImageOptions);
		
		// photos must be non-null for every record, since size is read without a check.
		if(signRecord.photos.size()>0){
			// Slots 2 to 5 are cleared first because a recycled row may still hold another
			// record's pictures. For example, a record with two photos loads slots 1 and 2 and
			// leaves 3 to 5 empty. Slot 1 needs no clearing since it is always reloaded here.
			holder.photo2.setImageBitmap(null);
			holder.photo3.setImageBitmap(null);
			holder.photo4.setImageBitmap(null);
			holder.photo5.setImageBitmap(null);
			ImageLoader.getInstance().displayImage(signRecord.photos.get(0), holder.photo1, XunXinBizApplication.getInstance().storeImageOptions);
			if(signRecord.photos.size()>1){
				ImageLoader.getInstance().displayImage(signRecord.photos.get(1), holder.photo2, XunXinBizApplication.getInstance().storeImageOptions);
			}
			if(signRecord.photos.size()>2){
				ImageLoader.getInstance().displayImage(signRecord.photos.get(2), holder.photo3, XunXinBizApplication.getInstance().storeImageOptions);
			}
			if(signRecord.photos.size()>3){
				ImageLoader.getInstance().displayImage(signRecord.photos.get(3), holder.photo4, XunXinBizApplication.getInstance().storeImageOptions);
			}
			if(signRecord.photos.size()>4){
				ImageLoader.getInstance().displayImage(signRecord.photos.get(4), holder.photo5, XunXinBizApplication.getInstance().storeImageOptions);
			}
			
			holder.photosLayout.setVisibility(View.VISIBLE);
			
			// Built from every photo URL, not just the first five, so the viewer receives all of
			// them even though only five thumbnails are shown.
			final List<PhotoVedioBean> photoList = new ArrayList<PhotoVedioBean>();
			for(int i=0; i<signRecord.photos.size(); i++){
				PhotoVedioBean bean = new PhotoVedioBean();
				bean.setRemoteUrl(signRecord.photos.get(i));
				photoList.add(bean);
			}
			if(photoList.size()>0){
				// Listeners are set anew on each bind, so a recycled row opens the current
				// record's photos rather than those of the row it last showed. The context must be
				// able to start an activity; a non-Activity context without FLAG_ACTIVITY_NEW_TASK
				// makes startActivity throw.
				holder.photo1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, ViewPhotosActivity.class); 
						intent.putExtra("photos_select_index", 0);  
						Bundle bundle = new Bundle();
						// The list is passed as a Serializable ArrayList under photos_list, with
						// photos_select_index set to the tapped slot's position in that list.
						bundle.putSerializable("photos_list", (ArrayList<PhotoVedioBean>)photoList);
						intent.putExtras(bundle);  
						context.startActivity(intent);
					}
				});
				holder.photo2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Slots 2 to 5 check the list size because their listeners are attached
						// whenever the record has at least one photo. With one photo, tapping slot
						// 2 does nothing.
						if(photoList.size()>1){
							Intent intent = new Intent(context, ViewPhotosActivity.class); 
							intent.putExtra("photos_select_index", 1);  
							Bundle bundle = new Bundle();
							bundle.putSerializable("photos_list", (ArrayList<PhotoVedioBean>)photoList);
							intent.putExtras(bundle);  
							context.startActivity(intent);
						}
					}
				});
				holder.photo3.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(photoList.size()>2){
							Intent intent = new Intent(context, ViewPhotosActivity.class); 
							intent.putExtra("photos_select_index", 2);  
							Bundle bundle = new Bundle();
							bundle.putSerializable("photos_list", (ArrayList<PhotoVedioBean>)photoList);
							intent.putExtras(bundle);  
							context.startActivity(intent);
						}
					}
				});
				holder.photo4.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(photoList.size()>3){
							Intent intent = new Intent(context, ViewPhotosActivity.class); 
							intent.putExtra("photos_select_index", 3);  
							Bundle bundle = new Bundle();
							bundle.putSerializable("photos_list", (ArrayList<PhotoVedioBean>)photoList);
							intent.putExtras(bundle);  
							context.startActivity(intent);
						}
					}
				});
				holder.photo5.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(photoList.size()>4){
							Intent intent = new Intent(context, ViewPhotosActivity.class); 
							intent.putExtra("photos_select_index", 4);  
							Bundle bundle = new Bundle();
							bundle.putSerializable("photos_list", (ArrayList<PhotoVedioBean>)photoList);
							intent.putExtras(bundle);  
							context.startActivity(intent);
						}
					}
				});
			}
		} else {
			// With no photos, the strip is hidden and slot 1 is cleared. Slots 2 to 5 are cleared
			// the next time this row binds a record with photos.
			holder.photosLayout.setVisibility(View.GONE);
			holder.photo1.setImageBitmap(null);
		}
		
		// An empty or null remark hides its line, so recycled rows do not show an old remark.
		if(TextUtils.isEmpty(signRecord.remark)){
			holder.remark.setVisibility(View.GONE);
		} else {
			holder.remark.setVisibility(View.VISIBLE);
			holder.remark.setText("备注:" + signRecord.remark);
		}
		holder.memberName.setText(signRecord.memberName);
		// String concatenation turns a null childName into the text null after the label.
		holder.childName.setText("客户名称:" + signRecord.childName);
		holder.address.setText(signRecord.address);
		holder.signTime.setText(signRecord.signTimeText2);
		return convertView;
	}

	
	static class SignRecordViewHolder {
		ImageView avatar;
		ImageView photo1;
		ImageView photo2;
		ImageView photo3;
		ImageView photo4;
		ImageView photo5;
		TextView memberName;
		TextView childName;
		TextView address;
		TextView remark;
		TextView signTime;
		LinearLayout photosLayout;
	}
}
