/*
 * Lists members with avatar, name and nickname, and marks a row 屏蔽 or 无效 from the store member
 * record that MemberDao returns for the row's memberId. Rows are recycled through a ViewHolder
 * kept in the view's tag. Each bind clears the mark first, so a reused row starts blank before the
 * checks run. setMembers replaces the backing list by reference.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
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

public class NewMemberAdapter extends BaseAdapter {

    private List<MemberInfo> members = new ArrayList<MemberInfo>();
    private Context context = null;
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.member_headicon) // 设置图片下载期间显示的图片
            .showImageForEmptyUri(R.drawable.member_headicon) // 设置图片Uri为空或是错误的时候显示的图片
            .showImageOnFail(R.drawable.member_headicon) // 设置图片加载或解码过程中发生错误显示的图片
            .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
            .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
            .considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
            .displayer(new RoundedBitmapDisplayer(10)) // 设置成圆角图片
            .build();

    public NewMemberAdapter(Context context) {
        this.context = context;
    }

    /**
     * Stores the list by reference. getCount reads its size on every call, so entries added to the
     * same list count on the next redraw.
     */
    public void setMembers(List<MemberInfo> members) {
        this.members = members;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberInfo info = members.get(position);
        ViewHolder holder;
        if (null == convertView) {
            // Inflating with the parent and false applies the layout params of the list without
            // attaching the row.
            convertView = LayoutInflater.from(context).inflate(R.layout.newmember_listitem, parent, false);
            holder = new ViewHolder();
            holder.avatarView = (ImageView) convertView.findViewById(R.id.new_iv);
            holder.nameView = (TextView) convertView.findViewById(R.id.new_name);
            holder.nickView = (TextView) convertView.findViewById(R.id.new_nick);
            holder.tagView = (TextView) convertView.findViewById(R.id.invalid_tag);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 设置“无效”标识
        Member member = MemberDao.getInstance().getStoreMember(info.memberId);
        // Clears the mark before checking, because a recycled row may still show the previous
        // member's mark. With no record found, the mark stays empty.
        holder.tagView.setText("");
        if (null != member) {
            // shield is tested first, so a member that is both shielded and deleted shows 屏蔽. Any
            // nonzero value counts as set.
            if (member.shield != 0) {
                // 屏蔽
                holder.tagView.setText("屏蔽");
            } else if (member.isDeleted != 0) {
                // 无效
                holder.tagView.setText("无效");
            }
        }

        holder.nameView.setText(info.memberName);
        holder.nickView.setText(info.memberNickname);
        // The avatar is drawn with the rounded-corner options above, and member_headicon stands in
        // while loading, for an empty URI, or on failure.
        ImageLoader.getInstance().displayImage(info.memberAvatar, holder.avatarView, displayOptions);
        return convertView;
    }

    /**
     * Row views are looked up once per inflated row and kept in its tag.
     */
    public final class ViewHolder {

        // 头像
        public ImageView avatarView;
        // 名称
        public TextView nameView;
        // 昵称
        public TextView nickView;
        // 说明
        public TextView tagView;
    }
}
