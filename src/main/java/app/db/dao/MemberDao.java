/*
 * Reads and writes member data across three SQLite tables: member holds basic profile rows,
 * storemember holds each member's per-shop state (balance, group, shield, delete and confirm
 * flags, register date, coordinates), and changemember holds frequently changing data. Callers
 * share one instance from getInstance, and each method fetches its own read or write database
 * handle from BaseDao. Row conversion goes through MemberColumns, StoreMemberMapper and
 * ChangeMemberColumns. The sync methods write whole lists in one transaction, while most
 * single-row writers catch and log exceptions instead of rethrowing them. Lookups fall back to
 * empty objects, 0 or an empty string when no row matches.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import app.model2.Member;
import app.model2.MemberInfo;
import app.model2.MemberLocation;
import app.store.db.ChangeMemberColumns;
import app.store.db.MemberColumns;
import app.store.db.StoreMemberMapper;
import app.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 会员基本信息数据库操作
 */
public class MemberDao extends BaseDao {

	/**
	 * Created on first use; getInstance is synchronized so that concurrent first calls produce
	 * only one instance.
	 */
	private static MemberDao instance = null;

	public MemberDao() {
		// Passes the table name member to BaseDao, but the methods below still name their tables
		// explicitly, including storemember and changemember.
		super("member");
	}

	public static synchronized MemberDao getInstance() {
		if (instance == null) {
			instance = new MemberDao();
		}
		return instance;
	}

	/**
	 * 通过会员名查看会员信息
	 * 
	 * @param memberPhone
	 *            会员名
	 */
	public MemberInfo findMemberByName(String memberPhone) {
		SQLiteDatabase db = getReadDatabase();

		// A blank name, no match or a query failure all return this empty MemberInfo rather than
		// null, so callers must inspect its fields to detect a miss.
		MemberInfo memberInfo = new MemberInfo();
		if (TextUtils.isEmpty(memberPhone)) {
			return memberInfo;
		}

		Cursor c = null;

		try {
			// Only the first row whose member_name matches is read, and any further matching rows
			// are ignored.
			String sql = "member_name=?";
			String[] selectionArgs = { memberPhone };
			c = db.query("member", MemberColumns.columns, sql, selectionArgs, null, null, null);
			if (c != null && c.moveToNext()) {
				memberInfo = MemberColumns.fromCursor(c);
			}
		} catch (Exception e) {
			// The exception is swallowed and the empty object is returned, while the finally block
			// still closes the cursor.
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return memberInfo;
	}

	/**
	 * 把会员注册日期重置
	 * */
	public void resetRegisterDate(int memberId) {
		SQLiteDatabase db = getWriteDatabase();
		try {
			ContentValues values = new ContentValues();
			// A register_date of 0 falls below any positive start time, so the member drops out of
			// getNewMembers and countNewMembers. It also drops out of getRecentMembers unless its
			// confirm is 1.
			values.put("register_date", 0);
			db.update("storemember", values, "member_id=?",
					new String[] { String.valueOf(memberId) });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 更新&插入改变的会员信息

	public void saveChangeMember(MemberLocation member) {
		SQLiteDatabase db = getWriteDatabase();
		try {
			ContentValues values = ChangeMemberColumns.toContentValues(member);
			// 更新
			int flag = db.update("changemember", values, "member_id=?",
					new String[] { String.valueOf(member.memberId) });
			System.out.println("falg==" + flag);
			if (flag == 0) {
				db.insert("changemember", null, values);
			}
			// This runs after both the update path and the insert path.
			Log.i("MemberDao", "更新会员常变信息到数据库成功！");
		} catch (Exception e) {
			Log.i("MemberDao", "更新会员常变信息到数据库失败！");
			e.printStackTrace();
		}
	}

	// 插入商铺会员信息
	public void insertStoreMember(Member member) {
		SQLiteDatabase db = getWriteDatabase();
		try {
			ContentValues values = StoreMemberMapper.toContentValues(member);
			// Adds a new row without checking for an existing member_id, so changes to an existing
			// row go through updateStoreMember or syncStoreMembers.
			db.insert("storemember", null, values);
			Log.i("MemberDao", "插入商铺会员信息到数据库成功！");
		} catch (Exception e) {
			Log.i("MemberDao", "插入商铺会员信息到数据库失败！");
			e.printStackTrace();
		}
	}

	// 更新会员基本信息

	public void updateMember(MemberInfo member) {
		SQLiteDatabase db = getWriteDatabase();
		try {
			ContentValues values = MemberColumns.toContentValues(member);
			// 更新
			db.update("member", values, "member_id=?",
					new String[] { String.valueOf(member.memberId) });
			Log.i("MemberDao", "更新会员基本信息到数据库成功！");
		} catch (Exception e) {
			Log.i("MemberDao", "更新会员基本信息到数据库失败！");
			e.printStackTrace();
		}
	}

	/**
	 * 同步用户常改变的信息
	 * */
	public void syncChangeMembers(List<MemberLocation> memberList) {
		SQLiteDatabase db = getWriteDatabase();
		try {
			// The whole list is written in one transaction. replaceOrThrow removes any conflicting
			// row and inserts the new one. Any exception skips setTransactionSuccessful, so
			// endTransaction rolls back the entire batch. An empty list commits nothing.
			db.beginTransaction();

			for (MemberLocation m : memberList) {
				ContentValues values = ChangeMemberColumns.toContentValues(m);
				long id = db.replaceOrThrow("changemember", null, values);
			}
			db.setTransactionSuccessful();
			Log.i("MemberDao", "同步会员常变信息到数据库成功！");
		} catch (Exception e) {
			Log.i("MemberDao", "同步会员常变信息到数据库失败！");
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 设置会员在商铺的屏蔽状态
	 * 
	 * @return 是否有记录被更新
	 */
	public boolean setShield(int memberId, int shield) {
		SQLiteDatabase db = getWriteDatabase();

		ContentValues values = new ContentValues();
		values.put("shield", shield);
		// Unlike most writers here, this one catches nothing, so a database error reaches the
		// caller. The result is true when at least one storemember row for memberId was changed.
		int i = db.update("storemember", values, "member_id=?",
				new String[] { String.valueOf(memberId) });
		return i != 0;
	}

	/**
	 * 通过会员名获取会员ID
	 */
	public int getMemberIdByName(String memberName) {
		SQLiteDatabase db = getReadDatabase();
		// A blank name returns 0 without querying. No match also returns 0, so 0 serves as the
		// not-found value.
		if (TextUtils.isEmpty(memberName)) {
			return 0;
		}

		String selection = "member_name=?";
		String[] selectionArgs = { memberName };
		Cursor c = db.query("member", new String[] { "member_id" }, selection, selectionArgs, null, null,
				null);
		if (c != null && c.moveToNext()) {
			int memberId = c.getInt(c.getColumnIndex("member_id"));
			c.close();
			return memberId;
		}
		if (c != null) {
			c.close();
		}
		return 0;
	}

	/**
	 * 从变更过的会员列表删除
	 */
	public void deleteChangeMember(int memberId) {
		SQLiteDatabase db = getWriteDatabase();
		try {
			String whereSql = "member_id=?";
			int flag = db.delete("changemember", whereSql, new String[] { String.valueOf(memberId) });
			// delete returns the number of removed rows; when it is 0 nothing is logged, so
			// deleting an absent member is silent.
			if (flag != 0) {
				Log.i("MemberDao", "删除数据库会员常变信息成功！");
			}
		} catch (Exception e) {
			Log.i("MemberDao", "删除数据库会员常变信息失败！");
			e.printStackTrace();
		}
	}

	/**
	 * 更新商铺会员分组
	 */
	public void updateStoreMemberGroup(int memberId, int groupId) {
		SQLiteDatabase db = getWriteDatabase();
		try {
			ContentValues values = new ContentValues();
			// Only group_id is written, leaving every other storemember column untouched.
			values.put("group_id", groupId);
			db.update("storemember", values, "member_id=?",
					new String[] { String.valueOf(memberId) });
			Log.i("MemberDao", "更新商铺会员信息到数据库成功！");
		} catch (Exception e) {
			Log.i("MemberDao", "更新商铺会员信息到数据库失败！");
			e.printStackTrace();
		}
	}

	/**
	 * 更新商铺会员信息
	 */
	public void updateStoreMember(Member member) {
		SQLiteDatabase db = getWriteDatabase();
		try {
			// Every column StoreMemberMapper maps is overwritten for this member_id, and no row is
			// created when none matches.
			ContentValues values = StoreMemberMapper.toContentValues(member);
			db.update("storemember", values, "member_id=?",
					new String[] { String.valueOf(member.memberId) });
			Log.i("MemberDao", "更新商铺会员信息到数据库成功！");
		} catch (Exception e) {
			Log.i("MemberDao", "更新商铺会员信息到数据库失败！");
			e.printStackTrace();
		}
	}

	/**
	 * 同步用户
	 * */
	public void syncMembers(List<MemberInfo> memberList) {
		SQLiteDatabase db = getWriteDatabase();
		try {
			// This is the same all-or-nothing batch as syncChangeMembers, applied to the member
			// table.
			db.beginTransaction();

			for (MemberInfo m : memberList) {
				ContentValues values = MemberColumns.toContentValues(m);
				long id = db.replaceOrThrow("member", null, values);
			}
			db.setTransactionSuccessful();
			Log.i("MemberDao", "同步会员基本信息到数据库成功！");
		} catch (Exception e) {
			Log.i("MemberDao", "同步会员基本信息到数据库失败！");
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 通过商铺储值获取商铺总储值
	 */
	public double getTotalStoreValue() {
		List<Member> list = new ArrayList<Member>();
		SQLiteDatabase db = getReadDatabase();

		Cursor c = null;
		// Loads every storemember row, including shielded, deleted and unconfirmed ones, then sums
		// balance in Java. For example, balances of 10.5, 0 and 4.5 give 15.0, and an empty table
		// gives 0.
		c = db.query("storemember", StoreMemberMapper.columns, null, null, null, null, null);
		Member updateMember;
		if (c != null) {
			while (c.moveToNext()) {
				updateMember = StoreMemberMapper.fromCursor(c);
				list.add(updateMember);
			}
			c.close();
		}
		double totalSV = 0;

		for (int i = 0; i < list.size(); i++) {
			totalSV = totalSV + list.get(i).balance;
		}
		return totalSV;
	}

	/**
	 * 从会员表中删除
	 */
	public void deleteMember(int memberId) {
		SQLiteDatabase db = getWriteDatabase();
		try {
			String whereSql = "member_id=?";
			// Removes only the member row; the matching storemember and changemember rows have
			// their own delete methods.
			int flag = db.delete("member", whereSql, new String[] { String.valueOf(memberId) });
			if (flag != 0) {
				Log.i("MemberDao", "删除数据库会员基本信息成功！");
			}
		} catch (Exception e) {
			Log.i("MemberDao", "删除数据库会员基本信息失败！");
			e.printStackTrace();
		}
	}

	/**
	 * 同步商铺会员
	 * */
	public void syncStoreMembers(List<Member> memberList) {
		SQLiteDatabase db = getWriteDatabase();
		try {
			// This is the same all-or-nothing batch as syncChangeMembers, applied to storemember.
			db.beginTransaction();
			for (Member m : memberList) {
				ContentValues values = StoreMemberMapper.toContentValues(m);
				db.replaceOrThrow("storemember", null, values);
			}
			db.setTransactionSuccessful();
			Log.i("MemberDao", "同步商铺会员信息到数据库成功！");
		} catch (Exception e) {
			Log.i("MemberDao", "同步商铺会员信息到数据库失败！");
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 获取已被屏蔽或者删除的会员
	 */
	public List<MemberInfo> getDeletedOrShieldedMembers() {
		List<MemberInfo> list = new ArrayList<MemberInfo>();
		SQLiteDatabase db = getReadDatabase();
		Cursor c = null;
		StringBuilder sb = new StringBuilder();
		// Inner join of member and storemember on member_id that keeps rows where isdelete or
		// shield is non-zero. For example, a member with isdelete 0 and shield 1 is included, and
		// one with both flags 0 is not.
		sb.append("select * from ").append("member").append(",").append("storemember");
		sb.append(" where ").append("member").append(".").append("member_id = ");
		sb.append("storemember").append(".").append("member_id and ( ");
		sb.append("storemember").append(".").append("isdelete" + " != 0 or ");
		sb.append("storemember").append(".").append("shield" + " != 0 )");
		c = db.rawQuery(sb.toString(), null);

		MemberInfo updateMember;
		while (c.moveToNext()) {
			updateMember = MemberColumns.fromCursor(c);
			list.add(updateMember);
		}
		if (c != null) {
			c.close();
		}
		return list;
	}

	/**
	 * 从商铺会员表中删除
	 */
	public void deleteStoreMember(int memberId) {
		SQLiteDatabase db = getWriteDatabase();

		try {
			String whereSql = "member_id=?";
			int flag = db.delete("storemember", whereSql, new String[] { String.valueOf(memberId) });
			if (flag != 0) {
				Log.i("MemberDao", "删除数据库商铺会员信息成功！");
			}
		} catch (Exception e) {
			Log.i("MemberDao", "删除数据库商铺会员信息失败！");
			e.printStackTrace();
		}
	}

	/**
	 * 获取最新的会员注册时间
	 */
	public int getLatestRegisterDate() {
		int time = 0;

		try {
			SQLiteDatabase db = getReadDatabase();
			// Over an empty storemember, max returns one row whose mtime is NULL. Any exception is
			// ignored and leaves time at 0.
			Cursor c = db.rawQuery("select max(register_date) as mtime from storemember", null);
			if (c != null && c.moveToNext()) {
				time = c.getInt(c.getColumnIndex("mtime"));
				c.close();
			}
		} catch (Exception e) {
		}

		return time;
	}

	/**
	 * 根据会员ID获取需要变化的会员信息
	 */
	public MemberLocation getChangeMember(int memberId) {
		SQLiteDatabase db = getReadDatabase();

		// Returns this empty MemberLocation rather than null when memberId has no changemember
		// row.
		MemberLocation member = new MemberLocation();
		String selection = "member_id=?";
		String[] selectionArgs = { String.valueOf(memberId) };
		Cursor c = db.query("changemember", ChangeMemberColumns.columns, selection, selectionArgs, null,
				null, null);
		if (c != null && c.moveToNext()) {
			member = ChangeMemberColumns.fromCursor(c);
		}
		if (c != null) {
			c.close();
		}
		return member;
	}

	/**
	 * 导出待通过会员列表
	 */
	public List<MemberInfo> getPendingMembers() {
		List<MemberInfo> list = new ArrayList<MemberInfo>();
		SQLiteDatabase db = getReadDatabase();
		Cursor c = null;
		StringBuilder sb = new StringBuilder();
		// Joins member to storemember and keeps pending members: confirm 0, neither deleted nor
		// shielded.
		sb.append("select * from ").append("member").append(",").append("storemember");
		sb.append(" where ").append("member").append(".").append("member_id = ");
		sb.append("storemember").append(".").append("member_id and ");
		sb.append("storemember").append(".").append("confirm = 0 and ");
		sb.append("storemember").append(".").append("isdelete = 0 ").append(" and ");
		sb.append("storemember").append(".").append("shield = 0");
		c = db.rawQuery(sb.toString(), null);

		MemberInfo updateMember;
		while (c.moveToNext()) {
			updateMember = MemberColumns.fromCursor(c);
			list.add(updateMember);
		}
		if (c != null) {
			c.close();
		}
		return list;
	}

	/**
	 * 导出待通过会员列表-有限制
	 */
	public List<MemberInfo> getPendingMembersLimit(int limit_size) {
		List<MemberInfo> list = new ArrayList<MemberInfo>();
		SQLiteDatabase db = getReadDatabase();
		Cursor c = null;
		StringBuilder sb = new StringBuilder();
		sb.append("select * from ").append("member").append(",").append("storemember");
		sb.append(" where ").append("member").append(".").append("member_id = ");
		sb.append("storemember").append(".").append("member_id and ");
		sb.append("storemember").append(".").append("confirm = 0 and ");
		sb.append("storemember").append(".").append("isdelete = 0 ").append(" and ");
		// The int is appended as a LIMIT clause. With no ORDER BY, which rows are kept depends on
		// the order SQLite returns them, and a negative value sets no upper bound in SQLite.
		sb.append("storemember").append(".").append("shield = 0").append(" limit " + limit_size);

		c = db.rawQuery(sb.toString(), null);

		MemberInfo member_info;
		while (c.moveToNext()) {
			member_info = MemberColumns.fromCursor(c);
			list.add(member_info);
		}
		if (c != null) {
			c.close();
		}
		return list;
	}

	/**
	 * 根据会员ID获取会员基本信息
	 */
	public MemberInfo getMember(int memberId) {
		// This empty MemberInfo is returned when nothing matches or when any exception is thrown.
		MemberInfo member = new MemberInfo();
		try {
			SQLiteDatabase db = getReadDatabase();
			Cursor c = null;
			String selection = "member_id=?";
			String[] selectionArgs = { String.valueOf(memberId) };
			c = db.query("member", MemberColumns.columns, selection, selectionArgs, null, null, null);
			if (c.moveToNext()) {
				member = MemberColumns.fromCursor(c);
			}
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return member;
	}

	/**
	 * 导出有经纬度的待通过商铺会员列表
	 */
	public List<Member> getPendingStoreMembers() {
		List<Member> list = new ArrayList<Member>();
		SQLiteDatabase db = getReadDatabase();
		Cursor c = null;
		StringBuilder sb = new StringBuilder();
		// Queries storemember alone, with no join. It keeps pending rows whose longitude and
		// latitude are both strictly positive, so a row at 0,0 or with a negative coordinate is
		// left out.
		sb.append("shield = 0").append(" and ").append("isdelete = 0").append(" and ").append("confirm = 0");
		sb.append(" and ").append("longitude > 0").append(" and ").append("latitude > 0");

		c = db.query("storemember", StoreMemberMapper.columns, sb.toString(), null, null, null, null);

		Member member;
		while (c.moveToNext()) {
			member = StoreMemberMapper.fromCursor(c);
			list.add(member);
		}
		if (c != null) {
			c.close();
		}
		return list;
	}

	/**
	 * 根据会员ID获取会员名
	 */
	public String getMemberName(int memberId) {
		// Stays an empty string when no member row matches memberId.
		String memberName = "";
		SQLiteDatabase db = getReadDatabase();
		Cursor c = null;
		String selection = "member_id=?";
		String[] selectionArgs = { String.valueOf(memberId) };
		c = db.query("member", new String[] { "member_name" }, selection, selectionArgs, null, null, null);
		if (c != null && c.moveToNext()) {
			memberName = c.getString(c.getColumnIndex("member_name"));
		}
		if (c != null) {
			c.close();
		}
		return memberName;
	}

	/**
	 * 导出未屏蔽且未删除的会员列表
	 */
	public List<Member> getActiveStoreMembers() {
		List<Member> list = new ArrayList<Member>();
		SQLiteDatabase db = getReadDatabase();
		Cursor c = null;
		StringBuilder sb = new StringBuilder();
		// The filter also requires confirm = 0, so the result is the same set of rows as
		// getPendingStoreMembers but without the coordinate check.
		sb.append("shield = 0").append(" and ").append("isdelete = 0").append(" and ").append("confirm = 0");

		c = db.query("storemember", StoreMemberMapper.columns, sb.toString(), null, null, null, null);

		Member member;
		while (c.moveToNext()) {
			member = StoreMemberMapper.fromCursor(c);
			list.add(member);
		}
		if (c != null) {
			c.close();
		}
		return list;
	}

	/**
	 * 统计未删除未屏蔽的会员数
	 */
	public int countActiveStoreMembers() {
		int memberCount = 0;
		SQLiteDatabase db = getReadDatabase();
		Cursor c = null;
		StringBuilder sb = new StringBuilder();
		sb.append("shield = 0").append(" and ").append("isdelete = 0").append(" and ").append("confirm = 0 ");

		// Uses the same filter as getActiveStoreMembers, fetches the full column set and takes
		// getCount instead of running count(*).
		c = db.query("storemember", StoreMemberMapper.columns, sb.toString(), null, null, null, null);
		if (c != null) {
			memberCount = c.getCount();
			c.close();
		}
		return memberCount;
	}

	/**
	 * 返回一段时间的会员列表
	 */
	public List<MemberInfo> getRecentMembers(int startTime) {
		List<MemberInfo> list = new ArrayList<MemberInfo>();
		SQLiteDatabase db = getReadDatabase();
		try {
			String query = "select member.member_id,member_name,member_nickname,member_avatar,";
			query += "storemember.confirm,storemember.confirm_info,storemember.register_date";
			query += " from member,storemember ";
			query += "where member.member_id = storemember.member_id and storemember.isdelete = 0 and";
			// A row qualifies when the member is neither deleted nor shielded and is either
			// confirmed or registered after startTime. For example, with startTime 1000 an
			// unconfirmed member registered at 900 is dropped, while a confirmed one registered at
			// 900 is kept. The newest register_date comes first.
			query += " storemember.shield = 0 and (storemember.confirm = 1 or storemember.register_date > ?) ";
			query += "ORDER BY storemember.register_date DESC";
			// The read runs inside a transaction. setTransactionSuccessful is reached only after
			// the cursor has been read and closed, and the finally block always ends the
			// transaction.
			db.beginTransaction();
			Cursor c = db.rawQuery(query, new String[] { String.valueOf(startTime) });
			MemberInfo updateMember;
			while (c.moveToNext()) {
				updateMember = new MemberInfo();
				// Columns are read by position, so this order must match the select list above.
				// storemember.confirm lands in memberLevel and confirm_info in memberRemark.
				int index = 0;
				updateMember.memberId = c.getInt(index++);
				updateMember.memberName = c.getString(index++);
				updateMember.memberNickname = c.getString(index++);
				updateMember.memberAvatar = c.getString(index++);
				updateMember.memberLevel = c.getInt(index++);
				updateMember.memberRemark = c.getString(index++);
				updateMember.registerDate = c.getInt(index++);
				list.add(updateMember);
			}
			if (c != null) {
				c.close();
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return list;
	}

	/**
	 * 获取商铺会员信息
	 */
	public Member getStoreMember(int memberId) {
		SQLiteDatabase db = getReadDatabase();
		// This empty Member is returned when nothing matches or on an exception, and the finally
		// block closes the cursor on both paths.
		Member member = new Member();
		Cursor c = null;
		try {
			String selection = "member_id=?";
			String[] selectionArgs = { String.valueOf(memberId) };
			c = db.query("storemember", StoreMemberMapper.columns, selection, selectionArgs, null, null,
					null);
			if (c.moveToNext()) {
				member = StoreMemberMapper.fromCursor(c);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return member;
	}

	/**
	 * 导出今天刚注册的会员列表
	 */
	public List<MemberInfo> getNewMembers() {
		List<MemberInfo> list = new ArrayList<MemberInfo>();
		SQLiteDatabase db = getReadDatabase();

		String query = "select member.member_id,member_name,member_nickname,member_avatar,";
		query += "storemember.register_date";
		query += " from member,storemember ";
		query += "where member.member_id = storemember.member_id and storemember.isdelete = 0 and";
		query += " storemember.shield = 0 and storemember.register_date > ?";

		// The start of today in seconds is cast to int and compared with a strict >. A member
		// registered exactly at that second is excluded here but counted by countNewMembers, which
		// uses >=.
		int today = (int) DateUtil.getTodayStartSeconds();
		Cursor c = db.rawQuery(query, new String[] { String.valueOf(today) });

		MemberInfo updateMember;
		while (c.moveToNext()) {
			updateMember = new MemberInfo();
			// Reads by position in select-list order: id, name, nickname, avatar, register_date.
			int index = 0;
			updateMember.memberId = c.getInt(index++);
			updateMember.memberName = c.getString(index++);
			updateMember.memberNickname = c.getString(index++);
			updateMember.memberAvatar = c.getString(index++);
			updateMember.registerDate = c.getInt(index++);
			list.add(updateMember);
		}
		if (c != null) {
			c.close();
		}
		return list;
	}

	/**
	 * 统计今天刚注册的会员数
	 */
	public int countNewMembers() {
		int memberCount = 0;
		try {
			SQLiteDatabase db = getReadDatabase();
			Cursor c = null;
			// Queries storemember alone, so it can count rows that have no member row, which the
			// joined getNewMembers leaves out.
			String query = "select member_id from storemember where isdelete = 0 and shield = 0 and register_date >= ?";
			int todayStartSeconds = (int) DateUtil.getTodayStartSeconds();
			c = db.rawQuery(query, new String[] { String.valueOf(todayStartSeconds) });
			if (c != null) {
				memberCount = c.getCount();
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return memberCount;
	}
}
