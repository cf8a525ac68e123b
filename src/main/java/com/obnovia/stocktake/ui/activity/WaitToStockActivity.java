/*
 * Hosts three tabs of pending inbound orders. initViews builds three WaitListFragment instances
 * for Direction.IN with the filter strings "", "3" and "2" and pages them with a TabPagerAdapter.
 * A header tap moves the pager, and the pager's selection callback calls updateTabs to reset all
 * headers and highlight the chosen one. The fragment list order must match the header order, since
 * both index positions 0 to 2.
 */
package com.obnovia.stocktake.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.ResourceIds;
import com.obnovia.stocktake.adapter.TabPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class WaitToStockActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout backButton;
    private TextView tabName1;
    private View tabLine1;
    private RelativeLayout navButton1;
    private TextView tabName2;
    private View tabLine2;
    private RelativeLayout navButton2;
    private TextView tabName3;
    private View tabLine3;
    private RelativeLayout navButton3;
    private ViewPager viewPager;

    private TabPagerAdapter pagerAdapter;
    private List<Fragment> fragments;

    /**
     * No extras are needed, because the tab set and filters are fixed in initViews.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, WaitToStockActivity.class);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait_to_stock);

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews() {
        backButton = (RelativeLayout) findViewById(IdResources.back_bt);
        backButton.setOnClickListener(this);
        tabName1 = (TextView) findViewById(IdResources.nav_name_tv1);
        tabLine1 = findViewById(IdResources.nav_line_1);
        navButton1 = (RelativeLayout) findViewById(IdResources.nav_bt1);
        navButton1.setOnClickListener(this);
        tabName2 = (TextView) findViewById(IdResources.nav_name_tv2);
        tabLine2 = findViewById(IdResources.nav_line_2);
        navButton2 = (RelativeLayout) findViewById(IdResources.nav_bt2);
        navButton2.setOnClickListener(this);
        tabName3 = (TextView) findViewById(IdResources.nav_name_tv3);
        tabLine3 = findViewById(IdResources.nav_line_3);
        navButton3 = (RelativeLayout) findViewById(IdResources.nav_bt3);
        navButton3.setOnClickListener(this);
        viewPager = (ViewPager) findViewById(IdResources.viewpager);

        fragments = new ArrayList<>();

        // Each fragment receives its filter string unchanged; list position decides which header
        // it belongs to.
        fragments.add(WaitListFragment.newInstance(WaitListFragment.Direction.IN, ""));
        fragments.add(WaitListFragment.newInstance(WaitListFragment.Direction.IN, "3"));
        fragments.add(WaitListFragment.newInstance(WaitListFragment.Direction.IN, "2"));

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments);

        // ViewPager raises any limit below 1 to 1, so the adjacent page is still created alongside
        // the visible one.
        viewPager.setOffscreenPageLimit(0);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ToStockPageListener());
        // Staying on page 0 reports no page change, so updateTabs does not run here at start.
        viewPager.setCurrentItem(0, false);
    }

    /**
     * Resets every underline and colour first, so at most one tab is marked; positions outside 0
     * to 2 leave all plain. Example: position 2 shows tabLine3 and colours tabName3 with the theme
     * colour.
     */
    public void updateTabs(int position) {
        tabLine1.setVisibility(View.GONE);
        tabLine2.setVisibility(View.GONE);
        tabLine3.setVisibility(View.GONE);
        tabName1.setTextColor(getResources().getColor(ResourceIds.color_black));
        tabName2.setTextColor(getResources().getColor(ResourceIds.color_black));
        tabName3.setTextColor(getResources().getColor(ResourceIds.color_black));

        switch (position) {
            case 0:
                tabLine1.setVisibility(View.VISIBLE);
                tabName1.setTextColor(getResources().getColor(ResourceIds.theme));
                break;
            case 1:
                tabLine2.setVisibility(View.VISIBLE);
                tabName2.setTextColor(getResources().getColor(ResourceIds.theme));
                break;
            case 2:
                tabLine3.setVisibility(View.VISIBLE);
                tabName3.setTextColor(getResources().getColor(ResourceIds.theme));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case IdResources.back_bt:
                finish();
                break;
            case IdResources.nav_bt1:
                // No animation is used, but the pager still reports the new page, which updates
                // the headers.
                viewPager.setCurrentItem(0, false);
                break;
            case IdResources.nav_bt2:
                viewPager.setCurrentItem(1, false);
                break;
            case IdResources.nav_bt3:
                viewPager.setCurrentItem(2, false);
                break;
            default:
                break;
        }
    }

    /**
     * Only page selection is acted on; the scroll callbacks are left empty.
     */
    private class ToStockPageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            updateTabs(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
