/*
 * Maps the basic fields of a Goods2 item to and from a goods row: name, price, description,
 * barcode, figure and category id.
 */
package app.store.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import app.model2.Goods2;

public final class GoodsColumns implements BaseColumns{
    static {
        String[] columns = new String[]{
                _ID,
                "goods_name",
                "goods_price",
                "goods_desc",
                "goods_barcode",//商品条码
                "goods_figure",
                "gc_id",
        };
    }

    /**
     * 注意在fromCursor里cursor的index
     */
    public static ContentValues toContentValues(Goods2 goods) {
        ContentValues values = new ContentValues();

        values.put("goods_price", goods.goodsPrice);
        values.put("goods_name", goods.goodsName);
        values.put("goods_desc", goods.goodsDesc);
        values.put("goods_barcode", goods.goodsBarcode);
        values.put("goods_figure", goods.goodsFigure);
        values.put("gc_id", goods.categoryId);

        return values;
    }

    /**
     * Reads name at 1 and price at 2, the reverse of the order in toContentValues; that difference
     * is harmless because ContentValues is keyed by name, so only the cursor's projection order
     * decides which value each index returns.
     */
    public static Goods2 fromCursor(Cursor cursor) {
        Goods2 goods = new Goods2();
        goods.goodsName = cursor.getString(1);
        goods.goodsPrice = cursor.getDouble(2);
        goods.goodsDesc = cursor.getString(3);
        goods.goodsBarcode = cursor.getString(4);
        goods.goodsFigure = cursor.getString(5);
        goods.categoryId = cursor.getString(6);
        return goods;
    }
}
