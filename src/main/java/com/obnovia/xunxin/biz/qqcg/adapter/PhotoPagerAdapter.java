/*
 * Pages through a list of image paths in a ViewPager, loading each with Universal Image Loader
 * either as a remote URL or as a wrapped file path, and falling back to a default drawable when a
 * path is empty. setData must run before the pager asks for pages. It stores the paths and failure
 * reasons, pads the reasons to the path count, and sizes imageViews, whose length getCount
 * reports. Tapping a page builds a PhotoVedioBean list from every path and reason and opens
 * ViewPhotosActivity at the tapped index. saveState returns null, so no pager state is kept across
 * restores.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.obnovia.lib.view.images.PhotoVedioBean;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.activity.ViewPhotosActivity;

import java.util.ArrayList;
import java.util.List;

public class PhotoPagerAdapter extends PagerAdapter{
	
	/**
	 * Holds one slot per path. getCount reads its length, and instantiateItem overwrites the slot
	 * for each page it creates.
	 */
	private ImageView[] imageViews;
	private List<String> paths;
	/**
	 * After setData this list is at least as long as paths, so the click handler can index it with
	 * every path index.
	 */
	private List<String> failReasons;
	
	private Context context;
	
	public PhotoPagerAdapter(Context context){
		this.context=context;
	}

	@Override
	public void startUpdate(View container) {
		
	}

	@Override
	public int getCount() {
		// The count follows imageViews, which setData sizes for a non-empty path list and clears otherwise.
		return imageViews != null?imageViews.length:0;
	}

	@Override
	public int getItemPosition(Object object) {
		return super.getItemPosition(object);
	}

	/**
	 * Builds a new ImageView and stores it at the page index, replacing the one setData prepared.
	 * destroyItem removes the page object it is given.
	 */
	@Override
	public Object instantiateItem(View container, final int position) {
		// If setData has not run, paths is null and the first call on it fails.
		ImageView imageVew = new ImageView(context);
		imageVew.setScaleType(ImageView.ScaleType.FIT_XY);
		if (!TextUtils.isEmpty(paths.get(position)) && paths.get(position).length()>0 && (paths.get(position)
				.substring(0, 1).equalsIgnoreCase("h") || paths.get(position)
				.substring(0, 1).equalsIgnoreCase("H"))) {
			ImageLoader.getInstance().displayImage(paths.get(position), imageVew, XunXinBizApplication.getInstance().goodsImageOptions);
		}
		else if (!TextUtils.isEmpty(paths.get(position)) && paths.get(position).length() > 0) {
			String uri = ImageDownloader.Scheme.FILE.wrap(paths.get(position));
			ImageLoader.getInstance().displayImage(uri, imageVew, XunXinBizApplication.getInstance().goodsImageOptions);
		}
		else{
			// An empty path gets the default goods drawable, set as the background rather than as
			// the image source.
			imageVew.setBackgroundResource(R.drawable.commom_goods);
		}
		imageViews[position] = imageVew;
		//点击监听
		imageViews[position].setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 打开相册页面
				ArrayList<PhotoVedioBean> photoList=new ArrayList<PhotoVedioBean>();
				// Here remote versus local is decided by the http prefix rather than by the first
				// letter that the loading code checks.
				if(paths.size()>0){
					for(int i=0; i<paths.size();i++){
						PhotoVedioBean bean;
						if(paths.get(i).startsWith("http")){
							bean=new PhotoVedioBean();
							bean.setRemoteUrl(paths.get(i));
						}else{
							bean=new PhotoVedioBean();
							bean.setLocalPath(paths.get(i));
						}
						bean.setFailReason(failReasons.get(i));
				    	photoList.add(bean);
					}
					Intent intent = new Intent(context, ViewPhotosActivity.class);
		            // The viewer receives the tapped page index together with the full bean list,
		            // so it opens on the same image.
		            intent.putExtra("photos_select_index", position);
		            Bundle bundle = new Bundle();
		            bundle.putSerializable("photos_list", photoList);
		            intent.putExtras(bundle);
		            ((Activity)context).startActivity(intent);
				}
			}

		});
		((ViewPager)container).addView(imageViews[position]);
		// Returning the view itself lets isViewFromObject match it by identity and lets
		// destroyItem remove it from the pager.
		return imageViews[position];
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager)container).removeView((View)object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void finishUpdate(View container) {
		
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		
	}
	
	/**
	 * 设置图片来源
	 */
	public void setData(List<String> paths, List<String> failReasons) {
		this.paths = paths;
		// A null reasons list is replaced by one blank entry per path. A shorter list is padded in
		// place with blanks, which adds to the caller's list. For example, three paths and one
		// reason r give [r, " ", " "].
		if(failReasons==null){
			failReasons=new ArrayList<String>();
			for(int i=0;i<paths.size();i++)
				failReasons.add(" ");
		}else if(failReasons.size()<paths.size()){
			for(int i=failReasons.size();i<paths.size();i++)
				failReasons.add(" ");
		}
		this.failReasons = failReasons;
		//初始化imageViews长度
		if(paths.size() > 0) {
			imageViews = new ImageView[paths.size()];
		} else {
			imageViews = null;
		}
		// Pre-builds one view per path using the same loading rules as instantiateItem. Each of
		// these views is replaced when its page is created.
		for(int i=0; i<paths.size(); i++) {
			ImageView imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			if (!TextUtils.isEmpty(paths.get(i)) && paths.get(i).length()>0 && (paths.get(i)
					.substring(0, 1).equalsIgnoreCase("h") || paths.get(i)
					.substring(0, 1).equalsIgnoreCase("H"))) {
				ImageLoader.getInstance().displayImage(paths.get(i), imageView, XunXinBizApplication.getInstance().goodsImageOptions);
			}
			else if (!TextUtils.isEmpty(paths.get(i)) && paths.get(i).length() > 0) {
				String uri = ImageDownloader.Scheme.FILE.wrap(paths.get(i));
				ImageLoader.getInstance().displayImage(uri, imageView, XunXinBizApplication.getInstance().goodsImageOptions);
			}
			else{
				imageView.setBackgroundResource(R.drawable.commom_goods);
			}
			this.imageViews[i] = imageView;
		}
		
	}

}
