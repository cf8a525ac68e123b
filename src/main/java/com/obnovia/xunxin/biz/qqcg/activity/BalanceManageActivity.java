/*
 * Runs the balance management screen: a two-page ViewPager with balance records on page 0 and
 * member balances on page 1, two tab headers, a sliding indicator under them, and a title showing
 * the total stored value. onCreate must call initViews before initContent and bindPopupActions,
 * because the popup menu and views those two use are created there. A broadcast receiver
 * registered in initViews refreshes the title total when a balance-change broadcast arrives, and
 * it is unregistered in onDestroy. The top-right menu has one entry, which adds up top-up records
 * and shows the sum in a dialog.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.broadcast.StorePrefs;
import app.db.dao.BalanceDao;
import app.db.dao.MemberDao;
import app.model2.BalanceRecord;
import app.util.DeviceUtils;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.FragmentTabAdapter;
import com.obnovia.xunxin.biz.qqcg.view.ActionPopupWindow;
import com.obnovia.xunxin.biz.qqcg.view.BaseListActivity;
import com.obnovia.xunxin.biz.qqcg.view.MenuItem;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class BalanceManageActivity extends BaseListActivity{

	private RelativeLayout memberBalanceTab;

	private RelativeLayout balanceDetailTab;

	private ImageView indicatorImage;
	
    private ViewPager viewPager;
	
	private FragmentTabAdapter pagerAdapter;
	
	private List<Fragment> fragments;

	/**
	 * Half the screen width, one slot per tab. Because it is static, every instance shares it.
	 */
	private static int indicatorWidth;// 图片宽度
	
	private TitleBar2 titleBar = null;
	private ActionPopupWindow popupMenu;  //右上角的popup
	private Point screenSize = new Point();
	private RelativeLayout titleLayout;
	private Context context;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this;
        setContentView(R.layout.balance_activity);
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        titleLayout=(RelativeLayout)findViewById(R.id.title);
        //设置标题UI
        titleBar = getTitleBar();
        // Shows the total stored value with two decimals after the currency symbol; 1234.5 shows
        // as 1234.50. balanceReceiver repeats this same format when balances change.
        titleBar.setTitle("余额管理 " +StorePrefs.getInstance().getCurrencySymbol()+decimalFormat.format(MemberDao.getInstance().getTotalStoreValue()), Color.rgb(255, 255, 255));
        titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				BalanceManageActivity.this.finish();
			}
		});
        titleBar.setRightButton(R.drawable.title_top_rightmore, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offsets are recomputed on each open because the title height is only known after
                // layout.
                updatePopupPosition();
                popupMenu.setAnimationStyle(R.style.popupanimation);
                popupMenu.show(v);
                popupMenu.update();
            }
        });
        initViews();
        initContent();
      //初始化事件
        bindPopupActions();
    }

	/**
	 * 初始化组件
	 */
	private void initContent() {
		// For example, a 1080 px wide screen gives 540 px per tab.
		screenSize=DeviceUtils.getScreenSize(context);
        indicatorWidth = screenSize.x/2;
		fragments=new ArrayList<Fragment>();
		fragments.add(new BalanceRecordFragment());
		fragments.add(new BalanceMemberFragment());
        try {
            // The indicator bitmap is cropped to one tab width. If the drawable is narrower than
            // that, createBitmap throws and the uncropped image is used instead.
            Bitmap bmp = BitmapFactory.decodeResource(
                    this.getResources(), R.drawable.bottom_line);
            bmp = Bitmap.createBitmap(bmp,0,0,indicatorWidth,bmp.getHeight());
            indicatorImage.setImageBitmap(bmp);
        } catch (Exception e) {
            indicatorImage.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.bottom_line));
        }
		// memberBalanceTab opens page 1 and balanceDetailTab opens page 0, matching the fragment
		// order. Each TabClickListener constructor also runs selectTab, so the one built last (tab
		// 0) starts highlighted.
		memberBalanceTab.setOnClickListener(new TabClickListener(1));
		balanceDetailTab.setOnClickListener(new TabClickListener(0));
		pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new PageChangeListener());
		// This entry is menu position 0, which bindPopupActions checks for.
		popupMenu.addItem(new MenuItem(context,"充值总额"));
		balanceDetailTab.setSelected(true);
		
	}
	
	private void bindPopupActions() {
        popupMenu.setOnMenuItemClickListener(new ActionPopupWindow.OnMenuItemClickListener() {

            @Override
            public void onMenuItemClick(MenuItem menuItem, int position) {
                //充值总额
                if(position == 0)
                {
                	// Only positive amounts with typeId 3 are summed. Records (3, 100), (3, 50),
                	// (3, -20) and (2, 30) give 150.0, which is shown unformatted in a dialog with
                	// only a cancel button.
                	List<BalanceRecord> balances=BalanceDao.getInstance().getAllBalances();
                	final ConfirmDialog dialog = new ConfirmDialog(BalanceManageActivity.this, "BalanceManageActivity", 1);
                	double fee=0;
                	for(int k=0;k<balances.size();k++)
                	{
                		if ((balances.get(k).money>0)&&balances.get(k).typeId==3) {
                			fee=fee+balances.get(k).money;
						}
                	}
                	dialog.setMessage("充值总额:" + fee);
                	
                    dialog.setTitle("");

                    dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
                        @Override
                        public void onClick() {
                            dialog.dismiss();
                        }
                    }, "取消");
                    dialog.show();

                }
            }
        });
    }

	private void initViews() {
		memberBalanceTab = (RelativeLayout) findViewById(R.id.memberbalance_rl);
		balanceDetailTab = (RelativeLayout) findViewById(R.id.balancedetail_rl);
		indicatorImage = (ImageView) findViewById(R.id.balance_top_line);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		
		popupMenu = new ActionPopupWindow(context,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		IntentFilter filter = new IntentFilter();
        filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.operation_balance");
        // The action registered here must match the one checked in onReceive; onDestroy
        // unregisters the receiver.
        registerReceiver(balanceReceiver, filter); 
	}

	/**
	 * 选中指定的tab(0为余额记录，1为会员余额)
	 */
	private void selectTab(int tab) {
		// Clears both tabs first so exactly one stays highlighted; any other value changes
		// nothing.
		switch (tab) {
		case 0:
			clearTabSelection();
			balanceDetailTab.setSelected(true);// 余额记录
			break;
		case 1:
			clearTabSelection();
			memberBalanceTab.setSelected(true);// 会员余额
			break;

		default:
			break;
		}
	}

	private class TabClickListener implements View.OnClickListener {
		private int tabIndex = 0;

		/**
		 * The tab is highlighted when the listener is built, not when it is clicked.
		 * onPageSelected relies on this by building a new listener to highlight the tab of the
		 * page swiped to.
		 */
		public TabClickListener(int index) {
			tabIndex = index;

			selectTab(index);
		}
		
		@Override
		public void onClick(View arg0) {
			// Passing false switches the page without the smooth-scroll animation.
			viewPager.setCurrentItem(tabIndex,false);
		}
	}
	
	/**
	 * 余额状况改变时，更新标题中的余额总数
	 */

	private BroadcastReceiver balanceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.obnovia.xunxin.biz.qqcg.intent.action.operation_balance")){
				DecimalFormat decimalFormat = new DecimalFormat("0.00");
				titleBar.setTitle("余额管理 " +StorePrefs.getInstance().getCurrencySymbol()+decimalFormat.format(MemberDao.getInstance().getTotalStoreValue()), Color.rgb(255, 255, 255));
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(balanceReceiver);
	}
	
	/**
     * 动态获取顶部titlebar坐标，更新右上角popup的位置
     */
    
    public void updatePopupPosition() {
        
        Rect rectangle= new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight= rectangle.top;

        // 50 dp converted to pixels and rounded; density 3.0 gives 150.5, truncated to 150.
        int offsetpix=(int)(getResources().getDisplayMetrics().density*50+0.5f);
        
        popupMenu.offsetX=offsetpix;
        // Places the popup just below the title bar: status bar height plus title height.
        popupMenu.offsetY=statusBarHeight+titleLayout.getHeight();
       
    }
	
	

	private class PageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Shifts the indicator by the page's base offset plus the swiped fraction of one tab.
			// With a width of 540, page 0 at offset 0.5 gives 270 px.
			Matrix matrix = new Matrix();
            
            switch (position) {          
            case 0:
            	matrix.setTranslate(0, 0);
                break;
            case 1:
            	matrix.setTranslate(indicatorWidth, 0);
                break;
            }
            matrix.postTranslate(indicatorWidth*positionOffset, 0);         
            indicatorImage.setImageMatrix(matrix);// 设置动画
		}

		@Override
		public void onPageSelected(int position) {
			if (position == 0) {
				// Replacing the listener runs selectTab for the new page, while each tab still
				// opens the same page index when clicked.
				balanceDetailTab.setOnClickListener(new TabClickListener(0));
			} else if (position == 1) {
				memberBalanceTab.setOnClickListener(new TabClickListener(1));
			}
		}
		
		@Override
		public void onPageScrollStateChanged(int position) {
			
		}
		
	}
   
   public void clearTabSelection(){
	   memberBalanceTab.setSelected(false);
	   balanceDetailTab.setSelected(false);
   } 
   
}
