/*
 * Shows a list of phrases with add, edit and delete, each done through a dialog. Each confirm
 * creates an OrderHelper with the owner's handler and code 4 and calls addPhrase, updatePhrase or
 * deletePhrase. The local list is changed and the rows refreshed straight away, without waiting
 * for the reply. setShortMsgs must be called before the list is shown, because the list starts
 * null and getCount reads its size.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnovia.xunxin.biz.qqcg.R;

import java.util.List;

import app.model2.Phrase;
import com.obnovia.lib.xxbiz.service.OrderHelper;

public class ShortMsgAdapter extends BaseAdapter {

	private Context context;
	private List<Phrase> shortMsgs;
	private Handler handler;
	private ContextThemeWrapper dialogContext ;
	public ShortMsgAdapter(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		 // Dialogs are built on this themed wrapper so they use AppBaseTheme.
		 dialogContext = new ContextThemeWrapper(context,
		            R.style.AppBaseTheme);
	}
	/**
	 * The caller supplies the new Phrase; its content is filled in only when the user confirms.
	 */
	public void showAddDialog(Phrase phrase){
		showMessageDialog(phrase,true);
	}
	public void showMessageDialog(final Phrase phrase,final boolean isAdd){
		final View view = LayoutInflater.from(context)
				.inflate(R.layout.store_dialog, null);
		TextView title = (TextView)view.findViewById(R.id.tv_title);
		final EditText contentEdit = (EditText)view.findViewById(R.id.tv_content);
		if(isAdd){
			title.setText("添加短语");
			contentEdit.setText("");
			contentEdit.setHint("请输入短语内容");
		}else{
			title.setText("编辑短语");
			contentEdit.setText(phrase.phraseContent);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext).setView(view)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						OrderHelper orderHelper = new OrderHelper(context, handler, 4);
						String content = contentEdit.getText().toString().trim();
						// Input is trimmed first, so text made only of spaces counts as empty and
						// is rejected with a toast.
						if(TextUtils.isEmpty(content)){
							Toast.makeText(context, "短语内容不能为空！", Toast.LENGTH_LONG).show();
						}else{
							// In edit mode the phrase is the list element itself, so its row shows
							// the new text as soon as the list refreshes.
							phrase.phraseContent = content;
							if(isAdd){
								orderHelper.addPhrase(phrase);
								// The phrase is appended locally right after the request is
								// issued.
								shortMsgs.add(phrase);
							}else{
								orderHelper.updatePhrase(phrase);
							}
							notifyDataSetChanged();
							dialog.dismiss();
						}
					}
				})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		builder.show();
	}
	public void setShortMsgs(List<Phrase> shortMsgs) {
		this.shortMsgs = shortMsgs;
	}

	@Override
	public int getCount() {
		return shortMsgs.size();
	}

	@Override
	public Object getItem(int arg0) {
		return shortMsgs.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	class ShortMsgViewHolder {
		RelativeLayout editLayout;
		RelativeLayout deleteLayout;

		TextView msgText;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		ShortMsgViewHolder holder = null;
		final Phrase phrase = shortMsgs.get(arg0);
		if (null == arg1) {
			arg1 = LayoutInflater.from(context).inflate(
					R.layout.chat_detail_shortmsg_item, null);
			holder = new ShortMsgViewHolder();
			holder.editLayout = (RelativeLayout) arg1
					.findViewById(R.id.shortmsg_edit);
			holder.deleteLayout = (RelativeLayout) arg1
					.findViewById(R.id.shortmsg_del);
			holder.msgText = (TextView) arg1.findViewById(R.id.shortmsg_tv);
			arg1.setTag(holder);
		} else {
			holder = (ShortMsgViewHolder) arg1.getTag();
		}
		holder.msgText.setText(phrase.phraseContent);

		// Positions go into the tags so that each listener resolves its phrase at click time.
		holder.deleteLayout.setTag(arg0);
		holder.deleteLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				int pos = (Integer)arg0.getTag();
				System.out.println("pos=="+pos);
				final Phrase tempPhrase= shortMsgs.get(pos);
				final View view = LayoutInflater.from(context)
						.inflate(R.layout.store_dialog, null);
				TextView title = (TextView)view.findViewById(R.id.tv_title);
				EditText contentEdit = (EditText)view.findViewById(R.id.tv_content);
				title.setText("确定删除该短语");
				contentEdit.setText(tempPhrase.phraseContent);
				// The delete dialog reuses the edit layout but locks the text, showing it only for
				// confirmation.
				contentEdit.setEnabled(false);
				AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext).setView(view)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								OrderHelper orderHelper = new OrderHelper(context, handler, 4);
								// The phrase is removed from the local list before the delete
								// request is sent with its phraseId.
								shortMsgs.remove(tempPhrase);
								orderHelper.deletePhrase(tempPhrase.phraseId);
								notifyDataSetChanged();
								dialog.dismiss();
							}
						})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
				builder.show();
			}
		});
		holder.editLayout.setTag(arg0);
		holder.editLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				int pos = (Integer)arg0.getTag();
				Phrase currentPhrase = shortMsgs.get(pos);
				// Editing works on the list element itself, not on a copy.
				showMessageDialog(currentPhrase,false);
			}
		});

		return arg1;
	}

}
