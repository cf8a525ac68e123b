/*
 * Builds ContentValues from a Sale for writing to a local sales table. The class offers only this
 * write direction, and its column list is private to the class.
 */
package app.store.db;

import android.content.ContentValues;
import android.provider.BaseColumns;

import app.model2.Sale;

public final class SalesTable implements BaseColumns {
	private static final String[] columns = new String[] {
			_ID, "sales_id", "gid", "newprice", "start_time", "end_time",
			"num", "goodsurl", "islongtime", "create_time", "sales_num"
	};
	
	public static ContentValues toContentValues(Sale goodsSale) {
		ContentValues values = new ContentValues();

		// _ID is not put. The model's goodsId goes under gid and newPrice under newprice.
		values.put("sales_id", goodsSale.salesId);
		values.put("gid", goodsSale.goodsId);
		values.put("newprice", goodsSale.newPrice);
		values.put("start_time", goodsSale.startTime);
		values.put("end_time", goodsSale.endTime);
		values.put("num", goodsSale.num);
		values.put("goodsurl", goodsSale.goodsUrl);
		values.put("sales_num", goodsSale.salesNum);
		values.put("islongtime", goodsSale.isLongTime);
		values.put("sales_num", goodsSale.salesNum);
		values.put("create_time", goodsSale.createTime);

		return values;
	}

}
