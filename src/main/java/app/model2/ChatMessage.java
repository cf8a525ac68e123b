/*
 * Builds a chat list entry from one database cursor row, working out the sender's display name,
 * avatar and phone from seller and member lookups. The constructor reads the row's jid, message
 * and date. It passes the jid through MediaUtils.stripAfterAt to get a username, then checks the
 * seller and member records in a fixed order and stops at the first branch that applies. The
 * no-arg constructor leaves every field at its default, and the getters only read fields. No code
 * here sets type, so getType returns 0.
 */
package app.model2;

import android.database.Cursor;
import android.text.TextUtils;

import app.db.dao.MemberDao;
import app.db.dao.SellerDao;
import app.util.MediaUtils;

public class ChatMessage {
	private String jid = "";				//用户账号
	private String message = "";			//消息
	private int type = 0;	  				//消息类型
	private long date = 0;  				//发出的时间
	private String displayName = ""; 		//显示到界面上的名称
	private String photo = "";				//头像地址
	/**
	 * Filled with a phone number: a seller's or member's memberTel, or a store member's otherTel.
	 */
	private String photoUrl = ""; 			//联系人的电话
	public int vipLevel = -1;

	/**
	 * The cursor must already sit on a row that has all five named columns; getColumnIndexOrThrow
	 * throws IllegalArgumentException for a missing one.
	 */
	public ChatMessage(Cursor cursor) {
		int jidIndex = cursor.getColumnIndexOrThrow("jid");
		int messageIndex = cursor.getColumnIndexOrThrow("message");
		int dateIndex = cursor.getColumnIndexOrThrow("date");
		int storeNameIndex = cursor.getColumnIndexOrThrow("store_name");
		int senderNameIndex = cursor.getColumnIndexOrThrow("sender_name");

		String storeName = cursor.getString(storeNameIndex);
		String senderName = cursor.getString(senderNameIndex);
		this.jid = cursor.getString(jidIndex);
		this.message = cursor.getString(messageIndex);
		this.date = cursor.getLong(dateIndex);

		String username = this.jid;
		username = MediaUtils.stripAfterAt(username);
		this.displayName = username;

		// Both checks run before any branching. The calls differ only in their second argument,
		// and a true first result takes precedence over the second.
		boolean isMall = SellerDao.getInstance().isSellerInMall(username, 0);
		boolean isStore = SellerDao.getInstance().isSellerInMall(username, 1);
		if (isMall == true) {
			Seller seller = SellerDao.getInstance().getSellerByName(username);
			// With no seller record, the name falls back to the row's store_name followed directly
			// by sender_name, with no separator.
			if(seller == null) {
				this.displayName = storeName+senderName;
			} else {
				if (!TextUtils.isEmpty(seller.memberNickname) ) this.displayName = seller.memberNickname;
				// A role is prefixed to the current name. Nickname "Li" with role "Admin" gives
				// "Admin-Li"; with no nickname the result is "Admin-" plus the username.
				if (!TextUtils.isEmpty(seller.sellerRole) ) this.displayName = seller.sellerRole+"-"+this.displayName;
				this.photo = seller.memberAvatar;
				this.photoUrl = seller.memberTel;
			}
			return;
		}

		// When neither check holds, the sender is looked up as a member. If no member is found,
		// control reaches the final fallback below.
		if (isStore == false) {
			//否则可能是普通用户
			MemberInfo member = MemberDao.getInstance().findMemberByName(username);
			if(member != null) {
				Member storeMember = MemberDao.getInstance().getStoreMember(member.memberId);
				if(storeMember == null) {
					this.displayName = storeName+senderName;
				} else {
					// A store member's otherName is used before the member's own nickname; when
					// both are empty the username stays.
					if (!TextUtils.isEmpty(storeMember.otherName) ) this.displayName = storeMember.otherName;
					else if (!TextUtils.isEmpty(member.memberNickname) ) this.displayName = member.memberNickname;

					this.photo = member.memberAvatar;
					this.photoUrl = storeMember.otherTel;
				}
				// The phone comes from otherTel when that is present, otherwise from memberTel.
				// This also covers a missing store member, because photoUrl is still empty in that
				// case.
				if (!TextUtils.isEmpty(this.photoUrl)) return;
				this.photoUrl = member.memberTel;
				return;
			}
		} else {
			Seller seller = SellerDao.getInstance().getSellerByName(username);
			if(seller == null) {
				this.displayName = storeName+senderName;
			} else {
				if (!TextUtils.isEmpty(seller.memberNickname) ) this.displayName = seller.memberNickname;
				if (!TextUtils.isEmpty(seller.sellerRole) ) this.displayName = seller.sellerRole+"-"+this.displayName;
				// Named as in the first branch, then "商城" is put in front of the whole name, so
				// "Admin-Li" becomes "商城Admin-Li".
				this.displayName = "商城" + this.displayName;
				this.photo = seller.memberAvatar;
				this.photoUrl = seller.memberTel;
			}
			return;
		}
		// Reached only when both seller checks are false and no member matched.
		this.displayName = storeName+senderName;
	}

	public ChatMessage() {
	}

	public long getDate() { return date;                       }
	public String getPhoto() { return photo;                       }
	public String getJid() { return jid;                           }
	public String getMessage() { return message;                    }
	public int getType() { return type;                           }
	public String getPhotoUrl() { 	return photoUrl;                        }
	public String getDisplayName() { 	return displayName;                 	}
}
