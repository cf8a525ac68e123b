package com.obnovia.xunxin.biz.qqcg.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.db.dao.MemberDao;
import app.model2.MemberInfo;

import com.obnovia.lib.view.ConfirmDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Shown names of members, payment order numbers, and the "upgrade your VIP grade" prompt of the
 * plan limits.
 */
public class NameFormatter {

	private static final Random random = new Random();

	/** The member's shown name: the store's remark, else the nickname, else the account name; "" if unknown. */
	public static String format(int memberId) {
		return displayName(MemberDao.getInstance().getMember(memberId));
	}

	/** The shown name of the member with this account name (jid); the name itself if unknown. */
	public static String format(String memberName) {
		String name = displayName(MemberDao.getInstance().findMemberByName(memberName));
		return TextUtils.isEmpty(name) ? (memberName == null ? "" : memberName) : name;
	}

	private static String displayName(MemberInfo member) {
		if (member == null) return "";
		if (!TextUtils.isEmpty(member.memberRemark)) return member.memberRemark;
		if (!TextUtils.isEmpty(member.memberNickname)) return member.memberNickname;
		return member.memberName == null ? "" : member.memberName;
	}

	/** A payment order number: the purpose, the time to the second and four random digits. */
	public static String generateOrderId(String purpose) {
		String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
		return purpose + time + String.format(Locale.US, "%04d", random.nextInt(10000));
	}

	/**
	 * Tells the user a plan limit is reached; "去升级" opens the recharge screen for the grade that
	 * lifts the limit.
	 */
	public static void showUpgradeDialog(final Context context, String message, final int toGrade) {
		final ConfirmDialog dialog = new ConfirmDialog(context, "upgrade", 1);
		dialog.setTitle("提示");
		dialog.setMessage(message);
		dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
			@Override
			public void onClick() {
			}
		}, "取消");
		dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
			@Override
			public void onClick() {
				dialog.dismiss();
				// By name, so this helper builds apart from the recharge screen.
				Intent intent = new Intent();
				intent.setClassName(context, "com.obnovia.xunxin.biz.qqcg.activity.RechargeActivity");
				intent.putExtra("tograde", toGrade);
				if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}, "去升级");
		dialog.show();
	}
}
