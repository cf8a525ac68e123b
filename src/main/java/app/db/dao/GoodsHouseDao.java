/*
 * Reads and writes goods rows in the goods_house table through the database handles from BaseDao,
 * reached through one lazily created instance. Every read method queries goods_house, then loads
 * the non-empty barcodes from the xxgoods table. It sets each returned Goods2 to state 3 when its
 * barcode is in that list and to -1 otherwise, so state reflects whether xxgoods holds the same
 * barcode at the time of the query. The write methods run their whole batch inside one transaction
 * and report success as a boolean.
 */
package app.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model2.Goods2;
import app.store.db.GoodsColumns;

import java.util.ArrayList;
import java.util.List;

public class GoodsHouseDao extends BaseDao {

    /**
     * Created on the first getInstance call and then reused for the life of the process.
     */
    private static GoodsHouseDao instance;

    public static GoodsHouseDao getInstance() {
        if (instance == null) {
            instance = new GoodsHouseDao();
        }
        return instance;
    }

    public GoodsHouseDao() {
        // Passes the table name to BaseDao, but the queries below still name goods_house directly,
        // so both names have to match.
        super("goods_house");
    }

    public List<Goods2> searchByName(String keywords) {
        List<Goods2> goodsList = new ArrayList<Goods2>();
        List<String> barCodes = new ArrayList<String>();
        SQLiteDatabase database = getReadDatabase();
        // Wrapping keywords in % makes this a substring match, so "milk" matches "soy milk 1L". A
        // % or _ typed in keywords also acts as a wildcard.
        Cursor cursor = database.rawQuery(
                "select * from goods_house where goods_name like ?", new String[]{
                        "%" + keywords + "%"});
        if (cursor != null) {
            // Barcodes are collected only when the main query returned a cursor. The != test also
            // drops NULL barcodes, because a comparison with NULL never counts as a match.
            Cursor cursorBarCode = database.rawQuery(
                    "select goods_barcode from xxgoods where goods_barcode != ?",
                    new String[]{""});
            if (cursorBarCode != null) {
                while (cursorBarCode.moveToNext()) {
                    barCodes.add(cursorBarCode.getString(0));
                }
                cursorBarCode.close();
            }
            while (cursor.moveToNext()) {
                Goods2 goods = GoodsColumns.fromCursor(cursor);
                // contains scans the whole xxgoods barcode list for each goods row, so the cost
                // grows with both row counts.
                if (barCodes.contains(goods.goodsBarcode)) {
                    goods.state = 3;
                }else{
                    goods.state = -1;
                }
                goodsList.add(goods);
            }
            cursor.close();
        }
        return goodsList;
    }

    /**
     * 根据条形码删除
     *
     * @param barcodes 条码
     */
    public boolean deleteByBarcodes(ArrayList<String> barcodes) {
        SQLiteDatabase database = getWriteDatabase();
        try {
            database.beginTransaction();
            // Each barcode removes every goods_house row that carries it. An empty list deletes
            // nothing and still returns true.
            for (String barcode : barcodes) {
                database.delete("goods_house", "goods_barcode=?", new String[]{barcode});
            }
            // The transaction is marked successful only after every delete has run. An exception
            // skips this step, so endTransaction in the catch rolls back all the deletions and the
            // method returns false.
            database.setTransactionSuccessful();
            database.endTransaction();
            return true;
        } catch (Exception e) {
            database.endTransaction();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 批量保存商品信息
     *
     * @param goodsList 商品列表
     */
    public boolean saveGoods(List<Goods2> goodsList) {
        SQLiteDatabase database = getWriteDatabase();
        try {
            database.beginTransaction();
            for (Goods2 goods2 : goodsList) {
                // replaceOrThrow deletes any row that clashes on a unique or primary key before it
                // inserts, so saving goods that are already stored overwrites them instead of
                // failing.
                long rowId = database.replaceOrThrow("goods_house", null, GoodsColumns.toContentValues(goods2));
            }
            database.setTransactionSuccessful();
            database.endTransaction();
        } catch (Exception e) {
            // Any failure rolls back the whole list, so either every goods is saved or none is.
            database.endTransaction();
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 条形码找商品
     *
     * @param barcode 商品条码
     * @return goods2
     */
    public Goods2 findByBarcode(String barcode) {
        // Starts with an empty Goods2, so the method never returns null. Callers detect a missing
        // barcode by goodsFlag being 1.
        Goods2 goods = new Goods2();
        List<String> barCodes = new ArrayList<String>();
        SQLiteDatabase database = getReadDatabase();
        Cursor cursor = database.rawQuery("select * from goods_house where  goods_barcode = ? ", new String[]{barcode});
        if (cursor != null) {
            Cursor cursorBarCode = database.rawQuery(
                    "select goods_barcode from xxgoods where goods_barcode != ?",
                    new String[]{""});

            if (cursorBarCode != null) {
                while (cursorBarCode.moveToNext()) {
                    barCodes.add(cursorBarCode.getString(0));
                }
                cursorBarCode.close();
            }

            // If several rows share the barcode, only the first one is used.
            if (cursor.moveToNext()) {
                goods = GoodsColumns.fromCursor(cursor);
                if (barCodes.contains(goods.goodsBarcode)) {
                    goods.state = 3;
                }else{
                    goods.state = -1;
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

    public List<Goods2> getAll() {
        List<Goods2> goodsList = new ArrayList<Goods2>();
        List<String> barCodes = new ArrayList<String>();
        SQLiteDatabase database = getReadDatabase();
        // Loads the whole table with no limit or ORDER BY, so the list follows SQLite's row order.
        Cursor cursor = database.rawQuery("select * from goods_house", null);
        if (cursor != null) {
            Cursor cursorBarCode = database.rawQuery(
                    "select goods_barcode from xxgoods where goods_barcode != ?",
                    new String[]{""});
            if (cursorBarCode != null) {
                while (cursorBarCode.moveToNext()) {
                    barCodes.add(cursorBarCode.getString(0));
                }
                cursorBarCode.close();
            }
            while (cursor.moveToNext()) {
                Goods2 goods = GoodsColumns.fromCursor(cursor);
                if (barCodes.contains(goods.goodsBarcode)) {
                    goods.state = 3;
                }else{
                    goods.state = -1;
                }
                goodsList.add(goods);
            }
            cursor.close();
        }
        return goodsList;
    }

    /**
     * 根据分类找商品，
     *
     * @param typeId 分类id
     * @return goods2
     */
    public List<Goods2> getByCategory(String typeId) {
        List<Goods2> goodsList = new ArrayList<Goods2>();
        List<String> barCodes = new ArrayList<String>();
        SQLiteDatabase database = getReadDatabase();
        // gc_id holds category ids joined by |, and the four patterns match typeId as the last,
        // first, middle or only entry. For typeId 12, the values "5|12", "12|7", "5|12|7" and "12"
        // all match. "5|112" does not, because the character before 12 must be |.
        Cursor cursor = database.rawQuery("select * from goods_house where gc_id like ? or gc_id like ? or gc_id like ? or gc_id = ?",
                new String[]{"%|" + typeId, typeId + "|%", "%|" + typeId + "|%", typeId});
        if (cursor != null) {
            Cursor cursorBarCode = database.rawQuery(
                    "select goods_barcode from xxgoods where goods_barcode != ?",
                    new String[]{""});
            if (cursorBarCode != null) {
                while (cursorBarCode.moveToNext()) {
                    barCodes.add(cursorBarCode.getString(0));
                }
                cursorBarCode.close();
            }
            while (cursor.moveToNext()) {
                Goods2 goods = GoodsColumns.fromCursor(cursor);
                if (barCodes.contains(goods.goodsBarcode)) {
                    goods.state = 3;
                }else{
                    goods.state = -1;
                }
                goodsList.add(goods);
            }
            cursor.close();
        }
        return goodsList;
    }

    /**
     * 商品库中未分类的商品
     *
     * @return goods2
     */
    public List<Goods2> getUncategorized() {
        List<Goods2> goodsList = new ArrayList<Goods2>();
        List<String> barCodes = new ArrayList<String>();
        SQLiteDatabase database = getReadDatabase();
        // Rows whose gc_id compares as zero or below count as uncategorized.
        Cursor cursor = database.rawQuery("select * from goods_house where gc_id <= 0", null);
        if (cursor != null) {
            Cursor cursorBarCode = database.rawQuery(
                    "select goods_barcode from xxgoods where goods_barcode != ?",
                    new String[]{""});
            if (cursorBarCode != null) {
                while (cursorBarCode.moveToNext()) {
                    barCodes.add(cursorBarCode.getString(0));
                }
                cursorBarCode.close();
            }
            while (cursor.moveToNext()) {
                Goods2 goods = GoodsColumns.fromCursor(cursor);
                if (barCodes.contains(goods.goodsBarcode)) {
                    goods.state = 3;
                }else{
                    goods.state = -1;
                }
                goodsList.add(goods);
            }
            cursor.close();
        }
        return goodsList;
    }
}
