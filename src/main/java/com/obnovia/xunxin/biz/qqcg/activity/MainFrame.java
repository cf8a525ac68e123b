/*
 * Builds a store screen fragment with three tab headers in the title bar, a ViewPager of three
 * child fragments and a popup menu that opens goods-management activities. onActivityCreated does
 * the setup in a fixed order: it creates the popup, inflates the header view into the title bar,
 * fills the menu, and then initTabs wires the pager. initTabs needs rootView from onCreateView and
 * topView from onActivityCreated. Page changes slide an indicator image, set the static
 * currentTabState and register or remove the pager with the MainCallback taken from the hosting
 * MainActivity. onHiddenChanged later reapplies that registration from currentTabState.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.util.DeviceUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.FragmentTabAdapter;
import com.obnovia.xunxin.biz.qqcg.view.ActionPopupWindow;
import com.obnovia.xunxin.biz.qqcg.view.BaseFragment;
import com.obnovia.xunxin.biz.qqcg.view.MenuItem;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar;
import com.obnovia.xunxin.biz.qqcg.view.menu.callback.MainCallback;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class MainFrame extends BaseFragment {

    private View topView;
    public LinearLayout contentLayout;
    private Context context;
    private RelativeLayout titleBar;
    private RelativeLayout goodsTab;
    private RelativeLayout downGoodsTab;
    private RelativeLayout salesTab;
    private ViewPager viewPager;
    private ImageView indicatorImage;
    private FragmentTabAdapter pagerAdapter;
    private List<Fragment> fragments;
    private ActionPopupWindow popupWindow;

    /**
     * Static, so every instance shares it and the value outlives this fragment; onPageSelected
     * writes it and onHiddenChanged reads it.
     */
    public  static int currentTabState = 0;// 0 表示当前为第一页，1 表示其他页
    /**
     * Becomes 1 once the pager has been passed to tabController.addIgnoredView, so moving between
     * pages 1 and 2 adds it only once; page 0 resets it to 0 and calls removeIgnoredView.
     */
    private  int pagerIgnored = 0;
    private MainCallback tabController;

    /**
     * Set in onActivityCreated and cleared in onDestroy, so getInstance returns null before setup
     * and after destruction.
     */
    private static MainFrame instance;


    public static MainFrame getInstance() {
        return instance;
    }

    private View rootView;
    /**
     * Static, so the showContent call in onCreateView runs only for the first view created in the
     * process, not when the fragment is created again.
     */
    private static int firstLoadDone = 0;
    /**
     * Pixel width of one tab segment, a third of 256 dp; it is set in initTabs and used both to
     * crop the indicator bitmap and to offset it while paging.
     */
    private int indicatorWidth = 0;


    /**
     * The order of these items sets the positions used by the menu click listener in
     * onActivityCreated, where 0 through 5 each open one activity; reordering the items here
     * changes which screen each entry opens.
     */
    private void addMenuItems() {
        popupWindow.addItem(new MenuItem(context, "分类管理",
                R.drawable.class_manage_icon));

        popupWindow.addItem(new MenuItem(context, "商品库",
                R.drawable.goods_house_icon));

        popupWindow.addItem(new MenuItem(context, "批量编辑",
                R.drawable.batch_goods_edit));
        popupWindow.addItem(new MenuItem(context, "批量下架",
                R.drawable.batch_goods_down));
        popupWindow.addItem(new MenuItem(context, "批量移动",
                R.drawable.batch_class_move));
        popupWindow.addItem(new MenuItem(context, "批量打印价签",
                R.drawable.dayinjq));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent; the remaining view setup waits for onActivityCreated, which
        // reads rootView.
        rootView = inflater.inflate(R.layout.main_store_fragment_layout, null);
        context = getActivity();
        // The cast assumes the host is MainActivity; any other host throws ClassCastException
        // here.
        tabController = ((MainActivity) getActivity()).getMainCallback();

        if (firstLoadDone == 0) {
            firstLoadDone = 1;

            if (tabController != null) {
                tabController.showContent();
            }
        }

        return rootView;
    }

    /**
     * Must run after topView is inflated in onActivityCreated, because the tab headers and the
     * indicator come from topView while the pager comes from rootView.
     */
    @SuppressLint("ResourceAsColor")
    private void initTabs() {
        fragments = new ArrayList<>();
        fragments.add(new GoodsFragment());
        fragments.add(new DownShelfFragment());
        fragments.add(new GoodsSalesFragment());

        goodsTab = (RelativeLayout) topView.findViewById(R.id.goods_manage);
        downGoodsTab = (RelativeLayout) topView.findViewById(R.id.downgoods_manage);
        salesTab = (RelativeLayout) topView.findViewById(R.id.sales_manage);
        indicatorImage = (ImageView) topView.findViewById(R.id.store_top_iv);

        salesTab.setOnClickListener(new TabClickListener(2));
        downGoodsTab.setOnClickListener(new TabClickListener(1));
        // Each TabClickListener constructor also moves the header highlight to its own index, so
        // after these three calls, made in the order 2, 1, 0, the goods header is the one
        // selected.
        goodsTab.setOnClickListener(new TabClickListener(0));

        contentLayout = (LinearLayout) rootView.findViewById(R.id.store_content_ll);
        goodsTab.setSelected(true);

        viewPager = (ViewPager) rootView.findViewById(R.id.storeviewpager);
        // A limit of 3 is more than the two pages that can ever be off screen here, so all three
        // child fragments stay alive once created.
        viewPager.setOffscreenPageLimit(3);



        // The child fragment manager ties the pages to this fragment's lifecycle.
        pagerAdapter = new FragmentTabAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new PageChangeListener());
        viewPager.setCurrentItem(0, false);

        // If dpToPx returns 512 px for 256 dp, indicatorWidth becomes 170 after integer division.
        indicatorWidth = DeviceUtils.dpToPx(getActivity(),256) / 3;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bottom_line_store);
        // Keeps the left indicatorWidth pixels of the drawable at full height; Bitmap.createBitmap
        // throws if the drawable is narrower than that.
        Bitmap bitmaps = Bitmap.createBitmap(bitmap, 0, 0, indicatorWidth, bitmap.getHeight());
        indicatorImage.setImageBitmap(bitmaps);
        IntentFilter filter = new IntentFilter();
        context.registerReceiver(actionReceiver, filter);



    }

    /**
     * Each instance keeps its page index for onClick, and its constructor clears all three headers
     * and selects the one for that index, so constructing a listener changes the highlight at
     * once.
     */
    private class TabClickListener implements OnClickListener {
        private int tabIndex = 0 ;
        public TabClickListener(int index) {
            tabIndex = index;
            clearTabSelection();
            if (index == 0) {
                goodsTab.setSelected(true);
            } else if (index == 1) {
               downGoodsTab.setSelected(true);
            } else if (index == 2) {
                salesTab.setSelected(true);
            }
        }

        @Override
        public void onClick(View v) {
            // With smoothScroll false the pager jumps straight to the page, and onPageSelected
            // then applies that page's updates.
            viewPager.setCurrentItem(tabIndex, false);
        }

    }

    /**
     * Index 2 selects the sales tab; index 0 and any other value change nothing.
     */
    public void onTabChanged(int tabIndex) {
        if (tabIndex == 0) {

        } else if (tabIndex == 2) {
            selectSalesTab();
        }
    }


    public void updatePopupSize() {
        // Converts dp to px with rounding; at density 3, 20 dp gives (int) 60.5 = 60 and 50 dp
        // gives 150.
        int offsetY = (int) (20 * getActivity().getResources().getDisplayMetrics().density + 0.5f);
        int offsetX = (int) (50 * getActivity().getResources().getDisplayMetrics().density + 0.5f);
        popupWindow.offsetX = offsetX;
        // Adding the title bar height drops the popup below the bar; before the bar is laid out,
        // getHeight returns 0.
        popupWindow.offsetY = offsetY + titleBar.getHeight();
    }



    /**
     * Highlights the sales header first; the pager switch then fires onPageSelected(2) if the page
     * actually changes.
     */
    public void selectSalesTab() {
        clearTabSelection();
        salesTab.setSelected(true);
        viewPager.setCurrentItem(2, false);
    }

    public void clearTabSelection() {
        salesTab.setSelected(false);
        goodsTab.setSelected(false);
        downGoodsTab.setSelected(false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        instance = this;
        popupWindow = new ActionPopupWindow(context,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.detail_member_icon)
                .showImageForEmptyUri(R.drawable.detail_member_icon)
                .showImageOnFail(R.drawable.detail_member_icon).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(95)).build();

        titleBar = (RelativeLayout) rootView.findViewById(R.id.title);

        // Inflated without a parent and then handed to the title bar as its center view, which is
        // why initTabs looks up the tab headers in topView and not in rootView.
        topView = LayoutInflater.from(context).inflate(R.layout.store_center_top_view, null);
        LinearLayout storecenter = (LinearLayout) topView.findViewById(R.id.store_ly);

        TitleBar titlebar = getTitleBar();
        titlebar.setLeftImage(R.drawable.store_category);
        titlebar.setLeftVisibility(View.VISIBLE);
        titlebar.setLeftClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // tabController was set in onCreateView, which runs before onActivityCreated
                // installs this listener.
                tabController.showMenu(0);
            }
        });
        titlebar.setCenterView(topView);

        titlebar.setRightButton(R.drawable.title_top_rightmore, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offsets are recomputed on every click, by which time the title bar has been
                // measured.
                updatePopupSize();
                popupWindow.setAnimationStyle(R.style.popupanimation);
                popupWindow.show(v);
                popupWindow.update();
            }
        });
        addMenuItems();
        // Menu items are added before initTabs, and the item click listener below is attached
        // after both.
        initTabs();

        popupWindow.setOnMenuItemClickListener(new ActionPopupWindow.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(MenuItem item, int position) {
                // Positions follow the order of addMenuItems; positions 3 and 4 open the same
                // batch activity, and 4 adds openType 1 to the intent.
                if (position == 0) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), GoodsClassActivity.class);
                    startActivity(intent);
                } else if (position == 1) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), GoodsHouseActivity.class);
                    startActivity(intent);

                } else if (position == 2) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), BatchEditGoodsActivity.class);
                    startActivity(intent);

                } else if (position == 3) {
                    Intent intentr = new Intent();
                    intentr.setClass(getActivity(),
                            BatchOperationGoodsActivity.class);
                    startActivity(intentr);
                } else if (position == 4) {
                    Intent intentr = new Intent();
                    intentr.putExtra("openType", 1);
                    intentr.setClass(getActivity(),
                            BatchOperationGoodsActivity.class);
                    startActivity(intentr);

                } else if (position == 5) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), BatchLabelPrintGoodsActivity.class);
                    startActivity(intent);
                }

            }
        });
    }

    public void onDestroy() {
        super.onDestroy();
        instance = null;
        // Pairs with the registerReceiver call in initTabs and needs the activity to still be
        // attached.
        getActivity().unregisterReceiver(actionReceiver);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // On every show or hide, content is shown again and pagerIgnored is recomputed from
        // currentTabState; the pager is re-registered as ignored only when a page other than the
        // first was last selected.
        if (tabController != null) {
            tabController.showContent();
            pagerIgnored = 0;
            if (currentTabState != 0) {
                tabController.addIgnoredView(viewPager);
                pagerIgnored = 1;
            }
        }
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();
        }
    };


    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset,
                                   int positionOffsetPixels) {
            // Moves the indicator to the left edge of the current page's segment and then adds the
            // fraction scrolled toward the next page, with one extra pixel per segment boundary.
            // With indicatorWidth 170, position 1 and positionOffset 0.5, the base shift is 171
            // and the added shift is 85.5, for a total of 256.5 px.
            Matrix matrix = new Matrix();
            if (position == 0) {
                matrix.setTranslate(0, 0);
            } else if (position == 1) {
                matrix.setTranslate(indicatorWidth + 1, 0);
            } else if (position == 2) {
                matrix.setTranslate(indicatorWidth * 2 + 2, 0);
            }

            matrix.postTranslate(indicatorWidth * positionOffset + positionOffset, 0);
            indicatorImage.setImageMatrix(matrix);

        }

        @Override
        public void onPageSelected(final int position) {
            // Each branch calls onResume on the selected child fragment and onPause on the other
            // two directly. It also replaces that page's header listener, whose constructor moves
            // the header highlight to the selected page.
            if (position == 0) {
                MainFrame.currentTabState = 0;
                pagerIgnored = 0;
                tabController.removeIgnoredView(viewPager);
                goodsTab.setOnClickListener(new TabClickListener(0));
                fragments.get(0).onResume();
                fragments.get(1).onPause();
                fragments.get(2).onPause();
            }
            else if (position == 1) {
                if (pagerIgnored == 0) {
                    tabController.addIgnoredView(viewPager);
                    pagerIgnored = 1;
                }
                MainFrame.currentTabState = 1;
                downGoodsTab.setOnClickListener(new TabClickListener(1));
                fragments.get(1).onResume();
                fragments.get(2).onPause();
                fragments.get(0).onPause();
            } else if (position == 2) {
                if (pagerIgnored == 0) {
                    tabController.addIgnoredView(viewPager);
                    pagerIgnored = 1;
                }
                MainFrame.currentTabState = 1;
                salesTab.setOnClickListener(new TabClickListener(2));
                fragments.get(2).onResume();
                fragments.get(1).onPause();
                fragments.get(0).onPause();
            }
        }

    }
}
