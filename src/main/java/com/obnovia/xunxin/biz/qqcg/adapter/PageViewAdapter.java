package com.obnovia.xunxin.biz.qqcg.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.a_2;

import java.util.List;

/**
 * 装载ViewPager的适配器
 */
public class PageViewAdapter extends a_2 {
	
	private List<View> views;
	
	public PageViewAdapter(List<View> views) {
		this.views = views;
	}
	
	@Override
	public int a() {
		return views.size();
	}

	@Override
	public boolean a(View v, Object o) {
		// The identity check works because the key returned for each page is the page view itself.
		return v == o;
	}
	
	@Override
    public Object a(ViewGroup container, int position) {
        // addView throws if the view already has a parent. So a view must appear once in the list
        // and be removed before it is added again.
        container.addView(views.get(position));
        return views.get(position);
    }
	
	@Override
    public void a(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

	
}
