/*
 * Runs a swipeable intro of three full-page images, then a last page that shows two images side by
 * side. onCreate sets up the status and navigation bars, builds four dot indicators, builds every
 * page view once into pageViews and serves them through an inline PagerAdapter. Page changes move
 * the focused dot. Tapping the last page locks swiping, slides its two halves apart and closes the
 * activity when that animation ends.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util.DeviceUtils;

import com.obnovia.lib.view.StatusBarTint;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity;
import com.obnovia.xunxin.biz.qqcg.view.ScreenHelper;

import java.util.ArrayList;
import java.util.List;

public class GuidePageActivity extends BaseActivity {
	private ViewPager viewPager;
	private LayoutInflater inflater;
	/**
	 * One dot per page; the array length of 4 must match the adapter count, because onPageSelected
	 * indexes it by position.
	 */
	private ImageView[] indicators;
	private ViewGroup indicatorContainer;
	private List<View> pageViews = new ArrayList<View>();
	/**
	 * Five images for four pages: the first three each fill a page, and the last two share the
	 * final page as its left and right halves.
	 */
	private int[] pageImages = {R.drawable.p1, R.drawable.p2, R.drawable.p3, R.drawable.p41, R.drawable.p42};
	private Point screenSize = new Point();
	/**
	 * Set by the first tap on the last page, so later taps do not restart the exit animation.
	 */
	private boolean animating = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_page_activity);
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(true);
			StatusBarTint tintManager = new StatusBarTint(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.guide_top_bg_color);
		}
		
		ScreenHelper.setLightStatusBar(this, true);
		ScreenHelper.applyImmersive(this);

		ScreenHelper.setNavigationBarVisible(this, false);
		
		inflater = LayoutInflater.from(this);
		
		viewPager = (ViewPager)findViewById(R.id.testViewPager);
		indicatorContainer = (ViewGroup)findViewById(R.id.view_group);
		
		screenSize = DeviceUtils.getScreenSize(this);
		
		indicators = new ImageView[4];
		for (int i = 0; i < 4; i++) {
			indicators[i] = new ImageView(this);
			
			// Each dot is 15 px square, flanked by two 6 px transparent spacers, so neighbouring
			// dots sit 12 px apart.
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(15, 15);
			indicators[i].setLayoutParams(lp);
			
			
			ImageView view0 = new ImageView(this);
			ViewGroup.LayoutParams lp0 = new ViewGroup.LayoutParams(6, 6);
			view0.setLayoutParams(lp0);
			view0.setBackgroundColor(Color.TRANSPARENT);
			
			ImageView view1 = new ImageView(this);
			ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(6, 6);
			view1.setLayoutParams(lp1);
			view1.setBackgroundColor(Color.TRANSPARENT);
			
			if (i == 0) {
				indicators[i].setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				indicators[i].setBackgroundResource(R.drawable.page_indicator);
			}
			
			indicatorContainer.addView(view0);
			indicatorContainer.addView(indicators[i]);
			indicatorContainer.addView(view1);
		}
		
		int i = 0;
		// Stops at length minus 2, so i ends at 3 and then indexes the two shared images below.
		for (; i < pageImages.length - 2; i++) {
			View view = inflater.inflate(R.layout.pager_item, null);
			view.setBackgroundResource(pageImages[i]);
			pageViews.add(view);
		}
		
		View lastPageView = inflater.inflate(R.layout.pager_item, null);
		final LinearLayout lastImgLayout = (LinearLayout)lastPageView.findViewById(R.id.last_img);
		final ImageView lastLeft = (ImageView)lastPageView.findViewById(R.id.last_left);
		final ImageView lastRight = (ImageView)lastPageView.findViewById(R.id.last_right);
		lastImgLayout.setVisibility(View.VISIBLE);
		lastLeft.setBackgroundResource(pageImages[i]);
		lastRight.setBackgroundResource(pageImages[i+1]);
		lastPageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (animating) return;
				// A touch listener that consumes every event stops the pager from being swiped
				// while the exit runs.
				viewPager.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						return true;
					}
				});
				animating = true;
				// The left half slides left by half the screen width (540 px on a 1080 px screen),
				// speeding up sharply and fading to 80% opacity over 1500 ms. The right half
				// mirrors it to the right.
				TranslateAnimation translateAnim = new TranslateAnimation(0, -screenSize.x / 2, 0, 0);
				translateAnim.setInterpolator(new AccelerateInterpolator(3));
				translateAnim.setDuration(1500);
				AlphaAnimation alphaAnim = new AlphaAnimation(1.0f,0.8f);
				alphaAnim.setInterpolator(new AccelerateInterpolator());
				alphaAnim.setDuration(1500);
				AnimationSet animationSet = new AnimationSet(false);
				animationSet.setFillAfter(false);
				animationSet.setRepeatCount(0);
				animationSet.addAnimation(translateAnim);
				animationSet.addAnimation(alphaAnim);
				animationSet.setDuration(1500);
				lastLeft.startAnimation(animationSet);
				translateAnim = new TranslateAnimation(0, screenSize.x / 2, 0, 0);
				translateAnim.setInterpolator(new AccelerateInterpolator(3));
				translateAnim.setDuration(1500);
				animationSet = new AnimationSet(false);
				animationSet.setFillAfter(false);
				animationSet.setRepeatCount(0);
				animationSet.addAnimation(translateAnim);
				animationSet.addAnimation(alphaAnim);
				animationSet.setDuration(1500);
				lastRight.startAnimation(animationSet);
				// Only the right set has a listener; both sets run 1500 ms, so its end marks the
				// end of the exit, when the halves are hidden and the activity finishes.
				animationSet.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						lastImgLayout.setVisibility(View.GONE);
						finish();
					}
				});
			}
		});
		pageViews.add(lastPageView);
		
		PagerAdapter adapter = new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}
			
			@Override
			public int getCount() {//最后两张图片共用一页
				return pageImages.length - 1;
			}
			
			// Views are built once and reused, so destroyItem only detaches a page and
			// instantiateItem reattaches the same view.
			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(pageViews.get(position));
				
			}
			
			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(pageViews.get(position));
				return pageViews.get(position);
			}
		};
		
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int position) {
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageSelected(int position) {
				// Focuses the dot for the new page and resets all the others.
				indicators[position].setBackgroundResource(R.drawable.page_indicator_focused);
				for (int i = 0; i < indicators.length; i++) {
					if (position != i) {
						indicators[i].setBackgroundResource(R.drawable.page_indicator);
					}
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		pageViews.clear();
		pageViews = null;
		viewPager = null;
		super.onDestroy();
	}
	
	/**
	 * Sets or clears the translucent-status bit in the current window attributes and reapplies
	 * them; onCreate calls it only on KitKat and later.
	 */
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}
}
