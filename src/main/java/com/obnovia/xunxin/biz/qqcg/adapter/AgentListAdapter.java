/*
 * Shows supplier agents as a list, one row per SupplierAgentInfo, each with an image, a name and
 * address, a chat area and two action buttons whose labels and actions depend on the agent's
 * state. getView binds a row that may be recycled and gives it new click listeners, which close
 * over that row's info. The buttons open ConfirmDialogs or send SupplierAgentHttp requests, built
 * with the context and Handler given to the constructor. State 1 offers approve and reject, states
 * 2 and 3 offer cancel cooperation and alliance-price editing, and any other state only asks the
 * user to upgrade. selectedSupplierId keeps the agentOwner of the row last acted on, for callers
 * to read.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.model2.SupplierAgentInfo;
import app.net.SupplierAgentHttp;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.activity.ChatDetailActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 代理商列表的adapter，用于显示代理商
 * 
 */
public class AgentListAdapter extends BaseAdapter {
	private Context context;

	/**
	 * Passed into each SupplierAgentHttp that the row buttons create; the adapter itself never
	 * posts to it.
	 */
	private Handler handler;

	private List<SupplierAgentInfo> agents = new ArrayList<SupplierAgentInfo>();
	/**
	 * agentOwner of the row whose approve, reject or cancel-cooperation button was last tapped;
	 * starts empty, and the alliance-price button does not set it.
	 */
	private String selectedSupplierId = "";

	public AgentListAdapter(Context context, Handler handler) {
		super();
		this.handler = handler;
		this.context = context;
	}

	public String getSelectedSupplierId() {
		return selectedSupplierId;
	}
	/**
	 * Keeps the caller's list by reference, so later changes to that list show up here; a null
	 * argument keeps the current list. The caller must call notifyDataSetChanged itself.
	 */
	public void setAgents(List<SupplierAgentInfo> l) {
		if (l != null) {
			this.agents = l;
			int len = this.agents.size();
		}
	}

	@Override
	public int getCount() {
		return agents.size();
	}

	@Override
	public Object getItem(int position) {
		return agents.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AgentViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.agent_list_item, null);

			holder = new AgentViewHolder();

			holder.storeImage = (ImageView) convertView.findViewById(R.id.store_iv);
			holder.storeNameText = (TextView) convertView.findViewById(R.id.store_name_tv);
			holder.storeAddressText = (TextView) convertView.findViewById(R.id.store_address_tv);
			holder.distanceText = (TextView) convertView.findViewById(R.id.store_long_tv);
			holder.chatLayout = (RelativeLayout) convertView.findViewById(R.id.chat_rl);

			holder.button1Layout = (RelativeLayout) convertView.findViewById(R.id.bt1_rl);
			holder.button2Layout = (RelativeLayout) convertView.findViewById(R.id.bt2_rl);
			holder.button1Text = (TextView) convertView.findViewById(R.id.bt1_text);
			holder.button2Text = (TextView) convertView.findViewById(R.id.bt2_text);
			convertView.setTag(holder);
		} else {
			holder = (AgentViewHolder) convertView.getTag();
		}
		// Captured by the listeners set below; because every bind replaces the listeners, a
		// recycled row always acts on the agent it now shows.
		final SupplierAgentInfo info = agents.get(position);
		ImageLoader.getInstance().displayImage(info.agentLabel, holder.storeImage,
				XunXinBizApplication.getInstance().storeImageOptions);
		// The title is name and owner joined by "-", so name "A" and owner "B" give "A-B"; the
		// chat screen gets the same string as its title.
		holder.storeNameText.setText(info.agentName + "-" + info.agentOwner);
		holder.storeAddressText.setText(info.agentAddress);
		holder.distanceText.setText("");//距离不显示

		holder.chatLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the chat screen with the owner, turned into a string, as the jid extra and
				// type 0.
				Intent intent = new Intent(context, ChatDetailActivity.class);
				intent.putExtra("jid", info.agentOwner + "");
				intent.putExtra("type", 0);
				intent.putExtra("title", info.agentName + "-" + info.agentOwner);
				context.startActivity(intent);
			}
		});

		// These only set the labels; the click listeners below test the same state values, so each
		// label matches the action it triggers.
		if (info.state == 1) {
			holder.button1Text.setText("通过");
			holder.button1Text.setTextColor(Color.rgb(22, 76, 195));// 蓝色
			holder.button2Text.setText("拒绝");
			holder.button2Text.setTextColor(Color.rgb(164, 1, 1));// 红色
		} else if (info.state == 2 || info.state == 3) {
			holder.button1Text.setText("取消合作");
			holder.button1Text.setTextColor(Color.rgb(97, 97, 97));// 灰色
			holder.button2Text.setText("设置联盟价");
			holder.button2Text.setTextColor(Color.rgb(97, 97, 97));// 灰色
		} else {
			holder.button1Text.setText("版本太低");
			holder.button1Text.setTextColor(Color.rgb(97, 97, 97));// 灰色
			holder.button2Text.setText("请升级");
			holder.button2Text.setTextColor(Color.rgb(97, 97, 97));// 灰色
		}

		holder.button1Layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (info.state == 1) {// 通过
					// Approve: the dialog is prefilled with the agent's current discount, and
					// confirming sends accept with the typed text as entered and the agentSid.
					selectedSupplierId = info.agentOwner;
					final ConfirmDialog dialog = new ConfirmDialog(context, "", 0);
					View dview = LayoutInflater.from(context).inflate(R.layout.edit_supplier_price_view, null);
					 RelativeLayout bigtitle_ll =(RelativeLayout) dview.findViewById(R.id.title_big_rl);
					 bigtitle_ll.setVisibility(View.VISIBLE);
					 TextView bigtitle = (TextView) dview.findViewById(R.id.title_big);
					 bigtitle.setText("确定 "+info.agentName+" 成为代理商?");
					final EditText text = (EditText) dview.findViewById(R.id.discount_et);
					text.setText("" + info.discount);
					dialog.setView(dview);
					dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
						@Override
						public void onClick() {
							String priceV = text.getText().toString();
							SupplierAgentHttp sah = new SupplierAgentHttp(context, handler, 3);
							sah.accept(priceV, info.agentSid + "");
							dialog.dismiss();
						}
					}, "确定通过");
					dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
						@Override
						public void onClick() {
							// This listener only hides the keyboard; it does not call dismiss.
							InputMethodManager imm = (InputMethodManager) text.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
						}
					}, "取消");
					// After show, the field takes focus and selects its text so typing replaces
					// the old discount. The keyboard is requested 200 ms later by a Timer whose
					// task cancels the timer after its one run, which ends that Timer's thread.
					dialog.show();
					text.requestFocus();
					text.selectAll();
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						public void run() {
							InputMethodManager inputManager = (InputMethodManager) text.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
							inputManager.showSoftInput(text, 0);
							timer.cancel();
						}
					}, 200);

				} else if (info.state == 2 || info.state == 3) {
					selectedSupplierId = info.agentOwner;
					final ConfirmDialog dialog = new ConfirmDialog(context, "", 1);
					
					
					// Cancel cooperation: confirming sends changeState with "supplier", the
					// agentSid and "5", and the dialog message warns that the user's goods are
					// removed from the other side's product list.
					dialog.setMessage("注意“取消合作”即表示终止与对方合作，同时您的商品在对方的商品列表中下架。");
					dialog.setTitle("");
					
					dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {

						@Override
						public void onClick() {
							SupplierAgentHttp sah = new SupplierAgentHttp(context, handler, 5);
							sah.changeState("supplier", info.agentSid + "", "5");
							dialog.dismiss();
						}
					}, "确定");
					dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {

						@Override
						public void onClick() {
						}
					}, "取消");
					
					dialog.show();

				} else {
					Toast.makeText(context, "版本太低,请升级", Toast.LENGTH_SHORT).show();
				}
			}
		});
		holder.button2Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reject sends changeState with "4" at once, with no confirmation dialog.
				if (info.state == 1) {// 拒绝
					selectedSupplierId = info.agentOwner;
					SupplierAgentHttp sah = new SupplierAgentHttp(context, handler, 4);
					sah.changeState("supplier", info.agentSid + "", "4");
					
				} else if (info.state == 2 || info.state == 3) {
					// Alliance price: the same price layout as the approve dialog, without the
					// large title, prefilled with the current discount.
					final ConfirmDialog dialog = new ConfirmDialog(context, "", 0);
					View dview = LayoutInflater.from(context).inflate(R.layout.edit_supplier_price_view, null);
					 TextView title =(TextView) dview.findViewById(R.id.title);
					 title.setTextSize(18);
					final EditText text = (EditText) dview.findViewById(R.id.discount_et);
					text.setText("" + info.discount);
					dialog.setView(dview);
					dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
						@Override
						public void onClick() {
							String priceV = text.getText().toString();
							// A value above 10 is sent as the string "10": "12.5" goes out as
							// "10", while "8" and "10" go out as typed.
							try {
								double da =Double.valueOf(priceV);
								if (da > 10) {
									priceV="10";
								}
							} catch (NumberFormatException e) {
								// non-numeric input is passed on unchanged
							}
							SupplierAgentHttp sah = new SupplierAgentHttp(context, handler, 1);
							sah.changeDiscount(priceV, info.agentSid + "");
							dialog.dismiss();
						}
					}, "确定修改");
					dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
						@Override
						public void onClick() {
							InputMethodManager imm = (InputMethodManager) text.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
						}
					}, "取消");
					dialog.show();
					text.requestFocus();
					text.selectAll();
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						public void run() {
							InputMethodManager inputManager = (InputMethodManager) text.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
							inputManager.showSoftInput(text, 0);
							timer.cancel();
						}
					}, 200);

				} else  {
					Toast.makeText(context, "版本太低,请升级", Toast.LENGTH_SHORT).show();
				}
			}
		});
		return convertView;
	}

	/**
	 * Caches one row's views in the row's tag so that a recycled row skips the findViewById
	 * lookups.
	 */
	static class AgentViewHolder {

		TextView button2Text;
		TextView button1Text;
		RelativeLayout button2Layout, button1Layout, chatLayout;

		ImageView storeImage;
		TextView storeNameText;
		TextView storeAddressText;
		TextView distanceText;
	}

}
