package com.obnovia.xunxin.biz.qqcg.view;

/**
 * Base of the tabbed list screens (a title bar over pages of list fragments); the pages are held
 * by the subclass's pager through this FragmentActivity's fragment manager.
 */
public class BaseListActivity extends BaseActivity2 {
}
