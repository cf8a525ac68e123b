package com.obnovia.xunxin.biz.qqcg.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager选项卡的Fragment适配器
 */
public class FragmentTabAdapter extends FragmentPagerAdapter {
	private List<Fragment> fragments = new ArrayList<Fragment>();

	/**
	 * The given list replaces the empty default. A null list makes getCount() and getItem() throw.
	 */
	public FragmentTabAdapter(FragmentManager fm, List<Fragment> list) {
		super(fm);
		this.fragments = list;
	}

	@Override
	public int getCount() {
		return this.fragments.size();
	}

	@Override
	public int getItemPosition(Object object) {
		return super.getItemPosition(object);
	}

	@Override
	public Fragment getItem(int position) {
		return this.fragments.get(position);
	}
}
