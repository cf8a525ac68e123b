/*
 * Holds one product specification read from JSON, with numeric values such as prices and stock
 * kept as strings. The JSON constructor copies flat keys into fields, including three numbered
 * variants of cost, price, promote price, barcode and goods number. It then builds a
 * WarehouseStock for each entry of init_stock_list. The constructor fills neither subGoods nor
 * rank.
 */
package app.model2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Goods {
	//规格定义
	public String id = "0";
	public String specs = "";					//特殊规格id
	public String thumb = "";					//主图
	public String price = "";					//价格
	public String pv = "";						//积分
	public String promotePrice = "";			//促销价
	public String stock = "";					//库存
	/**
	 * Never read from JSON, so it stays 0 unless it is set directly.
	 */
	public int rank;
	public String salesBase = "";				//基础销量
	public String goodsNumber = "";
	public String barcode = "";
	public String specsName = "";				//特殊规格名称

	public String hzStock = "";                     //警戒库存
	//价格
	public String cost1 = "";
	public String cost2 = "";
	public String cost3 = "";
	public String price1 = "";
	public String price2 = "";
	public String price3 = "";
	public String promotePrice1 = "";
	public String promotePrice2 = "";
	public String promotePrice3 = "";
	public String barcode1 = "";
	public String barcode2 = "";
	public String barcode3 = "";
	public String goodsNumber1 = "";
	public String goodsNumber2 = "";
	public String goodsNumber3 = "";
	//子商品数组
	public List<Goods> subGoods = new ArrayList<Goods>();
	//初始化库存
	public List<WarehouseStock> initStocks = new ArrayList<WarehouseStock>();

	public Goods() {

	}

	/**
	 * Any exception is caught here, including one thrown while building a WarehouseStock, and
	 * parsing stops at that point; fields read before it keep their values. getString returns a
	 * number's text form, so a numeric goods_price of 12.5 becomes "12.5".
	 */
	public Goods(JSONObject json) {
		try {
			if(json.isNull("id")==false) this.id = json.getString("id");
			if(json.isNull("specs")==false) this.specs = json.getString("specs");
			if(json.isNull("thumb")==false) this.thumb = json.getString("thumb");
			if(json.isNull("goods_price")==false) this.price = json.getString("goods_price");
			if(json.isNull("goods_pv")==false) this.pv = json.getString("goods_pv");
			if(json.isNull("goods_promoteprice")==false) this.promotePrice = json.getString("goods_promoteprice");
			if(json.isNull("stock")==false) this.stock = json.getString("stock");
			if(json.isNull("sales_base")==false) this.salesBase = json.getString("sales_base");
			if(json.isNull("goods_number")==false) this.goodsNumber = json.getString("goods_number");
			if(json.isNull("goods_barcode")==false) this.barcode = json.getString("goods_barcode");
			if(json.isNull("specs_name")==false) this.specsName = json.getString("specs_name");
			if(json.isNull("hz_stock")==false) this.hzStock = json.getString("hz_stock");
			// Each suffixed key fills the field with the same number, for example goods_cost_2
			// into cost2; absent keys leave "".
			if(json.isNull("goods_cost_1")==false) this.cost1 = json.getString("goods_cost_1");
			if(json.isNull("goods_cost_2")==false) this.cost2 = json.getString("goods_cost_2");
			if(json.isNull("goods_cost_3")==false) this.cost3 = json.getString("goods_cost_3");

			if(json.isNull("goods_price_1")==false) this.price1 = json.getString("goods_price_1");
			if(json.isNull("goods_price_2")==false) this.price2 = json.getString("goods_price_2");
			if(json.isNull("goods_price_3")==false) this.price3 = json.getString("goods_price_3");
			if(json.isNull("goods_promoteprice_1")==false) this.promotePrice1 = json.getString("goods_promoteprice_1");
			if(json.isNull("goods_promoteprice_2")==false) this.promotePrice2 = json.getString("goods_promoteprice_2");
			if(json.isNull("goods_promoteprice_3")==false) this.promotePrice3 = json.getString("goods_promoteprice_3");
			if(json.isNull("goods_barcode_1")==false) this.barcode1 = json.getString("goods_barcode_1");
			if(json.isNull("goods_barcode_2")==false) this.barcode2 = json.getString("goods_barcode_2");
			if(json.isNull("goods_barcode_3")==false) this.barcode3 = json.getString("goods_barcode_3");
			if(json.isNull("goods_number_1")==false) this.goodsNumber1 = json.getString("goods_number_1");
			if(json.isNull("goods_number_2")==false) this.goodsNumber2 = json.getString("goods_number_2");
			if(json.isNull("goods_number_3")==false) this.goodsNumber3 = json.getString("goods_number_3");

			// init_stock_list is parsed last, so a failure inside it still leaves every flat field
			// set. Entries are appended to the initStocks field, which the local array of the same
			// name hides inside this block.
			if(json.isNull("init_stock_list")==false) {
				JSONArray initStocks = json.getJSONArray("init_stock_list");
				for(int i = 0; i < initStocks.length(); i++) {
					this.initStocks.add(new WarehouseStock(initStocks.getJSONObject(i)));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
