/*
 * Lets the user pick one of ten link kinds for a short label, fill in its target, and return it to
 * the caller as a result Intent with the extras "type", "word" and "murl". onCreate builds the
 * title bar and views, then pre-fills them from an optional JSON "label_obj" extra. Each onResume
 * reloads the category tree for the slide-in category panel. Rows and type buttons route through
 * selectType, which records the kind and highlights its button; some rows also open the category
 * panel or a goods or notice picker, whose replies arrive in onActivityResult. The confirm button
 * validates the field that belongs to the current kind before finishing.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.db.dao.ClassDao;
import app.db.dao.GoodsDao;
import app.db.dao.NoticeDao;
import app.model2.Goods2;
import app.model2.GoodsCategory;
import app.model2.KeyValuePair;
import app.model2.Notice;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.GoodsTypeAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：选择模式活动
 */
public class SelectZhuanquActivity extends BaseActivity2 implements OnClickListener {

	/**
	 * List inside the category panel; it stays without an adapter when no categories load.
	 */
	private ListView typeList;
	private GoodsTypeAdapter adapter;
	/**
	 * Top-level categories from loadCategories; each holds its subtree in children.
	 */
	private List<GoodsCategory> categories = new ArrayList<GoodsCategory>();
	private GoodsCategory rootCategory = null;
	/**
	 * Result of buildPaths; after a list tap it holds the tapped row's key (name path) and value
	 * (id path).
	 */
	private KeyValuePair selectedCategory = null;
	/**
	 * Target id that buildPaths looks for while walking the tree; also copied into the root's
	 * memberParentId.
	 */
	private int parentId = -1;

	private EditText wordEdit;
	private EditText searchEdit;
	private EditText linkEdit;
	private EditText xunxinhaoEdit;
	private TextView classText;
	private TextView goodsText;
	private TextView noticeText;
	private RelativeLayout row1;
	private RelativeLayout row2;
	private RelativeLayout row3;
	private RelativeLayout row4;
	private RelativeLayout row5;
	private RelativeLayout row6;
	private RelativeLayout rowSeven;
	private RelativeLayout rowEight;
	private RelativeLayout rowNine;
	private RelativeLayout rowTen;
	private TextView select1;
	private TextView select2;
	private TextView select3;
	private TextView select4;
	private TextView select5;
	private TextView select6;
	private TextView selectSeven;
	private TextView selectEight;
	private TextView selectNine;
	private TextView selectTen;
	private TextView addClassButton;
	private ImageView typeImage;
	private RelativeLayout goodsLayout; //分类
	private View goodsBackground;
	private RelativeLayout deleteArea;
	private LinearLayout panelLayout;
	private TextView addClassTextView;
	
	private Context context;

	/**
	 * Kind sent as "type". 1 to 6 are stored as is, while buttons 7 to 10 are stored as 9 to 12
	 * (see selectType).
	 */
	private int type = 1;
	private String word = "";
	/**
	 * Working target value; the per-kind fields below keep each picker's last value so switching
	 * kinds does not lose them.
	 */
	private String murl = "";
	private String goodsMurl = "", classMurl = "", noticeMurl = "";
	
	/**
	 * Fills category.children from the DAO by memberId, then recurses into each child whose
	 * childCount is 0. Any other child keeps children unset here. An empty result ends the
	 * recursion for that branch.
	 */
	private void loadChildren(GoodsCategory category) {
		category.children = ClassDao.getInstance().getClassesByParentId(category.memberId);
		if (category.children.size()==0)
			return;
		for (int i=0; i<category.children.size(); i++) {
			if (category.children.get(i).childCount==0)
				loadChildren(category.children.get(i));
		}
	}
	
	/**
	 * The select fields are still null when this initializer runs, so the slots hold nulls until
	 * initViews fills them; highlightType must not run before that.
	 */
	TextView[] typeViews = new TextView[]{select1, select2, select3, select4, select5, select6, selectSeven, selectEight, selectNine, selectTen};

	private void initTitleBar(){
		// The listeners below read the views only when clicked, so it is fine that initViews runs
		// after this method.
		TitleBar2 ttile = getTitleBar();
		ttile.setTitle("选择", Color.rgb(255, 255, 255));
		ttile.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			public void onClick(View v) {
				// Back closes the category panel first when it is showing, and only finishes the
				// activity when it is not.
				if (goodsLayout.isShown()) {
					hideGoodsPanel();
				}else {
					finish();
				}
			}
		});
		ttile.setRightButton("确定", new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// type is set before validation, so a failed check just returns without leaving a
				// result.
				intent.putExtra("type", type);

				// The label is checked for every kind; the checks below then depend on type.
				word = wordEdit.getText().toString().trim();
				if(TextUtils.isEmpty(word)){
					Toast.makeText(context, "未填写要显示文字", Toast.LENGTH_LONG).show();
					return;
				}
				intent.putExtra("word", word);
				
				
				//查看murl是否有效
				if (type==1) {
					murl = searchEdit.getText().toString().trim();
					if (TextUtils.isEmpty(murl)) {
						Toast.makeText(context, "未填写搜索关键字",Toast.LENGTH_LONG).show();
						return;
					}
				}else if (type==2) {
					// The shown label and classMurl are both needed. classText can be pre-filled
					// by onCreate, and classMurl by a list tap.
					if (TextUtils.isEmpty(classText.getText().toString().trim())) {
						Toast.makeText(context, "未选择分类",Toast.LENGTH_LONG).show();
						return;
					}
					murl = classMurl;
					if (TextUtils.isEmpty(murl)) {
						Toast.makeText(context, "未选择分类",Toast.LENGTH_LONG).show();
						return;
					}
					// classMurl is an id path joined with "|", and only the last id is sent. For
					// example "3|8" gives "8". A value without "|" is sent unchanged.
					String[] nums = murl.split("\\|");
					murl = nums[nums.length-1];
				}else if (type==3) {
					murl = linkEdit.getText().toString().trim();
					if (TextUtils.isEmpty(murl)) {
						Toast.makeText(context, "未填写外链网址",Toast.LENGTH_LONG).show();
						return;
					}
				}else if (type==4) {
					// Both the label and the goods id must be set. The goods id is filled only by a
					// result from the goods picker, or by loading an existing value in onCreate.
					if (TextUtils.isEmpty(goodsText.getText().toString().trim())) {
						Toast.makeText(context, "未选择商品",Toast.LENGTH_LONG).show();
						return;
					}
					murl = goodsMurl;
					if (TextUtils.isEmpty(murl)) {
						Toast.makeText(context, "未选择商品",Toast.LENGTH_LONG).show();
						return;
					}
				}else if (type==5) {
					// Kind 5 takes the typed merchant number; onActivityResult with request code 3
					// can also fill this field.
					murl = xunxinhaoEdit.getText().toString().trim();
					if (TextUtils.isEmpty(murl)) {
						Toast.makeText(context, "未填写商家号",Toast.LENGTH_LONG).show();
						return;
					}
				}else if (type==6) {
					// A notice counts only when both the label and noticeMurl are set; both come
					// from the notice picker or from onCreate.
					if (TextUtils.isEmpty(noticeText.getText().toString().trim())) {
						Toast.makeText(context, "未选择公告",Toast.LENGTH_LONG).show();
						return;
					}
					murl = noticeMurl;
					if (TextUtils.isEmpty(murl)) {
						Toast.makeText(context, "未选择公告",Toast.LENGTH_LONG).show();
						return;
					}
				}
				
				// Kinds without a branch above (9 to 12) are not checked, and murl goes out with
				// the value the field last held.
				intent.putExtra("murl", murl);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
	
	private void initViews(){
		wordEdit = (EditText) this.findViewById(R.id.word_et);
		// The watcher caps the label at four characters.
		wordEdit.addTextChangedListener(wordWatcher);
		searchEdit = (EditText) this.findViewById(R.id.search_et);
		classText = (TextView) this.findViewById(R.id.class_tv);
		linkEdit = (EditText) this.findViewById(R.id.link_et);
		goodsText = (TextView) this.findViewById(R.id.goods_tv);
		xunxinhaoEdit = (EditText) this.findViewById(R.id.xunxinhao_et);
		noticeText = (TextView) this.findViewById(R.id.notice_tv);
		typeList = (ListView) this.findViewById(R.id.list_type);
		
		select1 = (TextView) this.findViewById(R.id.select1);
		// Each button's listener holds its own 1-based number and passes it to selectType.
		select1.setOnClickListener(new TypeClickListener(1));
		select2 = (TextView) this.findViewById(R.id.select2);
		select2.setOnClickListener(new TypeClickListener(2));
		select3 = (TextView) this.findViewById(R.id.select3);
		select3.setOnClickListener(new TypeClickListener(3));
		select4 = (TextView) this.findViewById(R.id.select4);
		select4.setOnClickListener(new TypeClickListener(4));
		select5 = (TextView) this.findViewById(R.id.select5);
		select5.setOnClickListener(new TypeClickListener(5));
		select6 = (TextView) this.findViewById(R.id.select6);
		select6.setOnClickListener(new TypeClickListener(6));
		selectSeven = (TextView) this.findViewById(R.id.select_seven);
		selectSeven.setOnClickListener(new TypeClickListener(7));
		selectEight = (TextView) this.findViewById(R.id.select_eight);
		selectEight.setOnClickListener(new TypeClickListener(8));
		selectNine = (TextView) this.findViewById(R.id.select_nine);
		selectNine.setOnClickListener(new TypeClickListener(9));
		selectTen = (TextView) this.findViewById(R.id.select_ten);
		selectTen.setOnClickListener(new TypeClickListener(10));
		
		// Fills the array declared with the fields; index i is button i+1, the order highlightType
		// relies on.
		typeViews[0] = select1;
		typeViews[1] = select2;
		typeViews[2] = select3;
		typeViews[3] = select4;
		typeViews[4] = select5;
		typeViews[5] = select6;
		typeViews[6] = selectSeven;
		typeViews[7] = selectEight;
		typeViews[8] = selectNine;
		typeViews[9] = selectTen;
		
		row1 = (RelativeLayout) this.findViewById(R.id.rl1);
		// The rows use the activity's onClick, which switches on the view id.
		row1.setOnClickListener(this);
		row2 = (RelativeLayout) this.findViewById(R.id.rl2);
		row2.setOnClickListener(this);
		row3 = (RelativeLayout) this.findViewById(R.id.rl3);
		row3.setOnClickListener(this);
		row4 = (RelativeLayout) this.findViewById(R.id.rl4);
		row4.setOnClickListener(this);
		row5 = (RelativeLayout) this.findViewById(R.id.rl5);
		row5.setOnClickListener(this);
		row6 = (RelativeLayout) this.findViewById(R.id.rl6);
		row6.setOnClickListener(this);
		rowSeven = (RelativeLayout) this.findViewById(R.id.rl_seven);
		rowSeven.setOnClickListener(this);
		rowEight = (RelativeLayout) this.findViewById(R.id.rl_eight);
		rowEight.setOnClickListener(this);
		rowNine = (RelativeLayout) this.findViewById(R.id.rl_nine);
		rowNine.setOnClickListener(this);
		rowTen = (RelativeLayout) this.findViewById(R.id.rl_ten);
		rowTen.setOnClickListener(this);
		
		goodsLayout = (RelativeLayout) this.findViewById(R.id.goods_rl);
		goodsBackground = this.findViewById(R.id.goods_rl_bg);
		// The dimmed background, the arrow image and the container all close the panel through
		// onClick.
		goodsBackground.setOnClickListener(this);
		typeImage = (ImageView) this.findViewById(R.id.type_image);
		typeImage.setOnClickListener(this);
		panelLayout = (LinearLayout) this.findViewById(R.id.mrl);
		panelLayout.setOnClickListener(this);
		
		addClassButton = (TextView) this.findViewById(R.id.start_add_class_bt);
		addClassTextView = (TextView) this.findViewById(R.id.start_add_class_tv);
		
		//删除
		deleteArea = (RelativeLayout) this.findViewById(R.id.area_delete);
		deleteArea.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				 // Clearing sends empty word and murl with RESULT_OK and no type extra, then
				 // closes at once.
				 Intent intent = new Intent();
                 intent.putExtra("word", "");
                 intent.putExtra("murl", "");
                 setResult(RESULT_OK, intent);
                 finish();	
			}
		});
	}
	
	//读取商品类别
	private void loadCategories(){
		//读取数据库
		rootCategory = new GoodsCategory();
		// memberId 0 makes loadChildren begin with the categories whose parent id is 0.
		rootCategory.memberId = 0;
		rootCategory.memberParentId = parentId;
		rootCategory.depth = 0;
		rootCategory.name = "Root";
		loadChildren(rootCategory);
		// A fresh pair is needed before buildPaths, which writes into it.
		selectedCategory = new KeyValuePair();

		categories = rootCategory.children;
		// Starts the path walk with empty name and code prefixes.
		buildPaths(categories, "", "");
		
		// With categories the list is shown and the "add category" prompt hidden. Otherwise the
		// prompt and button are shown and open GoodsClassActivity. onResume runs this again, so
		// categories added there show up on return.
		if (categories!=null && categories.size()>0) {
			typeList.setVisibility(View.VISIBLE);
			addClassTextView.setVisibility(View.GONE);
			addClassButton.setVisibility(View.GONE);
			adapter = new GoodsTypeAdapter(context, categories);
			typeList.setAdapter(adapter);
			typeList.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					classText.setText(adapter.getItemName(arg2));
					goodsLayout.setVisibility(View.GONE);
					goodsBackground.setVisibility(View.GONE);
					// The adapter's items are key/value pairs. The value path becomes classMurl
					// and is cut down to its last id on confirm.
					selectedCategory = adapter.items.get(arg2);
					murl = selectedCategory.value;
					classMurl = murl;
					word = selectedCategory.key;
				}
			});
		}else {
			addClassTextView.setVisibility(View.VISIBLE);
			addClassButton.setVisibility(View.VISIBLE);
			addClassButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(SelectZhuanquActivity.this, GoodsClassActivity.class);
					startActivity(intent);
				}
			});
		}
	}
	
	/**
	 * Depth-first walk that joins names with ">" and ids with "|". A match fills selectedCategory;
	 * a non-match recurses into its children with the longer prefixes. Example: top-level A (id 3)
	 * has child B (id 8) and parentId is 8. A does not match, so the walk recurses with "A" and
	 * "3". B matches with a non-empty prefix, giving value "3|8" and key "A>B".
	 */
	public void buildPaths(List<GoodsCategory> categories, String parentPath, String parentPathCode) {
		for (int i=0; i<categories.size(); i++) {
			if (categories.get(i).id == parentId) {
				//找到目标元素的parentPath,设置selectedCategory;
				if (parentPath.equals("")) {
					selectedCategory.value = parentPathCode+categories.get(i).id;
					selectedCategory.key = parentPath+categories.get(i).name;
				}else {
					selectedCategory.value = parentPathCode+"|"+categories.get(i).id;
					selectedCategory.key = parentPath+">"+categories.get(i).name;
				}
			}else {
				if (parentPath.equals("")) {
					// The separator goes in only when a prefix already exists, so the first
					// segment has none.
					if (!parentPathCode.equals(""))
						buildPaths(categories.get(i).children, 
								   parentPath+categories.get(i).name,
								   parentPathCode+"|"+categories.get(i).id);
					else
						buildPaths(categories.get(i).children,
								   parentPath+categories.get(i).name,
								   parentPathCode+categories.get(i).id);
				}else {
					if (!parentPathCode.equals(""))
						buildPaths(categories.get(i).children, 
								   parentPath+">"+categories.get(i).name,
								   parentPathCode+"|"+categories.get(i).id);
					else
						buildPaths(categories.get(i).children,
								   parentPath+">"+categories.get(i).name,
								   parentPathCode+categories.get(i).id);
				}
			}
		}
	}

	public class TypeClickListener implements OnClickListener{
		int type = 1;
		public TypeClickListener(int type){
			this.type = type;
		}
		
		public void onClick(View v) {
			selectType(type);
		}
	}
	
	/**
	 * Highlights button type-1 and stores the kind. Buttons 7 to 10 are stored 2 higher, so 7
	 * becomes 9. onCreate subtracts 2 again when it reads a saved kind above 6.
	 */
	private void selectType(int type){
		this.type = type;
		if (type==1) {
			highlightType(0);
		}else if (type==2) {
			highlightType(1);
		}else if (type==3) {
			highlightType(2);
		}else if (type==4) {
			highlightType(3);
		}else if (type==5) {
			highlightType(4);
		}else if (type==6) {
			highlightType(5);
		}else if (type==7) {
			highlightType(6);
		}else if (type==8) {
			highlightType(7);
		}else if (type==9) {
			highlightType(8);
		}else if (type==10) {
			highlightType(9);
		}
		//7至10的类型保存时加2
		if (type==7) {
			this.type = 9;
		}else if (type==8) {
			this.type = 10;
		}else if (type==9) {
			this.type = 11;
		}else if (type==10) {
			this.type = 12;
		}
	}
	
	/**
	 * Takes a 0-based index; every other button is reset to the unchecked background.
	 */
	public void highlightType(int type) {
		for (int i=0; i<typeViews.length; i++) {
			if (type==i) {
				typeViews[i].setBackgroundResource(R.drawable.checked);
			}else {
				typeViews[i].setBackgroundResource(R.drawable.unchecked);
			}
		}
	}
	
	/**
	 * Slides the panel out. The background goes at once when the animation starts, and the panel
	 * is set to GONE only when it ends, so it stays visible while it moves.
	 */
	public void hideGoodsPanel() {
		Animation outAnim = AnimationUtils.loadAnimation(context, R.anim.catslist_hide_st);
		outAnim.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation arg0) {
				goodsBackground.setVisibility(View.GONE);
			}
			
			public void onAnimationRepeat(Animation arg0) {
			}
			
			public void onAnimationEnd(Animation arg0) {
				goodsLayout.setVisibility(View.GONE);
			}
		});
		goodsLayout.startAnimation(outAnim);
	}
	
	/**
	 * 显示文字长度限制
	 */
	private final TextWatcher wordWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		public void afterTextChanged(Editable s) {
            // Deleting inside afterTextChanged fires the watcher again; that second call sees
            // length 4 and stops. Example: typing a fifth character trims it and shows the toast
            // once.
            if (s.length() > 4) {
                s.delete(4, s.length());
                Toast.makeText(SelectZhuanquActivity.this,"最多输入四个字",Toast.LENGTH_SHORT).show();
            }
				
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results that are not OK, such as a cancelled picker, leave every field as it was.
		if (resultCode==RESULT_OK) {
			if (requestCode==1) {
				//表示选择的是商品
				ArrayList<String> goodsIds = data.getStringArrayListExtra("GoodsId");
				// Only the first id from the goods picker is used. goodsMurl is set before the
				// lookup, so an id with no matching goods still counts on confirm but leaves the
				// label unchanged. A non-numeric id makes Long.valueOf throw.
				murl = goodsIds.get(0);
				goodsMurl = murl;
				long longgoodsid = Long.valueOf(murl);
				Goods2 goods = GoodsDao.getInstance().getGoodsById(longgoodsid);
				if (goods==null)
					return;
				goodsText.setText(goods.goodsName);
			}else if (requestCode==2) {
				murl = data.getStringExtra("NoticeId");
				noticeMurl = murl;
				Notice notice = NoticeDao.getInstance().getNoticeById(murl);
				// Notices of type 0 get a fixed voice-notice label instead of their title.
				if (notice.noticeType==0)
					noticeText.setText("语音公告");
				else
					noticeText.setText(notice.title);
			}else if (requestCode==3) {
				// The "owner" extra goes straight into the merchant-number field.
				murl = data.getStringExtra("owner");
				xunxinhaoEdit.setText(murl);
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl1:
			selectType(1);
			break;
		case R.id.rl2:
			selectType(2);
			//读取类别
			Animation outAnim;
			// Works as a toggle: when hidden, it shows the panel and plays the show animation;
			// when showing, it hides it like hideGoodsPanel.
			if (goodsLayout.getVisibility()==View.GONE) {
				//==========弹出出来
				goodsLayout.setVisibility(View.VISIBLE);
				goodsBackground.setVisibility(View.VISIBLE);
				outAnim = AnimationUtils.loadAnimation(context, R.anim.catslist_show);
			}else {
				//==========收起来
				outAnim = AnimationUtils.loadAnimation(context, R.anim.catslist_hide_st);
				outAnim.setAnimationListener(new AnimationListener() {
					public void onAnimationStart(Animation arg0) {
						goodsBackground.setVisibility(View.GONE);
					}
					
					public void onAnimationRepeat(Animation arg0) {
					}
					
					public void onAnimationEnd(Animation arg0) {
						goodsLayout.setVisibility(View.GONE);
					}
				});
			}
			// One startAnimation call covers both branches, since each only differs in which
			// animation it loads.
			goodsLayout.startAnimation(outAnim);
			break;
		case R.id.rl3:
			selectType(3);
			break;
		case R.id.rl4:
			selectType(4);
			Intent intent = new Intent(SelectZhuanquActivity.this,SendGoodsActivity.class);
			// Asks the goods picker for one item; the reply comes back under request code 1.
			intent.putExtra("goodnum", 1);
			startActivityForResult(intent, 1);
			break;
		case R.id.rl5:
			selectType(5);
			break;
		case R.id.rl6:
			selectType(6);
			Intent intent2 = new Intent(SelectZhuanquActivity.this, SelectNoticeActivity.class);
			// The notice picker replies under request code 2.
			startActivityForResult(intent2, 2);
			break;
		case R.id.rl_seven:
			selectType(7);
			break;
		case R.id.rl_eight:
			selectType(8);
			break;
		case R.id.rl_nine:
			selectType(9);
			break;
		case R.id.rl_ten:
			selectType(10);
			break;
		// These three targets only close the panel, and do nothing while it is hidden.
		case R.id.mrl:
			if (goodsLayout.isShown()) {
				hideGoodsPanel();
			}
			break;
		case R.id.goods_rl_bg:
			if (goodsLayout.isShown()) {
				hideGoodsPanel();
			}
			break;
		case R.id.type_image:
			if (goodsLayout.isShown()) {
				hideGoodsPanel();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.select_zhuanqu_activity);
		context = this;
		initTitleBar();
		// Views must exist before the saved label below is written into them.
		initViews();
		// 解析type和murl
		Intent intent = getIntent();
		String label_obj = intent.getStringExtra("label_obj");
		// Without a saved label, the default kind 1 stays without a highlight.
		if (TextUtils.isEmpty(label_obj))
			return;
        try {  
            JSONObject obj = new JSONObject(label_obj);
            // "type" is read as a string and parsed. A missing key throws JSONException, which is
            // caught below, leaving whatever was filled before it.
            type = Integer.valueOf(obj.getString("type"));
            // Turns stored kinds 9 to 12 back into button numbers 7 to 10 for selectType.
            if(type > 6)type -= 2;
            word = obj.getString("word");
            murl = obj.getString("murl");
            
            wordEdit.setText(word);
            selectType(type);
            if (type==1) {
				searchEdit.setText(murl);
			}else if (type==2) {
				// classMurl is set before the name lookup, so an unknown id still passes the class
				// check on confirm only if a label is also set.
				classMurl = murl;
				//读取分类名
				String classname = ClassDao.getInstance().getClassNameById(murl);
				if (TextUtils.isEmpty(classname))
					return;
				classText.setText(classname);
			}else if (type==3) {
				linkEdit.setText(murl);
			}else if (type==4) {
				goodsMurl = murl;
				//读取，根据id
				try {
					// A non-numeric saved id throws here and is caught, leaving the goods label
					// empty while goodsMurl keeps the value.
					long goodsId = Long.valueOf(murl);
					Goods2 goods = GoodsDao.getInstance().getGoodsById(goodsId);
					if (goods==null || TextUtils.isEmpty(goods.goodsName))
						return;
					goodsText.setText(goods.goodsName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if (type==5) {
				xunxinhaoEdit.setText(murl);
			}else if (type==6) {
				noticeMurl = murl;
				//==读取Notice数据
				Notice notice = NoticeDao.getInstance().getNoticeById(murl);
				// A notice without a title gets a generic notice label.
				if (TextUtils.isEmpty(notice.title)) {
					noticeText.setText("公告");
				}else {
					noticeText.setText(notice.title);
				}
			}

        } catch (JSONException e) {  
            e.printStackTrace();  
        }
     
	}
	@Override
	protected void onResume() {
		// Categories load on every resume, after onCreate has set up typeList and the add-category
		// views.
		loadCategories();
		super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With the panel closed, Back finishes and passes on to the default handling. With it
			// open, Back only hides the panel.
			if (!goodsLayout.isShown()) {
				finish();
				return super.onKeyDown(keyCode, event);
			}else {
				hideGoodsPanel();
			}
		}
		// Returns false without calling super. Back is not handled further either way, and other
		// keys get no default handling.
		return false;
	}

}
