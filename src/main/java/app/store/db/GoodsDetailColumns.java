/*
 * Converts the full Goods2 product record to and from a detailed goods table of 43 columns,
 * counting _ID. toContentValues writes the product's descriptive, pricing, spec and flash-sale
 * fields. toStatusContentValues writes only the hot flag and the browse and sales counters.
 * fromCursor reads all of them back by position, so a row can be refreshed from either writer
 * without one clobbering the other's columns. The array order in columns must match the indexes
 * used in fromCursor exactly.
 */
package app.store.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import app.model2.Goods2;

public final class GoodsDetailColumns implements BaseColumns {
    /**
     * Indexes run from 0 (_ID) to 42 (spec_attr), matching the highest index fromCursor reads;
     * adding a name anywhere but the end renumbers every later read.
     */
    public static final String[] columns = new String[]{
            _ID,
            "goods_id",
            "store_id",
            "gc_id",
            "onshelf_time",
            "sort",
            "top",
            "goods_state",
            "goods_price",
            "goods_name",
            "goods_desc",
            "goods_qrcode",
            "goods_barcode",//商品条码
            "goods_attention",//注意事项
            "goods_serve",//服务
            "goods_link",
            "goods_audio",//语音介绍
            "goods_figure",
            "is_hot",
            "browse_vol",//浏览量
            "sales_vol",
            "goodsdrop",
            "goods_storage",//库存
            "goods_addtime",
            "goods_edittime",//商品末次编辑时间
            "goods_spec",//商品规格
            "goods_pv",
            "wx_share_text",
            "wx_share_figure",
            "sales_base",
            "goods_image",
            "goods_number",
            "spec_open",
            "price_range",
            "o_price_range",
            "is_promote" ,
            "is_qianggou" ,
            "qianggou_start_time" ,
            "qianggou_end_time" ,
            "qianggou_type",
            "start_dw" ,
            "end_dw" ,
            "spec_attr"
    };


    /**
     * is_hot, browse_vol and sales_vol are deliberately left out, so an update built from this
     * method keeps those stored counters untouched; they are written only by
     * toStatusContentValues.
     */
    public static ContentValues toContentValues(Goods2 goods) {
        ContentValues values = new ContentValues();

        values.put("goods_id", goods.goodsId);
        values.put("store_id", goods.storeId);
        values.put("gc_id", goods.categoryId);
        values.put("onshelf_time", goods.onshelfTime);
        values.put("sort", goods.sort);
        values.put("top", goods.top);
        // Put here out of projection order, which has no effect on the result because
        // ContentValues keys by name; in the cursor this column is index 21.
        values.put("goodsdrop", goods.goodsDrop);
        values.put("goods_state", goods.goodsState);
        values.put("goods_price", goods.goodsPrice);
        values.put("goods_name", goods.goodsName);
        values.put("goods_desc", goods.goodsDesc);
        values.put("goods_qrcode", goods.goodsQrcode);
        values.put("goods_barcode", goods.goodsBarcode);
        values.put("goods_attention", goods.goodsAttention);
        values.put("goods_serve", goods.goodsServe);
        values.put("goods_link", goods.goodsLink);
        values.put("goods_audio", goods.goodsAudio);
        values.put("goods_figure", goods.goodsFigure);
        values.put("goods_storage", goods.goodsStorage);
        values.put("goods_addtime", goods.goodsAddTime);
        values.put("goods_edittime", goods.goodsEditTime);
        values.put("goods_spec", goods.goodsSpecJson);
        values.put("goods_pv", goods.goodsPv);
        values.put("wx_share_text", goods.wxShareText);
        values.put("wx_share_figure", goods.wxShareFigure);
        values.put("sales_base", goods.salesBase);
        values.put("goods_image", goods.goodsImage);
        values.put("goods_number", goods.goodsNumber);
        values.put("spec_open", goods.specOpen);
        values.put("price_range", goods.priceRange);
        values.put("o_price_range", goods.originalPriceRange);
        values.put("is_promote", goods.isPromote);
        values.put("is_qianggou", goods.isQianggou);
        values.put("qianggou_start_time", goods.qianggouStartTime);
        values.put("qianggou_end_time", goods.qianggouEndTime);
        values.put("qianggou_type", goods.qianggouType);
        values.put("start_dw", goods.startDw);
        values.put("end_dw", goods.endDw);
        values.put("spec_attr", goods.specAttr);

        return values;
    }

    /**
     * Reads every column, including the three status columns that toContentValues skips, from a
     * cursor projected with columns and already on a row.
     */
    public static Goods2 fromCursor(Cursor cursor) {
        Goods2 goods = new Goods2();

        goods.goodsId = cursor.getInt(1);
        goods.storeId = cursor.getInt(2);
        goods.categoryId = cursor.getString(3);
        goods.onshelfTime = cursor.getInt(4);
        // sort and top are read as doubles, as is goods_pv at index 26, so the model's fields for
        // these must stay floating-point to match.
        goods.sort = cursor.getDouble(5);
        goods.top = cursor.getDouble(6);
        goods.goodsState = cursor.getInt(7);
        goods.goodsPrice = cursor.getDouble(8);
        goods.goodsName = cursor.getString(9);
        goods.goodsDesc = cursor.getString(10);
        goods.goodsQrcode = cursor.getString(11);
        goods.goodsBarcode = cursor.getString(12);
        goods.goodsAttention = cursor.getString(13);
        goods.goodsServe = cursor.getString(14);
        goods.goodsLink = cursor.getString(15);
        goods.goodsAudio = cursor.getString(16);
        goods.goodsFigure = cursor.getString(17);
        goods.isHot = cursor.getInt(18);
        goods.browseVol = cursor.getInt(19);
        goods.salesVol = cursor.getInt(20);
        goods.goodsDrop = cursor.getInt(21);
        goods.goodsStorage = cursor.getInt(22);
        // Times such as goods_addtime (23) and the flash-sale start and end (37, 38) are read as
        // ints, while qianggou_type at 39 is read as a string.
        goods.goodsAddTime = cursor.getInt(23);
        goods.goodsEditTime = cursor.getInt(24);
        goods.goodsSpecJson = cursor.getString(25);
        goods.goodsPv = cursor.getDouble(26);
        goods.wxShareText = cursor.getString(27);
        goods.wxShareFigure = cursor.getString(28);
        goods.salesBase = cursor.getInt(29);
        goods.goodsImage = cursor.getString(30);
        goods.goodsNumber = cursor.getString(31);
        goods.specOpen = cursor.getInt(32);
        goods.priceRange = cursor.getString(33);
        goods.originalPriceRange = cursor.getString(34);
        goods.isPromote = cursor.getInt(35);
        goods.isQianggou = cursor.getInt(36);
        goods.qianggouStartTime = cursor.getInt(37);
        goods.qianggouEndTime = cursor.getInt(38);
        goods.qianggouType = cursor.getString(39);
        goods.startDw = cursor.getString(40);
        goods.endDw = cursor.getString(41);
        goods.specAttr = cursor.getString(42);
        return goods;
    }

    // 只写入商品id及是否热门、浏览量、销量
    public static ContentValues toStatusContentValues(Goods2 goods) {
        // goods_id is the only key this shares with toContentValues, so the two value sets update
        // disjoint columns apart from the id.
        ContentValues values = new ContentValues();

        values.put("goods_id", goods.goodsId);
        values.put("is_hot", goods.isHot);
        values.put("browse_vol", goods.browseVol);
        values.put("sales_vol", goods.salesVol);

        return values;
    }
}
