/*
 * Shows staff sign-in records on three ViewPager pages for today, yesterday and the last week,
 * each a SignRecordFragment built with its own date key. The search box and a row of member filter
 * chips push their keyword and filter to all three fragments at once, so switching pages keeps the
 * same filter. On creation the screen sends one AgentSignInterface query for today's date.
 * resultHandler receives the HttpResult, writes the per-period counts into the tab labels and
 * builds the chip row from the returned members. Tab clicks move the pager, and the pager's
 * page-change listener calls selectTab to restyle the highlighted tab.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.FragmentTabAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseListActivity;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import app.net.AgentSignInterface;
import app.net.result.HttpResult;
import app.util.DateUtil;
import app.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity
 * 业务员签到记录
 */
@SuppressLint("HandlerLeak") public class SignRecordActivity extends BaseListActivity {
	// 标题
	private TitleBar2 actionBar = null;    	  // 主导航栏
	/**
	 * Each tab is a row holding a text label and an underline view. The selected tab has red text
	 * and a visible underline; the others are grey with no underline.
	 */
	private RelativeLayout todayRow;     	// 今日
	private RelativeLayout yesterdayRow;  // 昨日
	private RelativeLayout weekRow;   	// 近一周
	private TextView todayTab;
	private TextView yesterdayTab;
	private TextView weekTab;
	private View todayLine;
	private View yesterdayLine;
	private View weekLine;
	/**
	 * Holds the member filter chips that resultHandler adds. The chip click handlers cast every
	 * child to TextView, so only TextViews may be added here.
	 */
	private LinearLayout quickSelectionLayout; // 快速选择
	// 搜索框
	private EditText searchEdit;
	// 内容
	private ViewPager viewPager;
	private FragmentTabAdapter pagerAdapter;
	/**
	 * List order fixes the page indices: 0 is today, 1 is yesterday and 2 is the week.
	 * TabClickListener indexes and selectTab positions rely on this order.
	 */
	private List<Fragment> fragments;
	
	private SignRecordFragment todayFragment;
	private SignRecordFragment yesterdayFragment;
	private SignRecordFragment weekFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_sign_record);
		
		// 标题
		actionBar = this.getTitleBar();
		actionBar.setTitle("业务员签到记录", Color.rgb(0xff, 0xff, 0xff));
		actionBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SignRecordActivity.this.finish();
			}
		});
		
		initViews();
		initPagers();

	}
	
	private void initViews() {
		findViewById(R.id.quest_view);
		
		quickSelectionLayout = findViewById(R.id.quick_selection_ll);
		yesterdayRow = findViewById(R.id.yesterday_rl);
		weekRow = findViewById(R.id.nearly_week_rl);
		todayRow = findViewById(R.id.today_rl);
		todayTab = findViewById(R.id.today_tv);
		yesterdayTab = findViewById(R.id.yesterday_tv);
		weekTab = findViewById(R.id.nearly_week_tv);
		todayLine = findViewById(R.id.today_line);
		yesterdayLine = findViewById(R.id.yesterday_line);
		weekLine = findViewById(R.id.nearly_week_line);
		searchEdit = findViewById(R.id.search_et);
		viewPager = findViewById(R.id.viewpager);
		
		searchEdit.addTextChangedListener(new TextWatcher() {
			
			@Override public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {}
			
			@Override public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {}
			
			// Fires after every edit, so each keystroke sends the full current text to all three
			// fragments. This works because initPagers, called right after initViews, creates the
			// fragments before the user can type.
			@Override public void afterTextChanged(Editable paramEditable) {
				todayFragment.setKeyword(paramEditable.toString());
				yesterdayFragment.setKeyword(paramEditable.toString());
				weekFragment.setKeyword(paramEditable.toString());
			}
		});
	}
	
	private void initPagers() {
		// 初始化fragment
		fragments = new ArrayList<>();
		// Today and yesterday use dates formatted as yyyyMMdd, at offsets 0 and -1 days. The week
		// page passes the literal key "week" instead of a date.
		todayFragment = SignRecordFragment.newInstance(DateUtil.formatDateAfterDays(0, "yyyyMMdd"));
		fragments.add(todayFragment);
		yesterdayFragment = SignRecordFragment.newInstance(DateUtil.formatDateAfterDays(-1, "yyyyMMdd"));
		fragments.add(yesterdayFragment);
		weekFragment = SignRecordFragment.newInstance("week");
		fragments.add(weekFragment);
		
		// 选项卡
		weekRow.setOnClickListener(new TabClickListener(2));
		yesterdayRow.setOnClickListener(new TabClickListener(1));
		todayRow.setOnClickListener(new TabClickListener(0));
		// 初始化适配器
		pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager(), fragments);
		// 初始化viewpager
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new PageChangeListener());
		
		// Sets the row's view selected state, which is separate from the text colour and underline
		// that selectTab applies.
		todayRow.setSelected(true);
		
		// Results for this request (request code 0) arrive asynchronously on resultHandler. The
		// query uses today's date, the same key the first page uses.
		AgentSignInterface api = new AgentSignInterface(this, resultHandler, 0);
		api.queryAgentSign(DateUtil.formatDateAfterDays(0, "yyyyMMdd"), "1", "1");
	}
	
	/**
	 * Resets all three tabs and then highlights one. Any position outside 0 to 2 changes nothing,
	 * not even the reset, and leaves the current styling as it was.
	 */
	private void selectTab(int pos) {
		searchEdit.clearFocus();
		if (pos == 0) {
			resetTabColors();
			todayTab.setTextColor(Color.rgb(164, 2, 0));
			todayLine.setVisibility(View.VISIBLE);
		} else if (pos == 1) {
			resetTabColors();
			yesterdayTab.setTextColor(Color.rgb(164, 2, 0));
			yesterdayLine.setVisibility(View.VISIBLE);
		} else if (pos == 2) {
			resetTabColors();
			weekTab.setTextColor(Color.rgb(164, 2, 0));
			weekLine.setVisibility(View.VISIBLE);
		}
	}
	
	/** 点击选项卡 */
	private class TabClickListener implements View.OnClickListener {
		
		private int tabIndex = 0;
		
		/**
		 * The constructor also styles its tab, which is why initPagers relies on the order in
		 * which these listeners are built.
		 */
		public TabClickListener(int i) {
			tabIndex = i;
			selectTab(i);
		}
		
		public void onClick(View arg0) {
			searchEdit.clearFocus();
			// false jumps to the page without a scroll animation. The resulting onPageSelected
			// call does the restyling. Clicking the tab that is already shown selects no new page,
			// so no restyle happens, and none is needed.
			viewPager.setCurrentItem(tabIndex, false);
		}
	}
	
	/** 重置选项卡颜色 */
	public void resetTabColors() {
        this.todayTab.setTextColor(Color.rgb(0x66, 0x66, 0x66));
        this.yesterdayTab.setTextColor(Color.rgb(0x66, 0x66, 0x66));
        this.weekTab.setTextColor(Color.rgb(0x66, 0x66, 0x66));
        
        this.todayLine.setVisibility(View.GONE);
        this.yesterdayLine.setVisibility(View.GONE);
        this.weekLine.setVisibility(View.GONE);
    }
	
	/**
	 * Only onPageSelected acts, so tab styling changes once a page is settled, not while a swipe
	 * is in progress.
	 */
	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int pos) {
			selectTab(pos);
		}
		
		@Override
		public void onPageScrolled(int paramInt1, float paramFloat, int paramInt2) {}
		
		@Override
		public void onPageScrollStateChanged(int paramInt) {}
	}
	
	/**
	 * Created without a Looper argument while the activity is being constructed, so it runs on the
	 * main thread and may update views directly.
	 */
	private Handler resultHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Expects the sender to put a serialized HttpResult into the message bundle under the
			// key "result".
			HttpResult hr = (HttpResult) msg.getData().getSerializable("result");
			if (hr.isSuccess()) {
				JSONObject json = hr.getJson();
				try {
					JSONObject datas = json.getJSONObject("datas");
					// The counts are optional. When present, a today_num of 3, for example, makes
					// the first tab read "今日(3)".
					if (!datas.isNull("meta")) {
						JSONObject meta = datas.getJSONObject("meta");
						todayTab.setText("今日(" + meta.getString("today_num") + ")");
						yesterdayTab.setText("昨日(" + meta.getString("yesterday_num") + ")");
						weekTab.setText("近一周(" + meta.getString("week_num") + ")");
					}
					
					if (!datas.isNull("member")) {
						JSONArray array = datas.getJSONArray("member");
						// The "全部业务员" chip is added only when at least one member is returned. It
						// comes first and starts in the red selected style. Each chip's tag is the
						// value it passes to setStatusFilter: "0" for this chip and member_id for
						// the others.
						if (array.length() > 0) {
							TextView textView = new TextView(SignRecordActivity.this);
							textView.setText("全部业务员");
							textView.setTag("0");
							textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
							textView.setTextColor(Color.WHITE);
							textView.setBackgroundResource(R.drawable.solid_red_r13);
							// Padding is 11dp on each side and height is 26dp, both converted to
							// pixels. The margins of 10 are raw pixels.
							int padding = DeviceUtils.dpToPx(SignRecordActivity.this, 11f);
							textView.setPadding(padding, 0, padding, 0);
							textView.setGravity(Gravity.CENTER);
							textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
							// The params are set first and then fetched back, so the margins and
							// the fixed height can be applied to a LinearLayout.LayoutParams
							// instance.
							LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textView.getLayoutParams();
							lp.setMargins(10, 10, 10, 10);
							lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
							lp.height = DeviceUtils.dpToPx(SignRecordActivity.this, 26f);
							textView.setLayoutParams(lp);
							textView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String tag = (String) v.getTag();
									// Turns every chip grey and then marks the clicked one red, so
									// after a click exactly one chip is highlighted. Its tag then
									// goes to all three fragments.
									for (int i = 0; i < quickSelectionLayout.getChildCount(); i++) {
										TextView sdasd = (TextView) quickSelectionLayout.getChildAt(i);
										sdasd.setBackgroundResource(R.drawable.solid_gray_r13);
										sdasd.setTextColor(Color.rgb(0x99, 0x99, 0x99));
									}
									TextView sdasd = ((TextView)v);
									sdasd.setTextColor(Color.WHITE);
									sdasd.setBackgroundResource(R.drawable.solid_red_r13);
									todayFragment.setStatusFilter(tag);
									yesterdayFragment.setStatusFilter(tag);
									weekFragment.setStatusFilter(tag);
								}
							});
							// Chips are appended without clearing the layout, so the row holds
							// every chip that earlier responses added.
							quickSelectionLayout.addView(textView);
						}
						// Adds one grey, unselected chip per member, in the order the response
						// lists them.
						for (int i = 0; i < array.length(); i++) {
							JSONObject member = array.getJSONObject(i);
							TextView textView = new TextView(SignRecordActivity.this);
							textView.setText(member.getString("member_name"));
							textView.setTag(member.getString("member_id"));
							textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
							textView.setTextColor(Color.rgb(0x99, 0x99, 0x99));
							textView.setBackgroundResource(R.drawable.solid_gray_r13);
							int padding = DeviceUtils.dpToPx(SignRecordActivity.this, 11f);
							textView.setPadding(padding, 0, padding, 0);
							textView.setGravity(Gravity.CENTER);
							textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
							LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textView.getLayoutParams();
							lp.setMargins(10, 10, 10, 10);
							lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
							lp.height = DeviceUtils.dpToPx(SignRecordActivity.this, 26f);
							textView.setLayoutParams(lp);
							textView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String tag = (String) v.getTag();
									for (int i = 0; i < quickSelectionLayout.getChildCount(); i++) {
										TextView sdasd = (TextView) quickSelectionLayout.getChildAt(i);
										sdasd.setBackgroundResource(R.drawable.solid_gray_r13);
										sdasd.setTextColor(Color.rgb(0x99, 0x99, 0x99));
									}
									TextView sdasd = ((TextView)v);
									sdasd.setTextColor(Color.WHITE);
									sdasd.setBackgroundResource(R.drawable.solid_red_r13);
									todayFragment.setStatusFilter(tag);
									yesterdayFragment.setStatusFilter(tag);
									weekFragment.setStatusFilter(tag);
								}
							});
							quickSelectionLayout.addView(textView);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// A failed request shows the result's message and leaves the tabs and chips
				// unchanged.
				Toast.makeText(SignRecordActivity.this, hr.message, Toast.LENGTH_LONG).show();
			}
		}
	};
	
}
