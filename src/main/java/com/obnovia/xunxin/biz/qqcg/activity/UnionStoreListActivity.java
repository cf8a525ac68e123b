/*
 * Lists the stores allied with the current store and lets the user add, remove or share
 * invitations to allied stores. Each server call goes through UnionStoreHttp, which is built with
 * the shared ResultHandler and a request code; replies come back as messages carrying an
 * HttpResult under "result". Code 102 rebuilds storeList from the server list and sorts it by
 * distance from this store. Codes 100, 101, 103 and 104 handle store lookup, join, an
 * adapter-started action and delete, and the last three trigger a fresh 102 sync. storeNum links
 * these steps: it is set by the search box or a long press and read later by the dialogs and
 * handler.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.model2.ApplyStatus;
import app.model2.StoreInfo;
import app.net.UnionStoreHttp;
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;
import app.util.DateUtil;
import app.util.MediaUtils;
import app.util.NetworkUtil;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.StoreListAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.obnovia.xunxin.biz.qqcg.view.XListView;
import com.obnovia.xunxin.biz.qqcg.wxapi.WXShareHelper;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnionStoreListActivity extends BaseActivity2 implements XListView.XListViewListener {
	private Context context;
	
	private XListView listView;

	/**
	 * The same list object is handed to storeAdapter, then cleared and refilled in place on every
	 * 102 reply, so the adapter and the activity always see one list.
	 */
	private List<ApplyStatus> storeList;
	
	private StoreListAdapter storeAdapter;
	
	private TextView emptyView;
	private EditText searchEdit;
	private TextView addButton;
	public LinearLayout loadingView;
	
	private AlertDialog joinDialog;
	private AlertDialog deleteDialog;
	private StoreInfo myShop;
	
	private DecimalFormat df = new DecimalFormat("0.00");
	/**
	 * Holds the store number from the last search or long press. showJoinDialog, the apply request
	 * and the command sent after a 101 or 104 reply all read it later, so it must be set before
	 * those steps run.
	 */
	private String storeNum = "";
	/**
	 * Passed to WXShareHelper as the share thumbnail. It is null until the background image load
	 * in loadAdAndReceiver completes.
	 */
	private Bitmap shareImage = null;
	
	/**
	 * Shared by every UnionStoreHttp request and by storeAdapter, so all server replies arrive in
	 * one place and are told apart only by msg.what.
	 */
	private ResultHandler handler = new ResultHandler(this);
	
	/**
	 * Built once when the activity is created, from the stored download share URL plus this user's
	 * id and fixed cl and pt parameters. Later changes to those settings are not picked up.
	 */
	private String shareUrl = StorePrefs.getInstance().getDownloadShareUrl()
			 + "&f="+AppSettings.getInstance().getUserId() + "&cl=0&pt=2";
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unionstore_list_activity);
		
		XunXinBizApplication.getInstance().startSyncService();
		context = this;
		
    	String fromStore = "" + StorePrefs.getInstance().getStoreId();
		
		initTitleBar();
		initViews();
		
		loadAdAndReceiver();
	}

    /**
     * Orders stores by the distance that the 102 handler stores in detail.unusedInt, so a store
     * 109 units away sorts before one 250 units away.
     */
    public class DistanceComparator implements Comparator<ApplyStatus> {

        @Override
        public int compare(ApplyStatus object1, ApplyStatus object2) {
            return (object1.detail.unusedInt - object2.detail.unusedInt);//升序
        }
    }
    
    /**
     * Sorts the given list in place, so the caller's list reference stays valid for the adapter.
     */
    public void sortStores(List<ApplyStatus> slist) {
    	Collections.sort(slist, new DistanceComparator());
	}
	
	/**
	 * Shows a three-row chooser. The first two rows share through WXShareHelper with the selected
	 * web page, title, description and current shareImage. The third sends only the description as
	 * plain text through the system share chooser.
	 */
	protected void showShareDialog(final String adUrl,final String title,
			final String description) {
		
		List<Map<String, Object>> mData;
		mData = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("text", "分享给朋友");
		mData.add(map);
		
		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("text", "分享到朋友圈");
		mData.add(map2);

		Map<String, Object> map3 = new HashMap<String, Object>();
		map3.put("text", "更多分享(纯文本)");
		mData.add(map3);

		// R.layout.select_row
		SimpleAdapter asr = new SimpleAdapter(this, mData, R.layout.select_row,
				new String[]{"text"}, new int[]{R.id.tv_row});

		new AlertDialog.Builder(this).setAdapter(asr, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the row index in mData, so the order the maps are added above fixes
				// which action each row runs.
				switch (which) {
				case 0:
					WXShareHelper.shareWebpage(UnionStoreListActivity.this, adUrl,
							loadingView, title, description,shareImage,
							0);
					break;
				// Same call as row 0, except that the final argument is 1.
				case 1:
					WXShareHelper.shareWebpage(UnionStoreListActivity.this, adUrl,
							loadingView, title, description,shareImage,
							1);
					break;
				// adUrl and title are not used on this path; the description alone must carry the
				// link.
				case 2:
					Intent textIntent = new Intent(Intent.ACTION_SEND);
					textIntent.setType("text/plain");
					textIntent.putExtra(Intent.EXTRA_TEXT, description);
					startActivity(Intent.createChooser(textIntent, "分享"));
					break;
				}
			}
		}).show();
	}
	
	protected void refreshAds() {
	}

	private void loadAdAndReceiver() {
		
		// Re-read on every call, so a refreshadflow broadcast picks up a changed store image
		// label.
		myShop = StorePrefs.getInstance().getStoreInfo();
		if(myShop!=null && !TextUtils.isEmpty(myShop.label)) {
			// Loaded in the background; shareImage stays null until the image arrives, and when the
			// shop has no label.
			ImageLoader.getInstance().loadImage(myShop.label, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					shareImage = loadedImage;
				}
			});
		}
		
		// refresh ads
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshadflow") ;
		intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshadpoint") ;
		
		// Paired with the unregisterReceiver call in onDestroy.
		registerReceiver(refreshReceiver, intentFilter);
		
		refreshAds();
	}

	private void initTitleBar() {
	
		TitleBar2 tbar = getTitleBar();
		tbar.setTitle("商家结盟", Color.rgb(255, 255, 255));
		tbar.setLeftButton(R.drawable.back_btn,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						UnionStoreListActivity.this.finish();
					}
				});
		
		// The invitation text is the share_bizmsg resource formatted with shareUrl, with cl, se
		// (this store's id) and pt appended. That text becomes the share description, while the
		// bare shareUrl is the page link.
		tbar.setRightButton("邀请开店 ",
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						String shareTitle = getResources().getString(R.string.share_bizmsg);
						String tempUrl = String.format(shareTitle,shareUrl)+"&cl=0&se="+StorePrefs.getInstance().getStoreId()
								 + "&pt=2";
						showShareDialog(shareUrl, "分享商户版",tempUrl);
						
					}
				});
		
	}
	
	/**
	 * Static and holding only a weak reference, so a reply that arrives after the activity is gone
	 * is dropped instead of keeping the activity alive.
	 */
	static class ResultHandler extends Handler {

		WeakReference<UnionStoreListActivity> mActivity;
		
		ResultHandler(UnionStoreListActivity mActivity) {
			this.mActivity = new WeakReference<UnionStoreListActivity>(mActivity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			UnionStoreListActivity controller = mActivity.get();
			if (controller == null) {
				return;
			}
			// Every reply hides the spinner first. Cases that start a follow-up sync show it
			// again.
			controller.loadingView.setVisibility(View.GONE);

			// Every request code, successful or not, is expected to carry an HttpResult under this
			// key.
			HttpResult result = (HttpResult) msg.getData().getSerializable("result");
			UnionStoreHttp http;
			
			switch (msg.what) {
				// Reply to a store-number lookup. When datas is present, the join confirmation
				// names the found store; a null datas ends silently with no dialog.
				case 100:
					if(!result.isSuccess()) {
						Toast.makeText(controller, result.getMessage(), Toast.LENGTH_SHORT).show();
						return;
					}
					JSONObject jsonobject=result.getJson();
					if(jsonobject.isNull("datas")) {
						return;
					}
					JSONObject datas = null;
					try {
						datas = jsonobject.getJSONObject("datas");
						controller.showJoinDialog(datas.getString("store_name"));
						controller.storeAdapter.notifyDataSetChanged();

					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				// Reply to a join request. On success the list is re-synced through code 102, and
				// command 19 is sent with the store number that was joined.
				case 101:
					if(!result.isSuccess()) {
						Toast.makeText(controller, result.getMessage(), Toast.LENGTH_SHORT).show();
						return;
					} else {
						Toast.makeText(controller, "结盟申请成功!", Toast.LENGTH_SHORT).show();
						controller.loadingView.setVisibility(View.VISIBLE); 
						http = new UnionStoreHttp(controller, controller.handler, 102);
						http.syncUnionStore(); // syncUnionStore
						
						String cs = controller.storeNum;
						XunXinBizApplication.sendCommandWithData(19, cs);
					}
					break;
				// Reply to a list sync. It rebuilds storeList, works out each store's distance
				// from this store, sorts by it and toggles the empty view.
				case 102:
					if(!result.isSuccess()) {
						Toast.makeText(controller, result.getMessage(), Toast.LENGTH_SHORT).show();
						return;
					}
					JSONObject jsonobject3=result.getJson();
					if(jsonobject3.isNull("datas")) {
						return;
					}
					
					try {
						
						// Cleared before parsing. If parsing throws part-way, the stores already
						// added are still sorted and shown below.
						controller.storeList.clear();
						
						JSONArray slist = jsonobject3.getJSONArray("datas");
						int ndist;
						if (slist.length() > 0) {
							StoreInfo mystore = StorePrefs.getInstance().getStoreInfo();
							for (int i = 0; i < slist.length(); i++) {
								ApplyStatus sb = new ApplyStatus((JSONObject)slist.get(i));
								// Arguments are passed as longitude, latitude, longitude,
								// latitude. The double is truncated, so 109.52 is stored as 109
								// for the comparator.
								ndist = (int)UnionStoreListActivity.calculateDistance(mystore.longitude, mystore.latitude,
										sb.detail.longitude, sb.detail.latitude);
								sb.detail.unusedInt = ndist;
								controller.storeList.add(sb);
							}
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// sort 
					controller.sortStores(controller.storeList);
					controller.storeAdapter.setStores(controller.storeList);
					controller.storeAdapter.notifyDataSetChanged();
					
					if(controller.storeList.size() == 0) {
						controller.emptyView.setVisibility(View.VISIBLE);
					}else {
						controller.emptyView.setVisibility(View.GONE);
					}
					
					break;
				// Reply to an action started from storeAdapter, which was given this handler.
				// After success the list is re-synced, and command 19 is sent with the store
				// number the adapter reports as current.
				case 103:
					if(!result.isSuccess()) {
						Toast.makeText(controller, result.getMessage(), Toast.LENGTH_SHORT).show();
						return;
					}
					
					controller.loadingView.setVisibility(View.VISIBLE); 
					http = new UnionStoreHttp(controller, controller.handler, 102);
					http.syncUnionStore();
					String usId = controller.storeAdapter.getCurrentStoreNum();
					
					XunXinBizApplication.sendCommandWithData(19, usId);
					break;
					
				// Reply to a delete request from showDeleteDialog. On success the list is
				// re-synced, and command 19 is sent with the storeNum set by the long press.
				case 104:
					if(!result.isSuccess()) {
						Toast.makeText(controller, result.getMessage(), Toast.LENGTH_SHORT).show();
						return;
					}
					
					controller.loadingView.setVisibility(View.VISIBLE); 
					http = new UnionStoreHttp(controller, controller.handler, 102);
					http.syncUnionStore();
					
					XunXinBizApplication.sendCommandWithData(19, controller.storeNum);
					
					break;
					
			}
		}
	}
	
	private void initViews() {
		
		loadingView = getLoadingLayout();
		
		// 商家号码EditText
		searchEdit = (EditText)findViewById(R.id.unionstore_sousou_et);
		// 添加 结盟商家按钮
		addButton = (TextView)findViewById(R.id.unionstore_add_tv);
		storeList = new ArrayList<ApplyStatus>();
		
		// The adapter gets the handler so it can start requests whose replies arrive as code 103.
		storeAdapter = new StoreListAdapter(this, handler);
		
		storeAdapter.setStores(storeList);
		// 商家列表
        listView = (XListView) findViewById(R.id.unionstore_list);
        listView.setAdapter(storeAdapter);
        listView.setXListViewListener(this);
        listView.setPullLoadEnable(false);
        
		emptyView = (TextView)findViewById(R.id.no_ad_data);
		// The first list load runs only when a network is available. Otherwise the list stays
		// empty until a pull-to-refresh.
		if (NetworkUtil.checkNetworkAvailable(context)) {

			loadingView.setVisibility(View.VISIBLE); 
			UnionStoreHttp http = new UnionStoreHttp(context, handler, 102);
			http.syncUnionStore(); // syncUnionStore
		}
		
		addButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MediaUtils.hideKeyboard(UnionStoreListActivity.this);
				String idstring=searchEdit.getText().toString().trim();
				// A blank entry is rejected before any request, so code 100 only ever sees a
				// non-empty store number.
				if(TextUtils.isEmpty(idstring)) {
					Toast.makeText(context, "商家号不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				
				loadingView.setVisibility(View.VISIBLE); 
				UnionStoreHttp http = new UnionStoreHttp(context, handler, 100);
				// Saved before the request so the 100 reply and the join dialog can show and apply
				// this same number.
				storeNum = searchEdit.getText().toString().trim();
				http.getUnionStoreInfo(storeNum);
			}
		});
		
		// item long click 长按操作
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> par, View v,
					int pos, long arg3) {
				
				// List positions are offset by one from storeList indexes, so position 1 maps to
				// index 0.
				int  locationo = pos-1;
				
				if(UnionStoreListActivity.this.storeList == null ||
				UnionStoreListActivity.this.storeList.size() < pos) {
					return false;
				}
				// Remembered so that, after a 104 reply, command 19 carries the member name of the
				// removed store.
				UnionStoreListActivity.this.storeNum = UnionStoreListActivity.this.storeList.get(locationo).detail.memberName;
				UnionStoreListActivity.this.showDeleteDialog(String.valueOf(
						UnionStoreListActivity.this.storeList.get(locationo).detail.storeId));
				
				// Returning false leaves the event unconsumed.
				return false;
			}
		});

	}
	@Override
	public void onLoadMore() {
		onLoadFinished();
	}
	@Override
	public void onRefresh() {
		// The sync result arrives later through code 102, but the refresh indicator is stopped
		// right away and does not wait for it.
		if (NetworkUtil.checkNetworkAvailable(context)) {
			UnionStoreHttp http = new UnionStoreHttp(context, handler, 102);
			http.syncUnionStore(); // syncUnionStore
		}
		onLoadFinished();
	}
	
	/**
	 * Builds a custom confirmation dialog for the looked-up store. Confirming sends an apply
	 * request for storeNum with code 101; both buttons dismiss through the joinDialog field.
	 */
	private void showJoinDialog(String storeName) {
		ContextThemeWrapper ctw = new ContextThemeWrapper( context, R.style.AppBaseTheme );
		LayoutInflater inflaterreceiver = LayoutInflater.from(context);
		View vPopup = inflaterreceiver.inflate(R.layout.addstore_dialog, null);
		 
		 TextView mPrompt = (TextView) vPopup.findViewById(R.id.dialog_content );
		 TextView sureTv =(TextView) vPopup.findViewById(R.id.sure_tv2);
		 TextView cancleTv = (TextView) vPopup.findViewById(R.id.cancle_tv2 );
		 joinDialog= new AlertDialog. Builder( ctw ).setView( vPopup).show();
		 mPrompt.setText( "        确定添加商家号" +storeNum + " " + storeName+"  为结盟商家？结盟成功后，双方的店相互会显示在对方的店铺内。");
		 sureTv.setOnClickListener( new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				UnionStoreHttp http = new UnionStoreHttp(context, handler, 101);
				http.applyUnionStore(UnionStoreListActivity.this.storeNum);
				joinDialog.dismiss();
				
			}
		});
		 cancleTv.setOnClickListener( new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				joinDialog.dismiss();
					
			}
		});
	}

	
	/**
	 * Reuses the join dialog layout with the second prompt view swapped in. Confirming sends a
	 * delete for the given store id with code 104.
	 */
	private void showDeleteDialog(final String storeId) {
		ContextThemeWrapper ctw = new ContextThemeWrapper( context, R.style.AppBaseTheme);
		LayoutInflater inflaterreceiver = LayoutInflater.from(context);
		View vPopup = inflaterreceiver.inflate(R.layout.addstore_dialog, null);
		
		 TextView mPrompt = (TextView) vPopup.findViewById(R.id.dialog_content );
		 // dialog_content is hidden and dialog_content2 shown, so mPrompt then points at the
		 // visible one.
		 mPrompt.setVisibility(View.GONE);
		 mPrompt = (TextView) vPopup.findViewById(R.id.dialog_content2 );
		 mPrompt.setVisibility(View.VISIBLE);
		 TextView sureTv =(TextView) vPopup.findViewById(R.id.sure_tv2);
		 TextView cancleTv = (TextView) vPopup.findViewById(R.id.cancle_tv2 );
		 deleteDialog= new AlertDialog. Builder( ctw ).setView( vPopup).show();
		 mPrompt.setText( "删除后您的店铺在对方那边一起下线");
		 sureTv.setOnClickListener( new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				UnionStoreHttp http = new UnionStoreHttp(context, handler, 104);
				
				http.deleteUnionStore(storeId);
				deleteDialog.dismiss();
				
			}
		});
		 cancleTv.setOnClickListener( new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				deleteDialog.dismiss();
					
			}
		});
	}
	
	/**
	 * Stops both the refresh and load-more indicators and stamps the current time as the last
	 * refresh time.
	 */
	public void onLoadFinished() {
		
		listView.stopRefresh();
		listView.stopLoadMore();
		
		listView.setRefreshTime(DateUtil.formatNow("yy-MM-dd  HH:mm:ss"));
	}

	// approximate planar distance between two coordinate pairs
	public static double calculateDistance(double startLati,double startLong,double endLati, double endLong){ 
	    // b is the difference between the fourth and second arguments. With a = 0 and b = 0.001,
	    // the result is 0.001 / 32.87 * 3.6E06 ≈ 109.52.
	    // The caller passes longitude, latitude, longitude, latitude, so startLong holds the
	    // latitude whose cosine scales the longitude difference a.
	    double cos = Math.cos(Math.PI * startLong / 180);
	    double a = startLati - endLati; 
	    double b = endLong - startLong; 
	    return Math.sqrt(a * a * (cos * cos) + b * b) / 32.87 * 3.6E06; 
	}  
    
    /**
     * A refreshadflow broadcast reruns loadAdAndReceiver, which reloads shareImage and registers
     * this receiver again. A refreshadpoint broadcast calls only refreshAds.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String xAction = intent.getAction();
			
			if(xAction.equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshadflow") ) {
				loadAdAndReceiver();
			}else if(xAction.equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshadpoint") ) {
				refreshAds();
			}
		
		}
	};
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver that loadAdAndReceiver registered, so no broadcast reaches a
		// destroyed activity.
		context.unregisterReceiver(refreshReceiver);
	}
    
	
}
