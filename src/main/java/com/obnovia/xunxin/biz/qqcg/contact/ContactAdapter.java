/*
 * Shows Contact rows in contact_list_item views and decides for each row whether to show a letter
 * header by comparing its group letter with the row above. The header logic relies on the list
 * being ordered so that each letter group is contiguous, as ContactListBuilder produces it.
 * setContacts refreshes the list, while setGuideItems only stores its list for getGuideItems.
 */
package com.obnovia.xunxin.biz.qqcg.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.GuideItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The member tab's contact rows: avatar, name, and a letter header on the first row of each
 * sort-key group. The guide entries are kept for the screen's guide header; they add no rows.
 */
public class ContactAdapter extends BaseAdapter {

	private final Context context;
	private List<Contact> contacts = new ArrayList<Contact>();
	private List<GuideItem> guideItems = new ArrayList<GuideItem>();

	public ContactAdapter(Context context) {
		this.context = context;
	}

	public void setContacts(List<Contact> contacts) {
		this.contacts = contacts == null ? new ArrayList<Contact>() : contacts;
		notifyDataSetChanged();
	}

	public void setGuideItems(List<GuideItem> guideItems) {
		this.guideItems = guideItems == null ? new ArrayList<GuideItem>() : guideItems;
	}

	public List<GuideItem> getGuideItems() {
		return guideItems;
	}

	/** The group letter of a sort key: A–Z, or "#". */
	public static String letterOf(String sortKey) {
		// Only the first character counts, and only when it is A–Z: "ZHANG" gives "Z", while
		// "123", an empty key or a lower-case key give "#".
		return ContactListBuilder.isLetter(sortKey) ? sortKey.substring(0, 1) : "#";
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return contacts.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.contact_list_item, parent, false);
		}
		Contact contact = contacts.get(position);
		TextView letterText = (TextView) convertView.findViewById(R.id.contact_letter);
		TextView nameText = (TextView) convertView.findViewById(R.id.contact_name);
		ImageView avatarImage = (ImageView) convertView.findViewById(R.id.contact_iv);
		String letter = letterOf(contact.sortKey);
		// Row 0 always has a header. A later row has one only when its letter differs from the
		// previous row's, so keys "LI", "LIU", "WANG" show headers on rows 0 and 2.
		boolean first = position == 0 || !letter.equals(letterOf(contacts.get(position - 1).sortKey));
		letterText.setVisibility(first ? View.VISIBLE : View.GONE);
		letterText.setText(letter);
		nameText.setText(contact.displayName);
		// Reset to the default head icon first, because a recycled view may still hold another
		// contact's picture. Only http urls are then loaded over it.
		avatarImage.setImageResource(R.drawable.member_headicon);
		if (contact.avatar != null && contact.avatar.startsWith("http")) {
			ImageLoader.getInstance().displayImage(contact.avatar, avatarImage);
		}
		return convertView;
	}
}
