/*
 * Shows a selectable list of members with avatar, name and nickname, and tracks the selection as a
 * list of member names. toggleSelection and toggleSelectAll change that list, then send message 1
 * to the Handler given at construction and redraw. The owner can then read the result through
 * getSelectedCount or getSelectedNames. getView marks a row as selected by looking up its name, so
 * selection is keyed by name, not by position.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obnovia.xunxin.biz.qqcg.R;

import app.db.dao.MemberDao;
import app.model2.Member;
import app.model2.MemberInfo;

import java.util.ArrayList;
import java.util.List;

public class NewMemberAdapter2 extends BaseAdapter {

    /**
     * Starts as an empty list so getCount works before setItems. setItems keeps the caller's list
     * itself, so later changes to that list show up here.
     */
    private List<MemberInfo> items = new ArrayList<MemberInfo>();

    private Context context;

    /**
     * Holds the selected member names. contains and remove compare with equals, and remove drops
     * only the first match.
     */
    private List<String> selectedNames = new ArrayList<String>();

    /**
     * Changes only in toggleSelectAll. toggleSelection leaves it as it is.
     */
    private boolean allSelected = false;

    private Handler handler;

    /**
     * Every image state uses the default head icon. Images are cached in memory and on disk and
     * drawn with corners rounded by 10 pixels.
     */
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.member_headicon)//
            .showImageForEmptyUri(R.drawable.member_headicon)//
            .showImageOnFail(R.drawable.member_headicon)//
            .cacheInMemory(true)//
            .cacheOnDisk(true)//
            .considerExifParams(true)//
            .displayer(new RoundedBitmapDisplayer(10))//
            .build();


    public void toggleSelection(int position) {
        MemberInfo memberInfo = items.get(position);
        // Removes the row's name when it is already selected and adds it otherwise. Rows that
        // share a name therefore toggle together.
        if (selectedNames.contains(memberInfo.memberName)) {
            selectedNames.remove(memberInfo.memberName);
        } else {
            selectedNames.add(memberInfo.memberName);
        }
        // Message 1 tells the handler that the selection changed. handler is used without a null
        // check, so it must be provided at construction.
        handler.sendEmptyMessage(1);
        notifyDataSetChanged();
    }

    public NewMemberAdapter2(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void setItems(List<MemberInfo> items) {
        this.items = items;
    }

    public boolean isAllSelected() {
        return allSelected;
    }

    public List<String> getSelectedNames() {
        return selectedNames;
    }

    public int getSelectedCount() {
        return selectedNames.size();
    }

    public void toggleSelectAll() {
        // Clears the selection first. The branch then leaves nothing selected, or adds every
        // current item's name. Calling this twice therefore returns to an empty selection, and a
        // name that repeats in items is added once per occurrence.
        selectedNames.clear();
        //全选
        if (allSelected) {
            allSelected = false;
        } else {
            allSelected = true;
            for (int i = 0; i < items.size(); i++) {
                MemberInfo memberInfo = items.get(i);
                selectedNames.add(memberInfo.memberName);
            }

        }
        handler.sendEmptyMessage(1);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberInfo member = items.get(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.newmember_listitem, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.checkBox = (TextView) convertView.findViewById(R.id.checkbox);
            viewHolder.avatarView = (ImageView) convertView.findViewById(R.id.new_iv);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.new_name);
            viewHolder.nickView = (TextView) convertView.findViewById(R.id.new_nick);
            viewHolder.webView = (ImageView) convertView.findViewById(R.id.web);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Hides the web icon and shows the checkbox on every bind, so a recycled row's earlier
        // visibility settings do not carry over.
        viewHolder.webView.setVisibility(View.GONE);
        viewHolder.checkBox.setVisibility(View.VISIBLE);

        viewHolder.nameView.setText(member.memberName);
        // Looks up the stored record for this member id. A non-empty otherName on that record is
        // shown in place of memberNickname.
        Member storeMember = MemberDao.getInstance().getStoreMember(member.memberId);
        if (!TextUtils.isEmpty(storeMember.otherName)) {
            viewHolder.nickView.setText(storeMember.otherName);
        } else {
            viewHolder.nickView.setText(member.memberNickname);
        }
        ImageLoader.getInstance().displayImage(member.memberAvatar, viewHolder.avatarView, displayOptions);

        //选择
        if (selectedNames.contains(member.memberName)) {
            viewHolder.checkBox.setBackgroundResource(R.drawable.pay_select_big);
        } else {
            viewHolder.checkBox.setBackgroundResource(R.drawable.pay_noselect_big);
        }
        return convertView;
    }

    public final class ViewHolder {
        public TextView checkBox;
        public ImageView avatarView;
        public TextView nameView;
        public TextView nickView;
        public ImageView webView;

    }

}
