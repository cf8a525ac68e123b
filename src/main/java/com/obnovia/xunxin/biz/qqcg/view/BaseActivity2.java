package com.obnovia.xunxin.biz.qqcg.view;

/**
 * Base of most screens: a BaseActivity whose title bar is a TitleBar2.
 */
public class BaseActivity2 extends BaseActivity {

	@Override
	protected TitleBar createTitleBar() {
		return new TitleBar2(this);
	}

	@Override
	public TitleBar2 getTitleBar() {
		return (TitleBar2) super.getTitleBar();
	}
}
