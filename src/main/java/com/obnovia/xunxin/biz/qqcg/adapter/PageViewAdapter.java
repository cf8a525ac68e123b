/*
 * Pages through a fixed list of ready-made views. Each page adds its view to the container and
 * returns that same view as the page key. isViewFromObject compares keys by identity, and
 * destroyItem removes the view again.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * 装载ViewPager的适配器
 */
public class PageViewAdapter extends PagerAdapter {
	
	private List<View> views;
	
	public PageViewAdapter(List<View> views) {
		this.views = views;
	}
	
	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View v, Object o) {
		return v == o;
	}
	
	@Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views.get(position));
        return views.get(position);
    }
	
	@Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

	
}
