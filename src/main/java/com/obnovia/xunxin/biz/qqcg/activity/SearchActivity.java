/*
 * Searches local data as the user types and lists the hits. Each non-empty edit in the title-bar
 * box reaches afterTextChanged, which starts a SearchTask. Its background step filters pending
 * members by a joined string of their stored fields and queries the message provider.
 * onPostExecute then stores both lists in the activity fields and hands them to one
 * MessageListAdapter. The click listener reads those same fields to map a row back to a member or
 * a chat, so they must stay in step with what the adapter shows.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.model2.ChatMessage;
import app.model2.Member;
import app.model2.MemberInfo;
import app.db.dao.MemberDao;

import com.obnovia.srv.im.dao.IMProvider;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.MessageListAdapter;
import com.obnovia.xunxin.biz.qqcg.emoji.EmojiParser;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity2 implements TextWatcher {
	private ListView listView;
	private TextView emptyView;
	/**
	 * Set to the activity in onCreate before initViews runs, because the adapter and the intents
	 * built there need it.
	 */
	private Context context;
	private MessageListAdapter resultAdapter;
	/**
	 * Replaced as a whole by each finished SearchTask; the click listener treats rows 0 to
	 * memberList.size()-1 as members and the rest as chats.
	 */
	private List<MemberInfo> memberList;
	private List<ChatMessage> chatList;
	
	private void initViews(){
		listView = (ListView)findViewById(R.id.listview);
		emptyView = (TextView)findViewById(R.id.textView1);
		emptyView.setText("您可以搜索到聊天记录、会员、会员地址");
		emptyView.setVisibility(View.VISIBLE);
		
		resultAdapter = new MessageListAdapter(context);
		listView.setAdapter(resultAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent;
				
				// Rows before the member count open member details, and later rows open the
				// conversation for that message's jid.
				if(position<memberList.size()){
					MemberInfo member = memberList.get(position);
					intent = new Intent(context,MemberDetailActivity.class);
					intent.putExtra("member_id", member.memberId);
				}else{
					// With no members the subtraction is zero, so pos is always position minus the
					// member count; for example, 3 members and position 4 give chat index 1.
					int pos = memberList.size()==0?position:position - memberList.size();
					ChatMessage message = chatList.get(pos);
					intent = new Intent(context, ChatDetailActivity.class);
					intent.putExtra("jid", message.getJid());
					intent.putExtra("title", message.getDisplayName());
				}

				startActivity(intent);
			}
			
		});
	}
	
	protected List<ChatMessage> searchMessages(String key) {
		Cursor cursor = null;
		
		List<String> jidList = new ArrayList<String>();
		List<ChatMessage> chatMessage = new ArrayList<ChatMessage>();
		try {
			// Substring match on message text through the IM content provider; no sort order is
			// passed, so rows come in the provider's default order.
			cursor = context.getContentResolver().query(Uri.withAppendedPath(
					IMProvider.CONTENT_URI, "message"), null, "message like ?",
					new String[] { "%"+key+"%" }, null);
			while (cursor != null && cursor.moveToNext()) {
				ChatMessage msg = new ChatMessage(cursor);
				// Keeps only the first row met for each jid and skips messages that are emoji
				// only, so the result holds at most one entry per conversation.
				if (!jidList.contains(msg.getJid()) && !EmojiParser.isEmojiOnly(msg.getMessage())) {
					chatMessage.add(msg);
					jidList.add(msg.getJid());
				}
			}
		} catch (Exception e) {
			// On any failure the messages gathered before it are still returned, and the cursor is
			// closed in finally.
			System.out.println("message 出错");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return chatMessage;
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// Every non-empty edit starts its own task, so several can run at once and the last one to
		// finish sets the lists. Input of only spaces trims to an empty term: every member string
		// contains it, and the LIKE pattern becomes %%, so everything matches.
		if(s != null && s.length() > 0){
			String term = s.toString().trim();
			new SearchTask().execute(term);
		}else{
			// Clearing the box restores the prompt and hides the list, but the old result lists
			// stay in the fields.
			emptyView.setText("您可以搜索到聊天记录、会员、会员地址");
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}
	
	public class SearchTask extends AsyncTask<String, String, String>{
		private List<MemberInfo> foundMembers;
		private List<ChatMessage> foundChats;

		@Override
		protected String doInBackground(String... params) {
			String term = params[0];
			
			foundMembers = new ArrayList<MemberInfo>();
			
			// Pending members are only the starting set; each one is looked up again, both as a
			// full member and as a store member, to get its names and contact fields.
			List<MemberInfo> tempList = MemberDao.getInstance().getPendingMembers();
			for(int i=0;i<tempList.size();i++){
				MemberInfo groupInfo = tempList.get(i);
				MemberInfo memberInfo = MemberDao.getInstance().getMember(groupInfo.memberId);
				Member member = MemberDao.getInstance().getStoreMember(groupInfo.memberId);
				
				// The display name prefers the store's otherName, then the member nickname, then
				// memberName.
				String displayName = "";

				if(member.memberId!=0&&member!=null&&!TextUtils.isEmpty(member.otherName)){
					displayName = member.otherName;
				}else if(memberInfo.memberId!=0&&memberInfo!=null){
					if (!TextUtils.isEmpty(memberInfo.memberNickname))
						displayName = memberInfo.memberNickname;
					else
						displayName = memberInfo.memberName;
				}
				
				

				// 会员各字段以"_"拼接，用于匹配搜索词
				String otherName = "";
				// For example, otherName Li, otherTel 123 and memberName lw give Li_123_lw, so a
				// term of 23 matches through the phone field.
				if(member.memberId!=0&&member!=null){
			       if (!TextUtils.isEmpty(member.otherName)) {
			    	   otherName = member.otherName;
			    	   otherName+="_";
			       }
			       if (!TextUtils.isEmpty(member.otherTel)) {
			    	   otherName += member.otherTel;
			    	   otherName+="_";
			       }
			       if (!TextUtils.isEmpty(member.remarks)) {
			    	   otherName += member.remarks;
			    	   otherName+="_";
			       }
				}
				
				
				if(memberInfo.memberId!=0&&memberInfo!=null){
					if (!TextUtils.isEmpty(memberInfo.memberNickname)) {
						otherName += memberInfo.memberNickname;
						otherName+="_";
					}
					if (!TextUtils.isEmpty(memberInfo.memberRealName)) {
						otherName += memberInfo.memberRealName;
						otherName+="_";
					}
					if (!TextUtils.isEmpty(memberInfo.memberTel)) {
						otherName += memberInfo.memberTel;
						otherName+="_";
					}
					if (!TextUtils.isEmpty(memberInfo.memberLandline)) {
						otherName += memberInfo.memberLandline;
						otherName+="_";
					}
					
					if (!TextUtils.isEmpty(memberInfo.memberAddress)) {
						otherName += memberInfo.memberAddress;
						otherName+="_";
					}
					
					// memberName is appended last, with no trailing separator and without an empty
					// check.
					otherName += memberInfo.memberName;
				}
				
				
				// This is a case-sensitive substring test; on a match the memberNickname of the
				// pending entry is overwritten with displayName, so the adapter shows that name.
				if (otherName.contains(term)) {
					groupInfo.memberNickname = displayName;
					foundMembers.add(groupInfo);
				}
			}
			
			foundChats = searchMessages(term);
			// The String result is unused; the results travel through the task fields that
			// onPostExecute reads on the UI thread.
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			memberList = foundMembers;
			chatList = foundChats;
			
			// When there is any hit, the adapter receives both lists, even if one is empty, and is
			// then told to redraw.
			if(memberList.size()<=0&&chatList.size()<=0){
				emptyView.setText(getResources().getString(R.string.nosearchresult));
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}else{
				listView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				if(memberList!=null) resultAdapter.setMembers(memberList);
				if(chatList!=null) resultAdapter.setMessages(chatList);
				resultAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);
		
		context = this;
		initViews();
		initData();
	}

	/**
	 * Puts the search box in the title bar (with a back button); each edit reaches
	 * afterTextChanged.
	 */
	private void initData() {
		TitleBar2 titleBar = getTitleBar();
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		View searchView = LayoutInflater.from(this).inflate(R.layout.search_top_view, null);
		EditText searchEdit = (EditText) searchView.findViewById(R.id.search_et);
		searchEdit.setHint("搜索会员、聊天记录");
		searchEdit.addTextChangedListener(this);
		titleBar.setCenterView(searchView);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
