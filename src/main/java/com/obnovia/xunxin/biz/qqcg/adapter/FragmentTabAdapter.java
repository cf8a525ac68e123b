package com.obnovia.xunxin.biz.qqcg.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.i;
import androidx.fragment.app.m;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager选项卡的Fragment适配器
 */
public class FragmentTabAdapter extends m {
	private List<Fragment> fragments = new ArrayList<Fragment>();

	/**
	 * The given list replaces the empty default. A null list makes a() and b() throw.
	 */
	public FragmentTabAdapter(i fm, List<Fragment> list) {
		super(fm);
		this.fragments = list;
	}

	@Override
	public int a() {
		return this.fragments.size();
	}

	@Override
	public int a(Object object) {
		return super.a(object);
	}

	@Override
	public Fragment b(int position) {
		return this.fragments.get(position);
	}
}
