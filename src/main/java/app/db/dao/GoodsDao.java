/*
 * Keeps the "xxgoods" goods table in SQLite through one shared DAO, with batch writes done in
 * transactions and reads that build Goods2 objects. Writes go through
 * GoodsDetailColumns.toContentValues or toStatusContentValues, and plain reads through
 * GoodsDetailColumns.fromCursor. Most on-sale and lookup queries left-join the sales table on
 * gid=goods_id and order rows by goods_id, then sales_id descending. Each row is then turned into
 * a goods with a derived state: a promotion state from the sales columns, then an override from
 * the goods' own spec and flash-sale fields. The list readers keep only the first row of each
 * goods_id run, so a goods with several sales rows shows up once, carrying its highest sales_id.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.store.db.GoodsDetailColumns;
import app.model2.Goods2;
import app.util.LogUtil;

import com.obnovia.srv.im.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品详情数据库操作类
 *
 */
public class GoodsDao extends BaseDao {
	/**
	 * Shared instance, created lazily by getInstance and reused after that.
	 */
	private static GoodsDao instance;
	
	/**
	 * The first call creates the instance and later calls return that same object; the constructor
	 * is public, so code that calls new gets a separate instance.
	 */
	public static GoodsDao getInstance() {
		if(instance == null) {
			instance = new GoodsDao();
		}
		return instance;
	}
	
	public GoodsDao() {
		// Hands the table name to the base class, which also supplies the read and write database
		// handles used below.
		super("xxgoods");
	}
	
	/**
	 * Inserts every bean in one transaction, so either the whole batch is stored or none of it is.
	 */
	public void insertGoods(List<Goods2> beans) {
		SQLiteDatabase db = getWriteDatabase();
		try {
			
			db.beginTransaction();

			for (int i = 0; i < beans.size(); i++) {
				// insert returns -1 on failure, and returning at that point skips
				// setTransactionSuccessful, so the finally block rolls back every row of this
				// batch that was already inserted.
				long ret = db.insert("xxgoods", null, GoodsDetailColumns.toContentValues(beans.get(i)));
				if (ret < 0) {
					LogUtil.errorPair("GoodsDao", "updateGoodsBeans return " + ret);
					return;
				}
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Commits only if the transaction was marked successful, and rolls back otherwise; it
			// runs on every path, including the early return.
			db.endTransaction();
		}

	}

	/**
	 * Upsert by goods_id: it updates the existing row if there is one and inserts the same values
	 * otherwise, inside one transaction.
	 */
	public void saveGoods(Goods2 bean) {
		SQLiteDatabase db = getWriteDatabase();
		try {
			db.beginTransaction();
			ContentValues v = GoodsDetailColumns.toContentValues(bean);
			int ret = db.update("xxgoods", v, "goods_id=?", new String[]{String.valueOf(bean.goodsId)});
			// update returns the number of affected rows, so 0 means no row has this goods_id yet
			// and the values are inserted as a new row.
			if ( ret < 1 ) {
				long r = db.insert("xxgoods", null, v);
				if( r < 0 )
				{
					LogUtil.errorPair("GoodsDao", "updateGoodsBean return " + r);
					// Leaving here without marking success makes the finally block roll the
					// transaction back.
					return;
				}
			}
			db.setTransactionSuccessful();
		} catch ( Exception e ) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * 根据id删除商品
	 * @param ids 需要删除的商品id
	 */
	public boolean deleteGoods(ArrayList<String> ids) {
		// Deletes each id in a single transaction and returns true on commit, or false after
		// rolling back on any exception.
		SQLiteDatabase db = getWriteDatabase();
		try {
			db.beginTransaction();
			for(String id : ids) {
				// An id with no matching row deletes nothing and does not change the true result.
				db.delete("xxgoods", "goods_id=?", new String[]{id});
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			return true;
		} catch (Exception e) {
			// Ending the transaction without marking success rolls back the deletes already done
			// in this call.
			db.endTransaction();
			e.printStackTrace();
			return false;
		}
	}

	/**
	 *  替换商品
	 */
	public boolean replaceGoods(List<Goods2> goodsBeans) {
		// Writes each bean with SQLite REPLACE in one transaction, so a row that collides on a
		// unique key is replaced rather than rejected.
		SQLiteDatabase db = getWriteDatabase();
		try {
			db.beginTransaction();
			for(Goods2 bean : goodsBeans) {
				ContentValues v = GoodsDetailColumns.toContentValues(bean);
				// replaceOrThrow throws instead of returning -1, so one failing bean sends control
				// to the catch, and the whole batch is rolled back with false returned.
				db.replaceOrThrow("xxgoods", null, v);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			return true;
		} catch (Exception e) {
			db.endTransaction();
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Deletes a single row outside any transaction; a failure is printed and not reported to the
	 * caller.
	 */
	public void deleteGoodsById(String goodsId) {
		SQLiteDatabase db = getWriteDatabase();
		try {
			db.delete("xxgoods", "goods_id=?", new String[]{goodsId});
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
	/**
	 * 批量修改商品的状态
	 */
	public boolean updateGoods(List<Goods2> goodsBeans) {
		// Writes only the values from toStatusContentValues to each bean's row, in one
		// transaction; it returns true on commit and false after a rollback.
		SQLiteDatabase db = getWriteDatabase();
		try {
			db.beginTransaction();
			for(Goods2 bean : goodsBeans) {
				ContentValues values = GoodsDetailColumns.toStatusContentValues(bean);
				// A goodsId with no row updates 0 rows without any error, so the method can still
				// return true.
				db.update("xxgoods", values, "goods_id=?", new String[]{String.valueOf(bean.goodsId)});
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			return true;
		} catch (Exception e) {
			db.endTransaction();
			e.printStackTrace();
			return false;
		}
	};

	/**
	 * 查询已经下架的
	 */
	public List<Goods2> getInactiveGoods() {
        // Reads goods whose goods_state is "0", newest goods_id first, without joining sales, so
        // promotion fields stay as fromCursor leaves them.
        ArrayList<Goods2> list = new ArrayList<Goods2>();
        SQLiteDatabase db = getReadDatabase();
        Cursor cursor = db.query("xxgoods", GoodsDetailColumns.columns,
                "goods_state=?", new String[]{"0"},
                null, null, "goods_id DESC");

        if(cursor != null)
        {
            // moveToFirst is false for an empty result, which leaves the list empty; the do-while
            // then visits each row exactly once.
            if( cursor.moveToFirst() )
            {
                do {
                    Goods2 c = GoodsDetailColumns.fromCursor(cursor);
                    list.add(c);
                }while( cursor.moveToNext() );
            }
            cursor.close();
        }
        return list;
    }

	/**
	 * Same filter and order as getInactiveGoods, narrowed to rows whose description, goods number
	 * or barcode contains s.
	 */
	public List<Goods2> searchInactiveGoods(String s) {
		ArrayList<Goods2> list = new ArrayList<Goods2>();
		SQLiteDatabase db = getReadDatabase();
		Cursor cursor = db.query("xxgoods", GoodsDetailColumns.columns,
				" goods_state = ? and (goods_desc like ? or goods_number like ? or goods_barcode like ?)",
				new String[]{"0", "%" + s + "%", "%" + s + "%", "%" + s + "%"},
				null, null, "goods_id DESC");

		if(cursor != null)
		{
			if( cursor.moveToFirst() )
			{
				do {
					Goods2 c = GoodsDetailColumns.fromCursor(cursor);
					list.add(c);
				}while( cursor.moveToNext() );
			}
			cursor.close();
		}
		return list;
	};

	/**
	 * 搜索商品信息
	 * @param key 关键字：描述|货号|条码中包含key
	 */
	public List<Goods2> searchGoods(String key) {
		// Keyword search over on-sale goods of the current store, with the promotion fields and
		// state filled in from the joined sales row.
		ArrayList<Goods2> result = new ArrayList<Goods2>();
		// Epoch seconds, the unit the code compares against the promotion and flash-sale times;
		// for example 123456789 ms becomes 123456 s.
		long currentTimestamp = System.currentTimeMillis() / 1000;
		SQLiteDatabase db = getReadDatabase();
		// The left join keeps goods without a sales row, and their sales columns come back NULL;
		// the store id from AppSettings is put into the SQL text, while the keyword is bound.
		Cursor cursor = db.rawQuery("select * from xxgoods left join sales on gid=goods_id "
				+ " where goods_state =1 and (goods_desc like ? or goods_barcode like ? or goods_number like ? ) and " +
				"store_id = " + AppSettings.getInstance().getStoreId() + " ORDER BY goods_id,sales_id DESC",
				new String[]{"%" + key + "%", "%" + key + "%", "%" + key + "%"});
		if(cursor != null) {
			// No goods_id dedupe here, so a goods joined to several sales rows is added once for
			// each row.
			while(cursor.moveToNext()) {
				Goods2 c = GoodsDetailColumns.fromCursor(cursor);

				// A NULL column from the left join reads as 0 through getInt and getDouble; if a
				// column is missing, getColumnIndex gives -1 and the getter throws, which leaves
				// that field and every later field unset.
				try {
					c.promotion.salesId = cursor.getInt(cursor.getColumnIndex("sales_id"));
					c.promotion.newPrice = cursor.getDouble(cursor.getColumnIndex("newprice"));
					c.promotion.num = cursor.getInt(cursor.getColumnIndex("num"));
					c.promotion.salesNum = cursor.getInt(cursor.getColumnIndex("sales_num"));
					c.promotion.isLongTime = cursor.getInt(cursor.getColumnIndex("islongtime"));
					c.promotion.startTime = cursor.getInt(cursor.getColumnIndex("start_time"));
					c.promotion.endTime = cursor.getInt(cursor.getColumnIndex("end_time"));
					c.promotion.createTime = cursor.getInt(cursor.getColumnIndex("create_time"));
				} catch (Exception e) {
				}

				// Promotion state: any sales row gives 1; a nonzero num limit gives 2 while stock
				// remains, and 1 once sold out; e.g. num 10 with salesNum 4 gives 2, and with
				// salesNum 10 gives 1.
				if (c.promotion.salesId != 0) {
					c.state = 1;
				}
				if (c.promotion.num != 0) {
					c.state = 2;
					if (c.promotion.num <= c.promotion.salesNum) {
						c.state = 1;
					}
				}

				// A non-permanent promotion past its end becomes -1; a goods with no sales row has
				// endTime 0 and isLongTime 0, so it also ends up -1 unless the spec branch below
				// changes it.
				if (c.promotion.endTime <= currentTimestamp && c.promotion.isLongTime != 1) {
					c.state = -1;
				}

				// The first price spec's marketPrice is overwritten with the promotion price,
				// which is 0 when there is no sales row.
				if (c.getPriceSpecs().size() > 0) {
					c.getPriceSpecs().get(0).marketPrice = c.promotion.newPrice;
				}

				// The spec flags override the promotion state: a spec-open goods on promotion or
				// flash sale starts at 1, a flash sale takes its own time window, and a plain
				// promotion is marked permanent.
				if (c.specOpen == 1 && (c.isPromote == 1 || c.isQianggou == 1)) {
					c.state = 1;
					if (c.isQianggou == 1) {
						c.promotion.isLongTime = 0;
						c.promotion.startTime = c.qianggouStartTime;
						c.promotion.endTime = c.qianggouEndTime;

						// The flash sale is -1 outside its window [start, end), e.g. start 100 and
						// end 200 give 1 at now 150, and -1 at now 200 or at now 99.
						if (c.promotion.endTime <= currentTimestamp || c.promotion.startTime > currentTimestamp) {
							c.state = -1;
						}
					} else {
						c.promotion.isLongTime = 1;
					}
				}
				result.add(c);
			}
			cursor.close();
		}
		return result;
	}


	/**
	 * 获取相关商品信息
	 * @param id 商品gc_id
	 * @param goodsId 需要排除的当前商品id
	 * @return 同类型相关商品，已排除当前商品
	 */
	public List<Goods2> getRelatedGoods(String id, String goodsId) {
		// Collects on-sale goods that share the gc_id class, excluding goodsId, and tops the list
		// up from other classes when the first query returns fewer than 3 rows.
		ArrayList<Goods2> result = new ArrayList<Goods2>();
		// Placeholder for the previous row; it is never compared on the first row, because
		// firstGoods handles that row.
		Goods2 lastGoods = new Goods2();
		long currentTimestamp = System.currentTimeMillis() / 1000;
		SQLiteDatabase db = getReadDatabase();
		String sql = "select * from xxgoods left join sales on gid=goods_id "
				+ " where goods_state=1 and goods_id != ?"
				+ " and (gc_id like ? or gc_id like ? or gc_id like ? or gc_id = ?) " +
				"ORDER BY goods_id,sales_id DESC";
		// gc_id holds |-separated class ids; for id 5 the patterns match "3|5", "5|8", "3|5|8" and
		// exactly "5", but not "15".
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(goodsId), "%|" + id, id + "|%", "%|" + id + "|%", id});
		if(cursor != null) {
			// This flag stays false once any row is seen, and the supplementary loop below keeps
			// using it.
			boolean firstGoods = true;


			while(cursor.moveToNext()) {
				Goods2 c = GoodsDetailColumns.fromCursor(cursor);

				try {
					c.promotion.salesId = cursor.getInt(cursor.getColumnIndex("sales_id"));
					c.promotion.newPrice = cursor.getDouble(cursor.getColumnIndex("newprice"));
					c.promotion.num = cursor.getInt(cursor.getColumnIndex("num"));
					c.promotion.salesNum = cursor.getInt(cursor.getColumnIndex("sales_num"));
					c.promotion.isLongTime = cursor.getInt(cursor.getColumnIndex("islongtime"));
					c.promotion.startTime = cursor.getInt(cursor.getColumnIndex("start_time"));
					c.promotion.endTime = cursor.getInt(cursor.getColumnIndex("end_time"));
					c.promotion.createTime = cursor.getInt(cursor.getColumnIndex("create_time"));
				} catch (Exception e) {
				}

				if (c.promotion.salesId != 0) {
					c.state = 1;
				}
				if (c.promotion.num != 0) {
					c.state = 2;
					if (c.promotion.num <= c.promotion.salesNum) {
						c.state = 1;
					}
				}

				if (c.promotion.endTime <= currentTimestamp && c.promotion.isLongTime != 1) {
					c.state = -1;
				}

				if (c.specOpen == 1 && (c.isPromote == 1 || c.isQianggou == 1)) {
					c.state = 1;
					if (c.isQianggou == 1) {
						c.promotion.isLongTime = 0;
						c.promotion.startTime = c.qianggouStartTime;
						c.promotion.endTime = c.qianggouEndTime;

						if (c.promotion.endTime <= currentTimestamp || c.promotion.startTime > currentTimestamp) {
							c.state = -1;
						}
					} else {
						c.promotion.isLongTime = 1;
					}
				}

				if (firstGoods) {
					if (c.getPriceSpecs().size() > 0) {
						c.getPriceSpecs().get(0).marketPrice = c.promotion.newPrice;
					}
					result.add(c);
					firstGoods = false;
				} else {
					// Rows come grouped by goods_id, so comparing with the previous row is enough
					// to keep only the first row of each goods, which carries the highest
					// sales_id.
					if (c.goodsId != lastGoods.goodsId) {
						if (c.getPriceSpecs().size() > 0) {
							c.getPriceSpecs().get(0).marketPrice = c.promotion.newPrice;
						}
						result.add(c);
					}
				}

				// lastGoods is updated for every row, so every later row of the same goods is
				// skipped.
				lastGoods = c;
			}

			// getCount counts joined rows and not distinct goods, so one goods with three sales
			// rows already reaches 3 and skips the top-up.
			if (cursor.getCount() < 3) {
				cursor.close();
				// 如果商品数小于3，补充其他分类的商品
				String tmpSql = "select * from xxgoods left join sales on gid=goods_id "
						+ " where goods_state=1 and goods_id !=?"
						+ " and gc_id not like ? ORDER BY goods_id,sales_id DESC";

				// This query has no store filter, and the not-like test matches id as a plain
				// substring, so for id 5 a class list such as "15|20" is excluded as well.
				cursor = db.rawQuery(tmpSql, new String[]{String.valueOf(goodsId), "%" + id + "%"});
				if(cursor != null) {
					while(cursor.moveToNext()) {
						Goods2 c = GoodsDetailColumns.fromCursor(cursor);
						try {
							c.promotion.salesId = cursor.getInt(cursor.getColumnIndex("sales_id"));
							c.promotion.newPrice = cursor.getDouble(cursor.getColumnIndex("newprice"));
							c.promotion.num = cursor.getInt(cursor.getColumnIndex("num"));
							c.promotion.salesNum = cursor.getInt(cursor.getColumnIndex("sales_num"));
							c.promotion.isLongTime = cursor.getInt(cursor.getColumnIndex("islongtime"));
							c.promotion.startTime = cursor.getInt(cursor.getColumnIndex("start_time"));
							c.promotion.endTime = cursor.getInt(cursor.getColumnIndex("end_time"));
							c.promotion.createTime = cursor.getInt(cursor.getColumnIndex("create_time"));
						} catch (Exception e) {
						}

						if (c.promotion.salesId != 0) {
							c.state = 1;
						}
						if (c.promotion.num != 0) {
							c.state = 2;
							if (c.promotion.num <= c.promotion.salesNum) {
								c.state = 1;
							}
						}

						if (c.promotion.endTime <= currentTimestamp && c.promotion.isLongTime != 1) {
							c.state = -1;
						}

						if (c.specOpen == 1 && (c.isPromote == 1 || c.isQianggou == 1)) {
							c.state = 1;
							if (c.isQianggou == 1) {
								c.promotion.isLongTime = 0;
								c.promotion.startTime = c.qianggouStartTime;
								c.promotion.endTime = c.qianggouEndTime;

								if (c.promotion.endTime <= currentTimestamp || c.promotion.startTime > currentTimestamp) {
									c.state = -1;
								}
							} else {
								c.promotion.isLongTime = 1;
							}
						}

						if (firstGoods) {
							if (c.getPriceSpecs().size() > 0) {
								c.getPriceSpecs().get(0).marketPrice = c.promotion.newPrice;
							}
							result.add(c);
							firstGoods = false;
						} else {
							// lastGoods carries over from the first loop; contains relies on
							// Goods2 equality to skip goods already taken from the class query.
							if (c.goodsId != lastGoods.goodsId && !result.contains(c)) {
								if (c.getPriceSpecs().size() > 0) {
									c.getPriceSpecs().get(0).marketPrice = c.promotion.newPrice;
								}
								result.add(c);
							}
						}

						lastGoods = c;
					}
				}
			}
			// Closes the current cursor: the first-query cursor when no top-up ran, or the
			// supplementary one, which can mean calling close on an already closed cursor.
			cursor.close();
		}
		return result;
	}
	
	/**
	 * 查询上架的商品
	 */
	public List<Goods2> getOnSaleGoods() {
		// Lists every on-sale goods of the current store once, with the state derivation used in
		// searchGoods.
		ArrayList<Goods2> result = new ArrayList<Goods2>();
		Goods2 lastGoods = new Goods2();
		long currentTimestamp = System.currentTimeMillis() / 1000;
		SQLiteDatabase db = getReadDatabase();
		String sql = "select * from xxgoods left join sales on gid=goods_id "
				+ " where goods_state=1 and " + "store_id = " + AppSettings.getInstance().getStoreId()
				+ " ORDER BY goods_id,sales_id DESC";

		Cursor cursor = db.rawQuery(sql, null);
		if(cursor != null) {
			boolean firstGoods = true;
			while(cursor.moveToNext()) {
				Goods2 c = GoodsDetailColumns.fromCursor(cursor);


				try {
					c.promotion.salesId = cursor.getInt(cursor.getColumnIndex("sales_id"));
					c.promotion.newPrice = cursor.getDouble(cursor.getColumnIndex("newprice"));
					c.promotion.num = cursor.getInt(cursor.getColumnIndex("num"));
					c.promotion.salesNum = cursor.getInt(cursor.getColumnIndex("sales_num"));
					c.promotion.isLongTime = cursor.getInt(cursor.getColumnIndex("islongtime"));
					c.promotion.startTime = cursor.getInt(cursor.getColumnIndex("start_time"));
					c.promotion.endTime = cursor.getInt(cursor.getColumnIndex("end_time"));
					c.promotion.createTime = cursor.getInt(cursor.getColumnIndex("create_time"));
				} catch (Exception e) {
				}

				if (c.promotion.salesId != 0) {
					c.state = 1;
				}
				if (c.promotion.num != 0) {
					c.state = 2;
					if (c.promotion.num <= c.promotion.salesNum) {
						c.state = 1;
					}
				}

				if (c.promotion.endTime <= currentTimestamp && c.promotion.isLongTime != 1) {
					c.state = -1;
				}

				if (c.specOpen == 1 && (c.isPromote == 1 || c.isQianggou == 1)) {
					c.state = 1;
					if (c.isQianggou == 1) {
						c.promotion.isLongTime = 0;
						c.promotion.startTime = c.qianggouStartTime;
						c.promotion.endTime = c.qianggouEndTime;

						if (c.promotion.endTime <= currentTimestamp || c.promotion.startTime > currentTimestamp) {
							c.state = -1;
						}
					} else {
						c.promotion.isLongTime = 1;
					}
				}

				// The first row of each goods_id run has the highest sales_id because of the ORDER
				// BY, so that sales row is the one whose promotion is kept.
				if (firstGoods) {
					if (c.getPriceSpecs().size() > 0) {
						c.getPriceSpecs().get(0).marketPrice = c.promotion.newPrice;
					}
					result.add(c);
					firstGoods = false;
				} else {
					if (c.goodsId != lastGoods.goodsId) {
						if (c.getPriceSpecs().size() > 0) {
							c.getPriceSpecs().get(0).marketPrice = c.promotion.newPrice;
						}
						result.add(c);
					}
				}
				lastGoods = c;
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * 指定分类的商品
	 * @param gc_id
	 */
	public List<Goods2> getGoodsByClass(String gc_id) {
		// Lists goods in class gc_id using the same pipe-list patterns as getRelatedGoods, with no
		// goods_state or store filter, so inactive goods are included too.
		ArrayList<Goods2> result = new ArrayList<Goods2>();
		Goods2 lastGoods = new Goods2();
		long currentTimestamp = System.currentTimeMillis() / 1000;
		SQLiteDatabase db = getReadDatabase();
		String sql = "select * from xxgoods left join sales on gid=goods_id "
				+ " where gc_id like ? or gc_id like ? or gc_id like ? or gc_id = ? " +
				"ORDER BY goods_id,sales_id DESC";

		Cursor cursor = db.rawQuery(sql, new String[]{"%|" + gc_id, gc_id + "|%", "%|" + gc_id + "|%", gc_id});
		if(cursor != null) {
			boolean firstGoods = true;
			while(cursor.moveToNext()) {
				Goods2 c = GoodsDetailColumns.fromCursor(cursor);

				try {
					c.promotion.salesId = cursor.getInt(cursor.getColumnIndex("sales_id"));
					c.promotion.newPrice = cursor.getDouble(cursor.getColumnIndex("newprice"));
					c.promotion.num = cursor.getInt(cursor.getColumnIndex("num"));
					c.promotion.salesNum = cursor.getInt(cursor.getColumnIndex("sales_num"));
					c.promotion.isLongTime = cursor.getInt(cursor.getColumnIndex("islongtime"));
					c.promotion.startTime = cursor.getInt(cursor.getColumnIndex("start_time"));
					c.promotion.endTime = cursor.getInt(cursor.getColumnIndex("end_time"));
					c.promotion.createTime = cursor.getInt(cursor.getColumnIndex("create_time"));
				} catch (Exception e) {
				}

				if (c.promotion.salesId != 0) {
					c.state = 1;
				}
				if (c.promotion.num != 0) {
					c.state = 2;
					if (c.promotion.num <= c.promotion.salesNum) {
						c.state = 1;
					}
				}

				if (c.promotion.endTime <= currentTimestamp && c.promotion.isLongTime != 1) {
					c.state = -1;
				}

				if (c.specOpen == 1 && (c.isPromote == 1 || c.isQianggou == 1)) {
					c.state = 1;
					if (c.isQianggou == 1) {
						c.promotion.isLongTime = 0;
						c.promotion.startTime = c.qianggouStartTime;
						c.promotion.endTime = c.qianggouEndTime;

						if (c.promotion.endTime <= currentTimestamp || c.promotion.startTime > currentTimestamp) {
							c.state = -1;
						}
					} else {
						c.promotion.isLongTime = 1;
					}
				}

				// Running the spec override a second time gives the same state and times as the
				// first run, since it reads only fields that the first run does not change.
				if (c.specOpen == 1 && (c.isPromote == 1 || c.isQianggou == 1)) {
					c.state = 1;
					if (c.isQianggou == 1) {
						c.promotion.isLongTime = 0;
						c.promotion.startTime = c.qianggouStartTime;
						c.promotion.endTime = c.qianggouEndTime;

						if (c.promotion.endTime <= currentTimestamp || c.promotion.startTime > currentTimestamp) {
							c.state = -1;
						}
					} else {
						c.promotion.isLongTime = 1;
					}
				}

				if (firstGoods) {
					if (c.getPriceSpecs().size() > 0) {
						c.getPriceSpecs().get(0).marketPrice = c.promotion.newPrice;
					}
					result.add(c);
					firstGoods = false;
				} else {
					if (c.goodsId != lastGoods.goodsId) {
						if (c.getPriceSpecs().size() > 0) {
							c.getPriceSpecs().get(0).marketPrice = c.promotion.newPrice;
						}
						result.add(c);
					}
				}
				lastGoods = c;
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * 根据商品id查询商品
	 * @param goodsId 商品id
	 * @return 商品信息，未找到时goodsFlag为1
	 */
	public Goods2 getGoodsById(long goodsId) {
		// Looks up one goods with its promotion, and marks goodsFlag 1 instead of returning null
		// when nothing matches.
		long currentTimestamp = System.currentTimeMillis() / 1000;
		Goods2 goods = new Goods2();
		SQLiteDatabase db = getReadDatabase();
		String sql = "select * from xxgoods left join sales on gid=goods_id "
				+ " where  goods_id = ? " +
				"ORDER BY goods_id,sales_id DESC";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(goodsId)});
		if(cursor != null) {
			// Only the first joined row is read, which holds the highest sales_id for this goods.
			if(cursor.moveToNext()) {
				goods = GoodsDetailColumns.fromCursor(cursor);

				try {
					goods.promotion.salesId = cursor.getInt(cursor.getColumnIndex("sales_id"));
					goods.promotion.newPrice = cursor.getDouble(cursor.getColumnIndex("newprice"));
					goods.promotion.num = cursor.getInt(cursor.getColumnIndex("num"));
					goods.promotion.salesNum = cursor.getInt(cursor.getColumnIndex("sales_num"));
					goods.promotion.isLongTime = cursor.getInt(cursor.getColumnIndex("islongtime"));
					goods.promotion.startTime = cursor.getInt(cursor.getColumnIndex("start_time"));
					goods.promotion.endTime = cursor.getInt(cursor.getColumnIndex("end_time"));
					goods.promotion.createTime = cursor.getInt(cursor.getColumnIndex("create_time"));
				} catch (Exception e) {
				}

				if (goods.promotion.salesId != 0) {
					goods.state = 1;
				}
				if (goods.promotion.num != 0) {
					goods.state = 2;
					if (goods.promotion.num <= goods.promotion.salesNum) {
						goods.state = 1;
					}
				}

				if (goods.promotion.endTime <= currentTimestamp && goods.promotion.isLongTime != 1) {
					goods.state = -1;
				}

				if (goods.getPriceSpecs().size() > 0) {
					goods.getPriceSpecs().get(0).marketPrice = goods.promotion.newPrice;
				}

				if (goods.specOpen == 1 && (goods.isPromote == 1 || goods.isQianggou == 1)) {
					goods.state = 1;
					if (goods.isQianggou == 1) {
						goods.promotion.isLongTime = 0;
						goods.promotion.startTime = goods.qianggouStartTime;
						goods.promotion.endTime = goods.qianggouEndTime;

						if (goods.promotion.endTime <= currentTimestamp || goods.promotion.startTime > currentTimestamp) {
							goods.state = -1;
						}
					} else {
						goods.promotion.isLongTime = 1;
					}
				}

			} else {
				// No row matched, so the caller gets an otherwise blank Goods2 with goodsFlag 1.
				goods.goodsFlag = 1;
			}
			cursor.close();
		} else {
			// A null cursor is treated the same as no match.
			goods.goodsFlag = 1;
		}
		return goods;
	}

	/**
	 * 二维码或条码扫描查询商品
	 * @param goodsCode 二维码或条码
	 * @return 商品信息
	 */
	public Goods2 getGoodsByCode(String goodsCode) {
		// Finds the goods whose QR code or barcode equals goodsCode, and derives its state the
		// same way as getGoodsById.
		long currentTimestamp = System.currentTimeMillis() / 1000;
		Goods2 goods = new Goods2();
		// A null or empty code returns the not-found marker without querying.
		if (TextUtils.isEmpty(goodsCode)) {
			goods.goodsFlag = 1;
			return goods;
		}
		SQLiteDatabase db = getReadDatabase();
		String sql = "select * from xxgoods left join sales on gid=goods_id "
				+ " where  goods_qrcode = ? or goods_barcode = ? " +
				" ORDER BY goods_id,sales_id DESC";
		// If several goods match, the lowest goods_id comes first and is the one returned.
		Cursor cursor = db.rawQuery(sql, new String[]{goodsCode, goodsCode});
		if(cursor != null) {
			if(cursor.moveToNext()) {
				goods = GoodsDetailColumns.fromCursor(cursor);

				try {
					goods.promotion.salesId = cursor.getInt(cursor.getColumnIndex("sales_id"));
					goods.promotion.newPrice = cursor.getDouble(cursor.getColumnIndex("newprice"));
					goods.promotion.num = cursor.getInt(cursor.getColumnIndex("num"));
					goods.promotion.salesNum = cursor.getInt(cursor.getColumnIndex("sales_num"));
					goods.promotion.isLongTime = cursor.getInt(cursor.getColumnIndex("islongtime"));
					goods.promotion.startTime = cursor.getInt(cursor.getColumnIndex("start_time"));
					goods.promotion.endTime = cursor.getInt(cursor.getColumnIndex("end_time"));
					goods.promotion.createTime = cursor.getInt(cursor.getColumnIndex("create_time"));
				} catch (Exception e) {
				}

				if (goods.promotion.salesId != 0) {
					goods.state = 1;
				}
				if (goods.promotion.num != 0) {
					goods.state = 2;
					if (goods.promotion.num <= goods.promotion.salesNum) {
						goods.state = 1;
					}
				}

				if (goods.promotion.endTime <= currentTimestamp && goods.promotion.isLongTime != 1) {
					goods.state = -1;
				}

				if (goods.getPriceSpecs().size() > 0) {
					goods.getPriceSpecs().get(0).marketPrice = goods.promotion.newPrice;
				}

				if (goods.specOpen == 1 && (goods.isPromote == 1 || goods.isQianggou == 1)) {
					goods.state = 1;
					if (goods.isQianggou == 1) {
						goods.promotion.isLongTime = 0;
						goods.promotion.startTime = goods.qianggouStartTime;
						goods.promotion.endTime = goods.qianggouEndTime;

						if (goods.promotion.endTime <= currentTimestamp || goods.promotion.startTime > currentTimestamp) {
							goods.state = -1;
						}
					} else {
						goods.promotion.isLongTime = 1;
					}
				}

			} else {
				goods.goodsFlag = 1;
			}
			cursor.close();
		} else {
			goods.goodsFlag = 1;
		}
		return goods;
	}

	/**
	 * 读取有促销的上架商品
	 */
	public List<Goods2> getOnSaleGoodsSafely() {
		// Like getOnSaleGoods, but it keeps only goods that have a sales row or a positive state,
		// and any exception leaves the list as read so far.
		ArrayList<Goods2> list = new ArrayList<Goods2>();
		try {
			Goods2 lastGoods = new Goods2();
			long currentTimestamp = System.currentTimeMillis() / 1000;
			SQLiteDatabase db = getReadDatabase();
			String sql = "select * from xxgoods left join sales on gid=goods_id "
					+ " where goods_state=1 and " + "store_id = " + AppSettings.getInstance().getStoreId()
					+ " ORDER BY goods_id,sales_id DESC";
			Cursor cursor = db.rawQuery(sql, null);
			if(cursor != null) {
				boolean firstGoods = true;

				while(cursor.moveToNext()) {
					Goods2 c = GoodsDetailColumns.fromCursor(cursor);
					try {
						c.promotion.salesId = cursor.getInt(cursor.getColumnIndex("sales_id"));
						c.promotion.newPrice = cursor.getDouble(cursor.getColumnIndex("newprice"));
						c.promotion.num = cursor.getInt(cursor.getColumnIndex("num"));
						c.promotion.salesNum = cursor.getInt(cursor.getColumnIndex("sales_num"));
						c.promotion.isLongTime = cursor.getInt(cursor.getColumnIndex("islongtime"));
						c.promotion.startTime = cursor.getInt(cursor.getColumnIndex("start_time"));
						c.promotion.endTime = cursor.getInt(cursor.getColumnIndex("end_time"));
						c.promotion.createTime = cursor.getInt(cursor.getColumnIndex("create_time"));
					} catch (Exception e) {
					}

					if (c.promotion.salesId != 0) {
						c.state = 1;
					}
					if (c.promotion.num != 0) {
						c.state = 2;
						if (c.promotion.num <= c.promotion.salesNum) {
							c.state = 1;
						}
					}

					if (c.promotion.endTime <= currentTimestamp && c.promotion.isLongTime != 1) {
						c.state = -1;
					}

					// Adds a condition the other readers lack: the spec override needs a non-empty
					// qianggouType other than "-1".
					if (c.specOpen == 1 && !TextUtils.isEmpty(c.qianggouType) && !c.qianggouType.equals("-1") && (c.isPromote == 1 || c.isQianggou == 1)) {
						c.state = 1;
						if (c.isQianggou == 1) {
							c.promotion.isLongTime = 0;
							c.promotion.startTime = c.qianggouStartTime;
							c.promotion.endTime = c.qianggouEndTime;

							if (c.promotion.endTime <= currentTimestamp || c.promotion.startTime > currentTimestamp) {
								c.state = -1;
							}
						} else {
							c.promotion.isLongTime = 1;
						}
					}

					if (firstGoods) {
						if (c.getPriceSpecs().size() > 0) {
							c.getPriceSpecs().get(0).marketPrice = c.promotion.newPrice;
						}
						// Goods with state -1 or 2 still qualify here if they have a sales row;
						// goods with neither a sales row nor a positive state are left out.
						if (c.promotion.salesId > 0 || c.state > 0) {
							list.add(c);
						}
						firstGoods = false;
					} else {
						if (c.goodsId != lastGoods.goodsId) {
							if (c.getPriceSpecs().size() > 0) {
								c.getPriceSpecs().get(0).marketPrice = c.promotion.newPrice;
							}
							if (c.promotion.salesId > 0 || c.state > 0) {
								list.add(c);
							}
						}
					}
					// Updated even for goods that were filtered out, so later rows of that goods
					// are still skipped as duplicates.
					lastGoods = c;
				}
				cursor.close();
			}
		} catch (Exception e) { // 忽略查询异常，返回已读取的结果
		}
		return list;
	}


	/**
	 * 查询未分类上架的商品
	 */
	public List<Goods2> getUnclassifiedOnSaleGoods() {
		// On-sale goods of the current store whose gc_id compares at or below the bound "0",
		// deduplicated per goods_id like getOnSaleGoods.
		ArrayList<Goods2> result = new ArrayList<Goods2>();
		Goods2 lastGoods = new Goods2();
		long currentTimestamp = System.currentTimeMillis() / 1000;
		SQLiteDatabase db = getReadDatabase();
		String sql = "select * from xxgoods left join sales on gid=goods_id "
				+ " where goods_state=1 and gc_id <= ? and " + "store_id = "
				+ AppSettings.getInstance().getStoreId() + " ORDER BY goods_id,sales_id DESC";

		// "0" is bound as text, so how gc_id compares with it follows the column's SQLite type
		// affinity.
		Cursor cursor = db.rawQuery(sql, new String[]{"0"});
		if(cursor != null) {
			boolean firstGoods = true;
			while(cursor.moveToNext()) {
				Goods2 c = GoodsDetailColumns.fromCursor(cursor);

				try {
					c.promotion.salesId = cursor.getInt(cursor.getColumnIndex("sales_id"));
					c.promotion.newPrice = cursor.getDouble(cursor.getColumnIndex("newprice"));
					c.promotion.num = cursor.getInt(cursor.getColumnIndex("num"));
					c.promotion.salesNum = cursor.getInt(cursor.getColumnIndex("sales_num"));
					c.promotion.isLongTime = cursor.getInt(cursor.getColumnIndex("islongtime"));
					c.promotion.startTime = cursor.getInt(cursor.getColumnIndex("start_time"));
					c.promotion.endTime = cursor.getInt(cursor.getColumnIndex("end_time"));
					c.promotion.createTime = cursor.getInt(cursor.getColumnIndex("create_time"));
				} catch (Exception e) {
				}

				if (c.promotion.salesId != 0) {
					c.state = 1;
				}
				if (c.promotion.num != 0) {
					c.state = 2;
					if (c.promotion.num <= c.promotion.salesNum) {
						c.state = 1;
					}
				}

				if (c.promotion.endTime <= currentTimestamp && c.promotion.isLongTime != 1) {
					c.state = -1;
				}

				if (c.specOpen == 1 && (c.isPromote == 1 || c.isQianggou == 1)) {
					c.state = 1;
					if (c.isQianggou == 1) {
						c.promotion.isLongTime = 0;
						c.promotion.startTime = c.qianggouStartTime;
						c.promotion.endTime = c.qianggouEndTime;

						if (c.promotion.endTime <= currentTimestamp || c.promotion.startTime > currentTimestamp) {
							c.state = -1;
						}
					} else {
						c.promotion.isLongTime = 1;
					}
				}

				if (firstGoods) {
					if (c.getPriceSpecs().size() > 0) {
						c.getPriceSpecs().get(0).marketPrice = c.promotion.newPrice;
					}
					result.add(c);
					firstGoods = false;
				} else {
					if (c.goodsId != lastGoods.goodsId) {
						if (c.getPriceSpecs().size() > 0) {
							c.getPriceSpecs().get(0).marketPrice = c.promotion.newPrice;
						}
						result.add(c);
					}
				}
				lastGoods = c;
			}
			cursor.close();
		}
		return result;
	}
	
	/**
	 * 查询指定 gc_id 的上架商品信息
	 */
	public List<Goods2> getOnSaleGoodsByClass(String gc_id) {
		// On-sale goods in class gc_id, matched with the pipe-list patterns, with no store filter.
		ArrayList<Goods2> result = new ArrayList<Goods2>();
		Goods2 lastGoods = new Goods2();
		long currentTimestamp = System.currentTimeMillis() / 1000;
		SQLiteDatabase db = getReadDatabase();
		String sql = "select * from xxgoods left join sales on gid=goods_id "
				+ " where goods_state=1 and (gc_id like ? or gc_id like ? or gc_id like ? or gc_id = ?) " +
				"ORDER BY goods_id,sales_id DESC";
		Cursor cursor = db.rawQuery(sql, new String[]{"%|" + gc_id, gc_id + "|%", "%|" + gc_id + "|%", gc_id});
		if(cursor != null) {
			boolean firstGoods = true;
			while(cursor.moveToNext()) {
				final Goods2 c = GoodsDetailColumns.fromCursor(cursor);

				try {
					c.promotion.salesId = cursor.getInt(cursor.getColumnIndex("sales_id"));
					c.promotion.newPrice = cursor.getDouble(cursor.getColumnIndex("newprice"));
					c.promotion.num = cursor.getInt(cursor.getColumnIndex("num"));
					c.promotion.salesNum = cursor.getInt(cursor.getColumnIndex("sales_num"));
					c.promotion.isLongTime = cursor.getInt(cursor.getColumnIndex("islongtime"));
					c.promotion.startTime = cursor.getInt(cursor.getColumnIndex("start_time"));
					c.promotion.endTime = cursor.getInt(cursor.getColumnIndex("end_time"));
					c.promotion.createTime = cursor.getInt(cursor.getColumnIndex("create_time"));
				} catch (Exception e) {
				}

				if (c.promotion.salesId != 0) {
					c.state = 1;
				}
				if (c.promotion.num != 0) {
					c.state = 2;
					if (c.promotion.num <= c.promotion.salesNum) {
						c.state = 1;
					}
				}

				if (c.promotion.endTime <= currentTimestamp && c.promotion.isLongTime != 1) {
					c.state = -1;
				}

				if (c.specOpen == 1 && (c.isPromote == 1 || c.isQianggou == 1)) {
					c.state = 1;
					if (c.isQianggou == 1) {
						c.promotion.isLongTime = 0;
						c.promotion.startTime = c.qianggouStartTime;
						c.promotion.endTime = c.qianggouEndTime;

						if (c.promotion.endTime <= currentTimestamp || c.promotion.startTime > currentTimestamp) {
							c.state = -1;
						}
					} else {
						c.promotion.isLongTime = 1;
					}
				}

				if (firstGoods) {
					if (c.getPriceSpecs().size() > 0) {
						c.getPriceSpecs().get(0).marketPrice = c.promotion.newPrice;
					}
					result.add(c);
					firstGoods = false;
				} else {
					if (c.goodsId != lastGoods.goodsId) {
						if (c.getPriceSpecs().size() > 0) {
							c.getPriceSpecs().get(0).marketPrice = c.promotion.newPrice;
						}
						result.add(c);
					}
				}
				lastGoods = c;
			}
			cursor.close();
		}
		return result; 
	}
	
	
	/**
	 * 获取商品的最大sort值
	 */
	public double getMaxSort() {
		// Returns the sort value of the first row in descending sort order, or 0.0 when the table
		// is empty or the cursor is null.
		SQLiteDatabase db = getReadDatabase();
		Cursor cursor = db.query("xxgoods", GoodsDetailColumns.columns, null, null, null, null, "sort DESC");
		double max = 0.0;
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				max = cursor.getDouble(cursor.getColumnIndex("sort"));
			}
			cursor.close();
		}
		return max;
	}

	/**
	 * 清除商品的分类
	 */
	public void clearGoodsClass(String goodsId) {
		// Marks one goods as unclassified by setting gc_id to -1, outside any transaction.
		SQLiteDatabase db = getWriteDatabase();
		try {
			ContentValues v = new ContentValues();
			v.put("gc_id", -1);
			int ret = db.update("xxgoods", v, "goods_id=?", new String[]{goodsId});
			// 0 affected rows means no goods has this id; that is only logged, and the caller gets
			// no signal.
			if ( ret < 1 ) {
				LogUtil.errorPair("GoodsDao", "updateGoodsClassToNull 设置商品为未分类失败，影响行数为0");
				return;
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取商品的最大top值
	 */
	public double getMaxTop() {
		// Same approach as getMaxSort, using the top column; it gives 0.0 for an empty table.
		SQLiteDatabase db = getReadDatabase();
		Cursor cursor = db.query("xxgoods", GoodsDetailColumns.columns, null, null, null, null, "top DESC");
		double max = 0.0;
		if(cursor != null) {
			if(cursor.moveToFirst()){
				max = cursor.getDouble(cursor.getColumnIndex("top"));
			}
			cursor.close();
		}
		return max;
	}
	
	/**
	 * 获取已上架配置二维码的商品数
	 */
	public int countQrcodeGoods() {
		// Counts on-sale goods with a non-empty QR code; under SQL comparison rules, rows with a
		// NULL goods_qrcode also fail != and are not counted.
		SQLiteDatabase db = getReadDatabase();
		Cursor cursor = db.rawQuery("select * from xxgoods where goods_state =1 and goods_qrcode != ?", new String[]{""});
		int count = 0;
		if(cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}
	
	//获取上架的商品数
	public int countOnSaleGoods() {
		// Counts on-sale goods of every store by loading the matching rows and taking the cursor's
		// row count; a null cursor gives 0.
		SQLiteDatabase db = getReadDatabase();
		Cursor cursor = db.rawQuery("select * from xxgoods where goods_state=1", null);
		int count = 0;
		if(cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}
}
