/*
 * Lists a store's supplier agents and turns each row's buttons into actions. getView binds the
 * logo, name and address, then attaches click listeners for chat, toggling the agency state,
 * ending the partnership and editing the agency ratio. State changes and ratio edits go through
 * SupplierAgentHttp with the handler passed in and a request code: 4 for toggling and ratio, 5 for
 * cancelling. The owner account of the supplier being cancelled is kept in currentJid, which
 * getCurrentJid exposes.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.obnovia.lib.view.ConfirmDialog.DialogButtonListener;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.activity.ChatDetailActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SupplierAdapter extends BaseAdapter {

	private List<SupplierAgentInfo> suppliers = new ArrayList<SupplierAgentInfo>();
	/**
	 * Set as soon as the cancel button is tapped, before the dialog is answered, so it holds the
	 * last supplier whose cancel dialog was opened, even if the user chose 取消.
	 */
	private String currentJid = "";//当前要取消合作的厂商账号

	private Context context;
	/**
	 * Passed to every SupplierAgentHttp this adapter creates; the adapter itself never posts to
	 * it.
	 */
	private Handler handler;

	public SupplierAdapter(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}
	
	public String getCurrentJid(){
		return currentJid;
	}

	/**
	 * A null argument keeps the current list, which starts empty, and no change notification is
	 * sent here.
	 */
	public void setSuppliers(List<SupplierAgentInfo> suppliers) {
		if (suppliers == null) {
			return;
		}
		this.suppliers = suppliers;
		suppliers.size();
	}

	@Override
	public int getCount() {
		return suppliers.size();
	}

	@Override
	public Object getItem(int i) {
		return suppliers.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		SupplierViewHolder holder;
		// Rows are inflated once and reused through the holder stored as the view's tag. All
		// listeners are set again on every bind, so a recycled row acts on its current supplier.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.supplier_list_item, null);
			holder = new SupplierViewHolder();
			holder.logoIv = (ImageView) view.findViewById(R.id.store_iv);
			holder.nameTv = (TextView) view.findViewById(R.id.store_name_tv);
			holder.addressTv = (TextView) view
					.findViewById(R.id.store_address_tv);
			holder.longTv = (TextView) view.findViewById(R.id.store_long_tv);
			// 聊天
			holder.chatLayout = (RelativeLayout) view.findViewById(R.id.chat_rl);
			// 开启
			holder.openLayout = (RelativeLayout) view
					.findViewById(R.id.bt1_rl);
			// 取消合作
			holder.cancelLayout = (RelativeLayout) view
					.findViewById(R.id.bt2_rl);
			// 设置代销比例
			holder.editPriceLayout = (RelativeLayout) view
					.findViewById(R.id.bt3_rl);
			
			holder.stateIcon = (ImageView) view.findViewById(R.id.bt1_img);
			holder.stateTv = (TextView) view.findViewById(R.id.bt1_text);
			
			view.setTag(holder);
		} else {
			holder = (SupplierViewHolder) view.getTag();
		}

		final SupplierAgentInfo supplier = suppliers.get(i);
		ImageLoader.getInstance().displayImage(supplier.supplierLabel,
				holder.logoIv,
				XunXinBizApplication.getInstance().storeImageOptions);
		holder.nameTv
				.setText(supplier.supplierName + "-" + supplier.supplierOwner);
		holder.addressTv.setText(supplier.supplierAddress);
		// Cleared on every bind; this adapter never fills it.
		holder.longTv.setText("");
		
		// 聊天
		holder.chatLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chat screen gets the supplier owner account as jid, type 0, and a title
				// built the same way as the row's name.
				Intent intent = new Intent(context, ChatDetailActivity.class);
				// 厂商账号
				intent.putExtra("jid", "" + supplier.supplierOwner);
				// 0单聊
				intent.putExtra("type", 0);
				// 厂商名称
				intent.putExtra("title", supplier.supplierName + "-"
						+ supplier.supplierOwner);
				context.startActivity(intent);
			}
		});
		
		// States 1 to 3 map to pending review, enabled and disabled; any other value reuses the
		// pending icon with a "...." label.
		int status = supplier.state;
		if (status == 1) {
			holder.stateIcon.setBackgroundResource(R.drawable.supplier_dsh);
			holder.stateTv.setText("待审核");
		} else if (status == 2) {
			holder.stateIcon.setBackgroundResource(R.drawable.supplier_ykq);
			holder.stateTv.setText("已开启");
		} else if (status == 3) {
			holder.stateIcon.setBackgroundResource(R.drawable.supplier_wkq);
			holder.stateTv.setText("未开启");
		} else {
			holder.stateIcon.setBackgroundResource(R.drawable.supplier_dsh);
			holder.stateTv.setText("....");
		}
		
		/**
		 * 状态为1，点击后提示“审核中，请耐心等待...”；<br>
		 * 状态为2，点击后将此厂商id的状态改为3；<br>
		 * 状态为3，点击后将此厂商id的状态改为2；
		 */
		holder.openLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The state is read at tap time: 2 requests 3 and 3 requests 2, both sent with
				// request code 4, while 1 and unknown states only show a toast.
				int state = supplier.state;
				String content = "";
				if (state == 1) {
					content = "审核中，请耐心等待...";
					Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
				} else if (state == 2) {
					SupplierAgentHttp supplierAgentHttp = new SupplierAgentHttp(context, handler, 4);
					supplierAgentHttp.changeState("agent", String.valueOf(supplier.supplierSid), "3");
					return;
				} else if (state == 3) {
					SupplierAgentHttp supplierAgentHttp = new SupplierAgentHttp(context, handler, 4);
					supplierAgentHttp.changeState("agent", String.valueOf(supplier.supplierSid), "2");
					return;
				} else {
					content = "版本太低，请升级";
					Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// 取消合作
		holder.cancelLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				currentJid = supplier.supplierOwner;
				final ConfirmDialog dialog = new ConfirmDialog(context, "", 1);
				dialog.setMessage("注意“取消合作”即表示终止与对方合作，同时您商店的商品中不会再显示对方的商品。“取消合作”后，再代卖对方商店的商品时，需要重新申请。");
				dialog.setTitle("");				
				dialog.setPositiveButton(new DialogButtonListener() {
					@Override
					public void onClick() {
						// Confirming sends state "5" with request code 5, the only request in this
						// adapter that uses that code.
						SupplierAgentHttp supplierAgentHttp = new SupplierAgentHttp(context, handler, 5);
						supplierAgentHttp.changeState("agent", String.valueOf(supplier.supplierSid), "5");
						dialog.dismiss();
					}
				}, "确定");
				dialog.setNegativeButton(new DialogButtonListener() {
					@Override
					public void onClick() {
					}
				}, "取消");
				dialog.show();				
			}
		});

		// 设置代销比例
		holder.editPriceLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Builds the dialog around a custom content view whose edit field is prefilled
				// with the supplier's current ratio.
				final ConfirmDialog dialog = new ConfirmDialog(context, "", 0);
				View contentView = LayoutInflater.from(context).inflate(R.layout.edit_agent_price_view, null);
				final EditText percentEdit = (EditText) contentView.findViewById(R.id.percent_et);
				percentEdit.setText(String.valueOf(supplier.ratio));
				
				dialog.setView(contentView);
				dialog.setPositiveButton(new DialogButtonListener() {
					@Override
					public void onClick() {
						// The text is sent as typed, with no parsing or range check in this
						// adapter.
						String ratio = percentEdit.getText().toString();
						SupplierAgentHttp supplierAgentHttp = new SupplierAgentHttp(context, handler, 4);
						supplierAgentHttp.setAgentRatio(ratio, String.valueOf(supplier.supplierSid));
						dialog.dismiss();
					}
				}, "设置完毕");
				dialog.setNegativeButton(new DialogButtonListener() {
					@Override
					public void onClick() {
						// The cancel button only hides the soft keyboard; whether the dialog
						// closes is left to ConfirmDialog.
						InputMethodManager imm = (InputMethodManager)percentEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(percentEdit.getWindowToken(), 0);
					}
				}, "取消");
				dialog.show();
				
				// Focus plus a full selection lets the first keystroke replace the whole old
				// ratio.
				percentEdit.requestFocus();
				percentEdit.selectAll();
				
		        // The keyboard is requested 200 ms later, after the dialog has been shown. The
		        // one-shot Timer cancels itself inside run, so its thread ends.
		        final Timer timer = new Timer();
		        timer.schedule(new TimerTask(){
		            public void run(){
		            	timer.cancel();
		            	InputMethodManager imm = (InputMethodManager)percentEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		            	imm.showSoftInput(percentEdit, 0);
		            }              
		        }, 200);
			}
		});

		return view;
	}

	/**
	 * Holds a row's views so getView looks them up only when the row is first inflated.
	 */
	static class SupplierViewHolder {
		ImageView logoIv;

		TextView nameTv;
		TextView addressTv;
		TextView longTv;

		TextView stateTv;
		// 聊天
		RelativeLayout chatLayout;

		// 开启或关闭
		RelativeLayout openLayout;

		// 取消合作
		RelativeLayout cancelLayout;

		// 设置代销比例
		RelativeLayout editPriceLayout;
		
		ImageView stateIcon;
	}

}
