/*
 * Adapter that shows Present items in an adapter view: setPresents supplies the list and fixes the
 * item count, and getView fills a recycled cell with name, score and remaining quantity. Each cell
 * keeps a PresentViewHolder in its tag, so the views are looked up only when a cell is first
 * inflated. What a tap does depends on the present's type. A tap on the picture or the edit icon
 * starts a view or edit activity, passing either the present id or the whole Present as an extra.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.activity.EditPresentActivity;
import com.obnovia.xunxin.biz.qqcg.activity.EditorPresentCouponsActivity;
import com.obnovia.xunxin.biz.qqcg.activity.LookPresentActivity;

import app.model2.Present;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PresentAdapter extends BaseAdapter{
	private Context  context;
	private List<Present> presents;
	/**
	 * Snapshot of the list size taken in setPresents and returned by getCount, so items added to
	 * or removed from the list later are not counted until setPresents is called again.
	 */
	public int count = 0;

	/**
	 * The list is kept by reference and must not be null, because its size is read at once.
	 */
	public void setPresents(List<Present> presents ) {
		this.presents = new ArrayList<Present>();
		this.presents = presents ;
		count = presents.size();
	}
	@Override
	public int getCount() {
		return count;
	}
	public PresentAdapter(Context context) {
		this.context=context;
	}	
	@Override
	public Object getItem(int position) {
		return presents.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Cells are inflated only when no recycled view is given. After that, every field is reset for
	 * the current position so that a reused cell shows nothing left over from the item it showed
	 * before.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PresentViewHolder holder;
		if(convertView==null){
			convertView = LayoutInflater.from(context).inflate( 
					R.layout.exchangepresent_gridtem, null);
			holder=  new PresentViewHolder();
			holder.image = (ImageView)convertView.findViewById(R.id.iv);
			holder.nameText = (TextView) convertView.findViewById(R.id.name);
			holder.scoreText = (TextView) convertView.findViewById(R.id.score);
			holder.numText = (TextView) convertView.findViewById(R.id.num);
			holder.editIcon = (ImageView) convertView.findViewById(R.id.edit);
			holder.divider = convertView.findViewById(R.id.pbreak);
			
			convertView.setTag(holder);
		}else{
			holder= (PresentViewHolder) convertView.getTag();
		}
		// Only the first cell shows the divider. Visibility is set in both branches because a
		// recycled cell may have shown it for position 0.
		if(position==0){
			holder.divider.setVisibility(View.VISIBLE);
		}else{
			holder.divider.setVisibility(View.GONE);
		}
		
		final Present present = presents.get(position);
		// Type 0 loads the picture from its URL and opens view and edit screens by id. Type 2
		// shows a fixed coupon image and edits the whole Present. Other types leave the image
		// from the recycled view and have no listeners.
		// setOnClickListener(null) leaves the view clickable, so clickable is reset too and a tap
		// on the picture still reaches the list's item click.
		holder.image.setOnClickListener(null);
		holder.image.setClickable(false);
		holder.editIcon.setOnClickListener(null);
		holder.editIcon.setClickable(false);
		if(present.type ==0){
			  ImageLoader.getInstance().displayImage(present.pictureUrl, holder.image, XunXinBizApplication.getInstance().goodsImageOptions);
			  // The id is kept in the view's tag, and the listener reads it back as an Integer, so
			  // the id shown on click matches the cell's current item even after recycling.
			  holder.image.setTag(present.presentId);
			  holder.image.setOnClickListener(new View.OnClickListener() {
				  
			 		@Override
			 		public void onClick(View v) {
			 			int pid = (Integer) v.getTag();
			 			Intent in  = new Intent(context, LookPresentActivity.class);
					 	in.putExtra("present_id", pid);
					 	context.startActivity(in);
			 			
			 		}
			 	});
			  
			  holder.editIcon.setTag(present.presentId);
			  holder.editIcon.setOnClickListener(new View.OnClickListener() {
			 		
			 		@Override
			 		public void onClick(View v) {
			 			int pid = (Integer) v.getTag();
			 			Intent in  = new Intent(context, EditPresentActivity.class);
					 	in.putExtra("present_id", pid);
					 	context.startActivity(in);
			 			
			 		}
			 	});
		}else if(present.type == 2){
			 holder.image.setImageResource(R.drawable.coupons);
			 // The whole Present goes into the tag and is sent as a Serializable extra, so the
			 // edit screen gets the full object rather than an id.
			 holder.editIcon.setTag(present);
			 holder.editIcon.setOnClickListener(new View.OnClickListener() {
			 		@Override
			 		public void onClick(View v) {
			 			Intent in  = new Intent(context, EditorPresentCouponsActivity.class);
					 	in.putExtra("preaentbean", (Serializable)v.getTag());
					 	context.startActivity(in);
			 		}
			 	});
			 
		}
		holder.nameText.setText(present.name);
		// Score and remaining count are built by string concatenation; for example, score 50 and
		// num 3 give "50积分" and "还剩3份".
		holder.scoreText.setText(present.score+"积分");
		holder.numText.setText("还剩"+present.num+"份");
	  	  return convertView;  
	   
	}
	/**
	 * Holds the child views found at inflation so getView can reuse them without calling
	 * findViewById again.
	 */
	static class PresentViewHolder {
		 ImageView image ;
		 TextView nameText;
		 TextView scoreText;
		 TextView numText;
		 ImageView editIcon;
		 View divider;
	}
}
