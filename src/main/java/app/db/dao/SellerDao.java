/*
 * Maintains seller rows in the seller table, split by the mall column into a 0 set and a 1 set
 * that are synchronised separately. replaceSellers and replaceMallSellers each delete only their
 * own set and reinsert the given list in one transaction, stamping mall on every object first.
 * Flag methods toggle is_consult and isserver, and lookups go by seller_id, member_id or
 * member_name. Most methods log and swallow exceptions, returning false, 0, an empty list or an
 * empty Seller instead.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model2.Seller;
import app.store.db.SellerMemberTable;
import app.util.LogUtil;

import com.obnovia.srv.im.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * 经理人
 */
public class SellerDao extends BaseDao {
	/**
	 * Created lazily on the first getInstance call.
	 */
	private static SellerDao instance;

	public SellerDao() {
		super("seller");
	}

	public static SellerDao getInstance() {
		if (instance == null) {
			instance = new SellerDao();
		}
		return instance;
	}

	// 经理人
	public void deleteSeller(int sellerId) {
		SQLiteDatabase db = getWriteDatabase();
		try {
			// Removes the row whatever its mall value.
			db.delete("seller", "seller_id=?", new String[] { String.valueOf(sellerId) });
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "deleteSeller " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Moves the consult flag from oldSellerId to consultId in one transaction, so both updates
	 * apply or neither does. Clearing runs first, so when both ids are equal the seller ends with
	 * is_consult 1.
	 */
	public void updateConsult(int oldSellerId, int consultId) {
		SQLiteDatabase db = getWriteDatabase();
		try {
			db.beginTransaction();
			// 去除咨询
			ContentValues values = new ContentValues();
			values.put("is_consult", 0);
			db.update("seller", values, "seller_id=?", new String[] { String.valueOf(oldSellerId) });
			// 添加咨询
			values = new ContentValues();
			values.put("is_consult", 1);
			db.update("seller", values, "seller_id=?", new String[] { String.valueOf(consultId) });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "updateConsult " + e.getMessage());
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	public void insertSeller(Seller seller) {
		SQLiteDatabase db = getWriteDatabase();
		try {
			ContentValues values = SellerMemberTable.toContentValues(seller);
			// Inserted as mapped, keeping whatever mall value the Seller already holds.
			db.insert("seller", null, values);
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "insertSeller " + e.getMessage());
			e.printStackTrace();
		}
	}

	// 同步商城经理人
	public void replaceMallSellers(List<Seller> mallsellers) {
		SQLiteDatabase db = getWriteDatabase();
		try {
			int mall = 1;
			db.beginTransaction();
			// Only mall = 1 rows are wiped, so the mall = 0 rows from replaceSellers survive. An
			// empty list simply clears the mall set.
			db.execSQL("delete from seller where mall = 1");
			// 保存传入的经理人
			for (Seller seller : mallsellers) {
				// Sets the field on the caller's own objects so that the mapped values carry mall
				// 1.
				seller.mall = mall;
				ContentValues values = SellerMemberTable.toContentValues(seller);
				db.insert("seller", null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "synMallSeller " + e.getMessage());
			e.printStackTrace();
		} finally {
			// On an exception the delete is rolled back too, so the previous mall sellers stay in
			// place.
			db.endTransaction();
		}
	}

	/** 是否是经理人 */
	public boolean isSeller(String name) {
		boolean isSeller = false;
		Cursor c = null;
		try {
			SQLiteDatabase db = getReadDatabase();
			// Matches member_name in either mall set. Only existence matters, so duplicate rows
			// give the same answer.
			c = db.query("seller", SellerMemberTable.columns, "member_name=?", new String[] { name }, null, null, null);
			if (c != null) {
				if (c.moveToNext()) {
					isSeller = true;
				}
			}
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "Seller IsSeller " + e.getMessage());
		} finally {
			// Closing in finally releases the cursor even when the query or the iteration throws.
			if (c != null) {
				c.close();
			}
		}
		return isSeller;
	}

	/** 是否是经理人 */
	public boolean isSellerInMall(String name, int mall) {
		boolean isSeller = false;
		try {
			SQLiteDatabase db = getReadDatabase();
			// Same check as isSeller, limited to one mall value. Example: passing mall 0 ignores
			// mall = 1 rows with the same name.
			Cursor c = db.query("seller", SellerMemberTable.columns, "member_name=? and mall=?", new String[] { name, String.valueOf(mall) },
					null, null, null);
			if (c != null) {
				if (c.moveToNext()) {
					isSeller = true;
				}
				c.close();
			}
		} catch (Exception e) {
			isSeller = false;
			LogUtil.errorAndRecord("SQLBUG--->", "IsSeller " + e.getMessage());
		}
		return isSeller;
	}

	public int getSellerAdmin(String name) {
		int is_admin = 0;
		try {
			SQLiteDatabase db = getReadDatabase();
			Cursor c = db.query("seller", new String[] { "is_admin" }, "member_name=?", new String[] { name }, null, null, null);
			if (c.moveToNext()) {
				// Reads is_admin from the first row matching the name. With no match the result
				// stays 0.
				is_admin = c.getInt(c.getColumnIndex("is_admin"));
			}
			c.close();
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "getSellerAdmin " + e.getMessage());
			is_admin = 0;
			e.printStackTrace();
		}
		return is_admin;
	}

	// 获取商城当前的咨询(如果多个则取最后一个)
	public Seller getConsult(int mall) {
		// Starts as an empty Seller, so callers get a non-null object even when no consult exists.
		Seller consult = new Seller();
		try {
			SQLiteDatabase db = getReadDatabase();
			Cursor c = db.query("seller", SellerMemberTable.columns, "is_consult = 1 and mall = ?", new String[] { String.valueOf(mall) },
					null, null, null);
			if (c != null) {
				// Each row overwrites the one before, and the query requests no order.
				while (c.moveToNext()) {
					consult = SellerMemberTable.fromCursor(c);
				}
				c.close();
			}
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "seller getConsult " + e.getMessage());
			e.printStackTrace();
		}
		return consult;
	}

	public void updateServer(int sellerId, int isServer) {
		SQLiteDatabase db = getWriteDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("isserver", isServer);
			// isserver is what getSellers filters on for the mall = 1 list.
			db.update("seller", values, "seller_id=?", new String[] { String.valueOf(sellerId) });
		} catch (Exception e1) {
			LogUtil.errorAndRecord("SQLBUG--->", "updateServer " + e1.getMessage());
			e1.printStackTrace();
		}
	}

	public void updateSellerMember(Seller seller) {
		SQLiteDatabase db = getWriteDatabase();
		try {
			ContentValues values = SellerMemberTable.toContentValues(seller);
			// Overwrites every mapped column of the row with this seller_id, including mall from
			// the object. If the id is absent, nothing is inserted.
			db.update("seller", values, "seller_id=?", new String[] { String.valueOf(seller.sellerId) });
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "updateSellerMember " + e.getMessage());
			e.printStackTrace();
		}
	}

	// 同步经理人(mall = 0)
	public void replaceSellers(List<Seller> sellers) {
		SQLiteDatabase db = getWriteDatabase();
		try {
			int mall = 0;
			db.beginTransaction();
			// Mirror of replaceMallSellers for the mall = 0 set. A failure rolls back the delete
			// as well.
			db.execSQL("delete from seller where mall = 0 ");
			for (Seller v : sellers) {
				v.mall = mall;
				ContentValues values = SellerMemberTable.toContentValues(v);
				db.insert("seller", null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "synSeller " + e.getMessage());
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/** 按用户名获取经理人 */
	public Seller getSellerByName(String name) {
		// Stays null when no row matches, unlike getSellerById and getSellerByMemberId, which
		// return an empty Seller. When several rows share the name, the last one read is kept.
		Seller seller = null;
		SQLiteDatabase db = getReadDatabase();
		Cursor c = db.query("seller", SellerMemberTable.columns, "member_name=?", new String[] { name }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				seller = SellerMemberTable.fromCursor(c);
			}
			c.close();
		}
		return seller;
	}

	public List<Seller> getSellers(int mall) {
		ArrayList<Seller> sellerList = new ArrayList<Seller>();
		try {
			SQLiteDatabase db = getReadDatabase();
			String selection = "mall=?";
			// mall为1时只取isserver为1的经理人
			if (mall == 1) {
				selection += " and isserver =1";
			}
			// Only one argument is bound because the isserver clause is literal. Example: mall 1
			// gives "mall=? and isserver =1" with the argument "1".
			Cursor c = db.query("seller", SellerMemberTable.columns, selection, new String[] { String.valueOf(mall) }, null, null, null);
			if (c != null) {
				while (c.moveToNext()) {
					sellerList.add(SellerMemberTable.fromCursor(c));
				}
				c.close();
			}
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "getSeller " + e.getMessage());
			e.printStackTrace();
		}
		return sellerList;
	}

	public boolean isAdmin() {
		boolean isAdmin = false;
		try {
			SQLiteDatabase db = getReadDatabase();
			// Checks the logged-in user id from AppSettings against member_id with is_admin 1, in
			// either mall set.
			int currMemberId = AppSettings.getInstance().getUserId();
			Cursor c = db.query("seller", SellerMemberTable.columns, "member_id=? and is_admin = 1",
					new String[] { String.valueOf(currMemberId) }, null, null, null);
			if (c != null) {
				if (c.moveToNext()) {
					isAdmin = true;
				}
				c.close();
			}
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "Seller IsAdmin " + e.getMessage());
			isAdmin = false;
		}
		return isAdmin;
	}

	public int getSellerNum(int mall) {
		int sellerNum = 0;
		try {
			SQLiteDatabase db = getReadDatabase();
			// Counts every row of the mall without the isserver filter that getSellers applies for
			// mall 1, so the two results can differ.
			Cursor c = db.query("seller", SellerMemberTable.columns, "mall=?", new String[] { String.valueOf(mall) }, null, null, null);
			if (c != null) {
				sellerNum = c.getCount();
				c.close();
			}
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "getSellerNum " + e.getMessage());
			sellerNum = 0;
			e.printStackTrace();
		}
		return sellerNum;
	}

	public Seller getSellerByMemberId(int id) {
		Seller seller = new Seller();
		try {
			SQLiteDatabase db = getReadDatabase();
			Cursor c = db.query("seller", SellerMemberTable.columns, "member_id=?", new String[] { String.valueOf(id) },
					null, null, null);
			if (c != null) {
				if (c.moveToNext()) {
					// Keeps the first matching row, whereas getSellerById keeps the last.
					seller = SellerMemberTable.fromCursor(c);
				}
				c.close();
			}
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "Seller getmSeller " + e.getMessage());
			e.printStackTrace();
		}
		return seller;
	}

	// 通过经理人ID获取经理人
	public Seller getSellerById(int sellerId) {
		Seller seller = new Seller();
		try {
			SQLiteDatabase db = getReadDatabase();
			Cursor c = db.query("seller", SellerMemberTable.columns, "seller_id=?", new String[] { String.valueOf(sellerId) }, null,
					null, null);
			if (c != null) {
				while (c.moveToNext()) {
					seller = SellerMemberTable.fromCursor(c);
				}
				c.close();
			}
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "getsSeller1 " + e.getMessage());
			e.printStackTrace();
		}
		return seller;
	}

}
