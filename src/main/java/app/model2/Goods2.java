/*
 * Holds one product record read from a server JSON object and turns it back into several JSON
 * shapes. The JSON constructor copies each key that is present and non-null into a field and
 * leaves the declared default otherwise. Figure, image, share-figure, spec and auxiliary-unit data
 * arrive as raw JSON strings and are parsed into lists only when a getter or parse method is
 * called; these methods reassign the list fields as they go. The serializers read those lists, and
 * the figure and image helpers fall back to the raw strings when the lists are empty. JSON errors
 * are printed rather than thrown by most methods, so callers can receive partly filled objects.
 */
package app.model2;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import app.util.StringUtils2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because the class is Serializable, the element types held in its fields (Sale, GoodsSpec2,
 * ItemGroup, Goods, Language, SupplierContact) must also be serializable for an instance to be
 * written out.
 */
public class Goods2 implements Serializable {
	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	public long goodsId = 0;							//商品ID
	public String goodsName = "";						//商品名称
	public String keywords = "";							//关键词
	public int storeId = 0;
	public double goodsPrice = 0;						//商品价格
	public String categoryId = "";						//商品分类ID
	/**
	 * Expected to be a JSON array of objects with a "url" key and an optional "text" key;
	 * parseFigureJson splits it into goodsFigureUrls and figureTexts.
	 */
	public String goodsFigure = "";					//商品首页图片，直接返回JSON数据
	public List<String> goodsFigureUrls;				//商品首页图片URL列表
	/**
	 * Kept index-aligned with goodsFigureUrls; a single space stands in for a missing caption,
	 * both in parseFigureJson and in the padding done by getFigureTexts.
	 */
	public List<String> figureTexts;					//对应URL列表图片文字解说
	/**
	 * Expected to be a JSON array of objects with a "url" key, read by parseImageUrls and returned
	 * as-is by getImagesJson when goodsImageUrls is empty.
	 */
	public String goodsImage = "";						//商品轮播图，直接返回JSON数据
	public List<String> goodsImageUrls;					//商品轮播图URL列表
	public String goodsDesc = "";						//商品描述
	public String goodsQrcode = "";					//商品二维码
	public String goodsBarcode = "";					//商品条形码
	public String goodsAttention = "";					//商品注意事项
	public String goodsServe = "";						//商品配送服务
	public String goodsLink = "";						//商品推荐链接
	public int onshelfTime = 0;						//定时上架时间
	public double sort = 0;							//商品排序值
	public double top = 0;								//商品置顶值
	public int goodsDrop = 0;
	public String goodsAudio = "";						//商品语音介绍
	public String extraCode;
	public List<String> extraTexts;
	/**
	 * Filled through a truncating double-to-int cast, so a server value of 12.7 becomes 12; -1
	 * remains when the key is absent.
	 */
	public int goodsStorage = -1;						//商品库存
	public int goodsState = 1;							//商品状态
	public int isHot = 0;								//是否热销 1是
	public int browseVol = 0;							//用户浏览次数
	public int salesVol = 0;							//商品销量
	public int goodsFlag = 0;
	public int gouNum = 1;								//购买数量
	/**
	 * Never set by the JSON constructor; getPriceText treats any value up to 0 as choosing
	 * originalPriceRange, and toBasicJson writes it out under "state".
	 */
	public int state = -1;
	public int goodsAddTime = 0;						//商品添加时间
	public int goodsEditTime = 0;						//商品编辑时间
	
	/**
	 * Both constructors replace this with a new Sale, so toPromoJson can read its fields without a
	 * null check.
	 */
	public Sale promotion;								//商品促销返回信息
	
	/**
	 * Stored unparsed by the constructor; parsePriceSpecs turns it into priceSpecs on demand.
	 */
	public String goodsSpecJson = "";					//商品套餐JSON字符串
	public List<GoodsSpec2> priceSpecs;				//商品套餐解析结果
	
	public String specName = "";
	public double goodsPv = 0;
	
	public String wxShareText = "";
	public String wxShareFigure = "";
	public int salesBase = 0;
	public String supplierName="";
	public String supplierOwner = "";
	public String supplierTel = "";
	public int supplierState = 0;
	public double supplierPrice = -1; //供应商定价  -1 为 没有
	public String goodsNumber = "";
	/**
	 * When 1, getPriceText returns one of the preformatted range strings and getPriceSpecs returns
	 * an empty list without parsing goodsSpecJson.
	 */
	public int specOpen = 0;
	public String priceRange = "";			//价格区间
	public String originalPriceRange = "";	//普通价格区间
	/**
	 * Not filled by either constructor; toFullJson writes specs and options out under "spec" and
	 * "goods_options".
	 */
	public List<ItemGroup> specs;
	public List<Goods> options;
	public int isPromote = 0;				//是否促销
	public int isQianggou = 0;				//是否抢购
	public int qianggouStartTime = 0;		//活动开始时间
	public int qianggouEndTime = 0;			//活动结束时间
	public String qianggouType = "-1";
	public String startDw = "";
	public String endDw = "";
	public boolean enabled = false;
	/**
	 * Has no initializer, so it stays null unless the JSON carries a non-null "spec_attr".
	 */
	public String specAttr;
	public String goodsUnitsName = "";
	public String goodsVideo = "";
	public String goodsVideoCover = "";
	public String baseUnitName = "";
	public int isMoreUnit = 0;
	/**
	 * Raw JSON array text, parsed once into auxiliaryUnitCache by getAuxiliaryUnits.
	 */
	public String auxiliaryUnits = "";
	/**
	 * Built lazily and reused; it is only rebuilt from auxiliaryUnits after being set back to
	 * null.
	 */
	public List<Language> auxiliaryUnitCache;
	public int purchaseSaleCtrl = 1;
	public int purchaseSaleType = 0;
	public List<SupplierContact> supplierList = new ArrayList<SupplierContact>();
	public int supplierId = 0;
	public int hzSaleCtrl = 0;
	public int depotId = 0;
	public int isSpecial = 0;
	public int isChains = 0;
	public int isAbroad = 0;
	public String goodsTag = "";
	public String fromAddress = "";
	public int goodsUnit = 0;
	public int weightUnit = 0;
	public double goodsWeight = 0.0;
	public int noSendPrice = 0;
	public int freightType = 0;
	public int freightTplId = 0;
	public int cityNoSendPrice = 0;
	public int cityFreightType = 0;
	public int cityFreightTplId = 0;
	public double saleTaxRate = 0.0;
	public double purchaseTaxRate = 0.0;
	public int shelfLifeCtrl = 0;
	public int shelfLifeDays = 0;
	public int shelfLifeWarningDays = 0;
	public int isBooking = 0;
	public String bookingDeliveryTime = "";
	public int onlineSaleCtrl = 1;
	public int pickupSaleCtrl = 1;
	public int isBuyAuth = 0;
	public String groupIds = "";
	public int allowCoupon = 1;
	public int creditsLimit = 0;
	public int creditSwitch = 1;
	public int discountCtrl = 1;
	public int sendCreditCtrl = 1;
	public int defaultUnitId = 0;
	public int baseUnitIsShow = 0;
	public List<String> shareFigureUrls; 

	/**
	 * Allocates every list field and promotion so the getters and serializers can call size() on
	 * them at once; scalar fields keep their declared defaults, and extraCode and specAttr remain
	 * null.
	 */
	public Goods2() {
		this.goodsFigureUrls = new ArrayList<String>();
		this.goodsImageUrls = new ArrayList<String>();
		this.extraTexts = new ArrayList<String>();
		this.figureTexts = new ArrayList<String>();
		this.promotion = new Sale();
		this.priceSpecs = new ArrayList<GoodsSpec2>();
		this.specs = new ArrayList<ItemGroup>();
		this.options = new ArrayList<Goods>();
		this.supplierList = new ArrayList<SupplierContact>();
		this.shareFigureUrls = new ArrayList<String>();
	}
	
	/**
	 * The json argument must be non-null. json.isNull is true both for a missing key and for JSON
	 * null, so such keys leave the field default. All reads share one try, so a value the getter
	 * cannot convert throws JSONException and skips every later key; only the nested try blocks
	 * below keep reading after their own failure.
	 */
	public Goods2(JSONObject json){
		this.goodsFigureUrls = new ArrayList<String>();
		this.goodsImageUrls = new ArrayList<String>();
		this.extraTexts = new ArrayList<String>();
		this.figureTexts = new ArrayList<String>();
		this.promotion = new Sale();
		this.priceSpecs = new ArrayList<GoodsSpec2>();
		this.specs = new ArrayList<ItemGroup>();
		this.options = new ArrayList<Goods>();
		this.supplierList = new ArrayList<SupplierContact>();
		this.shareFigureUrls = new ArrayList<String>();
		try {
			if(!json.isNull("goods_id"))
				this.goodsId = json.getLong("goods_id");
			if(!json.isNull("goods_name"))
				this.goodsName = json.getString("goods_name");					//商品名称
			if(!json.isNull("keywords"))
				this.keywords = json.getString("keywords");					//关键词
			if(!json.isNull("store_id"))
				this.storeId = json.getInt("store_id");	
			// goods_price wins over goods_marketprice; for {"goods_marketprice": 9.5} with no
			// goods_price, goodsPrice becomes 9.5.
			if(!json.isNull("goods_price"))
				this.goodsPrice = json.getDouble("goods_price");				//商品价格
			else if(!json.isNull("goods_marketprice"))
				this.goodsPrice = json.getDouble("goods_marketprice");
			if(!json.isNull("gc_id"))
				this.categoryId = json.getString("gc_id");						//商品分类ID
			
			if(!json.isNull("goods_desc"))
				this.goodsDesc = json.getString("goods_desc");					//商品描述
			if(!json.isNull("goods_qrcode"))
				this.goodsQrcode = json.getString("goods_qrcode");				//商品二维码
			if(!json.isNull("goods_barcode"))
				this.goodsBarcode = json.getString("goods_barcode");				//商品条形码
			if(!json.isNull("goods_attention"))
				this.goodsAttention = json.getString("goods_attention");			//商品注意事项
			if(!json.isNull("goods_serve"))
				this.goodsServe = json.getString("goods_serve");					//商品配送服务
			if(!json.isNull("goods_link"))
				this.goodsLink = json.getString("goods_link");					//商品推荐链接
			if(!json.isNull("onshelf_time"))
				this.onshelfTime = json.getInt("onshelf_time");				//定时上架时间
			if(!json.isNull("sort"))
				this.sort = json.getDouble("sort");							//商品排序
			if(!json.isNull("top"))
				this.top = json.getDouble("top");								//商品置顶
			if(!json.isNull("goods_audio"))
				this.goodsAudio = json.getString("goods_audio");					//商品语音介绍
			if(!json.isNull("goods_figure"))
				this.goodsFigure = json.getString("goods_figure");				//商品首页图片，直接返回JSON数据
			if(!json.isNull("goods_image"))
				this.goodsImage = json.getString("goods_image");					//商品轮播图，直接返回JSON数据
			if(!json.isNull("goods_state"))
				this.goodsState = json.getInt("goods_state");
			if(!json.isNull("is_hot"))
				this.isHot = json.getInt("is_hot");
			if(!json.isNull("browse_vol"))
				this.browseVol = json.getInt("browse_vol");
			if(!json.isNull("sales_vol"))
				this.salesVol = json.getInt("sales_vol");
			if(!json.isNull("goodsdrop"))
				this.goodsDrop = json.getInt("goodsdrop");		
			// Reading as double first lets a decimal value such as 3.9 through (stored as 3) where
			// getInt would also truncate but the field stays consistent with sales_base below.
			if(!json.isNull("goods_storage"))
				this.goodsStorage = (int) json.getDouble("goods_storage");				//当前商品库存
			if(!json.isNull("goods_addtime"))
				this.goodsAddTime = json.getInt("goods_addtime");
			if(!json.isNull("goods_edittime"))
				this.goodsEditTime = json.getInt("goods_edittime");
			if(!json.isNull("gou_num"))
				this.gouNum = json.getInt("gou_num");
			if(!json.isNull("goods_spec"))
				this.goodsSpecJson = json.getString("goods_spec");				//商品规格信息
			try {
				if(!json.isNull("specid")){
					json.getInt("specid");
				}
			} catch (Exception e) {}
			
			if(!json.isNull("spec_name"))
				this.specName = json.getString("spec_name");
			if(!json.isNull("goods_pv"))
				this.goodsPv = json.getDouble("goods_pv");
			if(!json.isNull("wx_share_text"))
				this.wxShareText = json.getString("wx_share_text");
			if(!json.isNull("wx_share_figure"))
				this.wxShareFigure = json.getString("wx_share_figure");
			if(!json.isNull("supplier_sid")){
				json.getInt("supplier_sid");
			}
			if(!json.isNull("supplier_name"))
				this.supplierName = json.getString("supplier_name");
			
			if(!json.isNull("supplier_owner"))
				this.supplierOwner = json.getString("supplier_owner");
			
			if(!json.isNull("supplier_tel"))
				this.supplierTel = json.getString("supplier_tel");
			
			if(!json.isNull("agent_sid")){
				json.getInt("agent_sid");
			}
			if(!json.isNull("agent_name")){
				json.getString("agent_name");
			}
			if(!json.isNull("agent_owner")){
				json.getString("agent_owner");
			}
			if(!json.isNull("agent_tel")){
				json.getString("agent_tel");
			}
			
			if(!json.isNull("supplier_state"))
				this.supplierState = json.getInt("supplier_state");
			
			if(!json.isNull("supplier_price"))
				this.supplierPrice = json.getDouble("supplier_price");
			
			// Same truncating cast as goods_storage: 20.6 is stored as 20.
			if(!json.isNull("sales_base"))
				this.salesBase=(int)json.getDouble("sales_base");
			if(!json.isNull("goods_number"))
				this.goodsNumber = json.getString("goods_number");
			if(!json.isNull("spec_open"))
				this.specOpen = json.getInt("spec_open");
			if(!json.isNull("price_range"))
				this.priceRange = json.getString("price_range");
			if(!json.isNull("o_price_range"))
				this.originalPriceRange = json.getString("o_price_range");
			if(!json.isNull("is_promote"))
				this.isPromote = json.getInt("is_promote");
			if(!json.isNull("is_qianggou"))
				this.isQianggou = json.getInt("is_qianggou");
			// The emptiness check reads the value as a string first, so "" leaves 0; the inner try
			// means a non-numeric value such as "abc" also leaves 0 without stopping the rest of
			// the parse, while 1000 is stored as 1000.
			if(!json.isNull("qianggou_start_time")){
				if(!TextUtils.isEmpty(json.getString("qianggou_start_time"))) {
					try {
						this.qianggouStartTime = json.getInt("qianggou_start_time");
					} catch (Exception e) {}
				}
			}
			// Same guarded read as the start time, for the end time.
			if(!json.isNull("qianggou_end_time")){
				if(!TextUtils.isEmpty(json.getString("qianggou_end_time"))) {
					try {
						this.qianggouEndTime = json.getInt("qianggou_end_time");
					} catch (Exception e) {}
				}
			}
			if(!json.isNull("qianggou_type"))
				this.qianggouType = json.getString("qianggou_type");
			if(!json.isNull("start_dw"))
				this.startDw = json.getString("start_dw");
			if(!json.isNull("end_dw"))
				this.endDw = json.getString("end_dw");
			
			if(!json.isNull("spec_attr"))
				this.specAttr = json.getString("spec_attr");
			
			if(!json.isNull("goods_units_name"))
				this.goodsUnitsName = json.getString("goods_units_name");
			
			if(!json.isNull("goods_units_id"))
				json.getString("goods_units_id");
			
			if(!json.isNull("goods_video"))
				this.goodsVideo = json.getString("goods_video");
			
			if(!json.isNull("goods_video_cover"))
				this.goodsVideoCover=json.getString("goods_video_cover");
			
			if(!json.isNull("base_unit_name"))
				this.baseUnitName = json.getString("base_unit_name");
			
			if(!json.isNull("is_more_unit"))
				this.isMoreUnit = json.getInt("is_more_unit");
			
			if(!json.isNull("auxiliary_units"))
				this.auxiliaryUnits = json.getString("auxiliary_units");
			
			if(!json.isNull("purchase_sale_ctrl"))
				this.purchaseSaleCtrl = json.getInt("purchase_sale_ctrl");
			
			if(!json.isNull("purchase_sale_type"))
				this.purchaseSaleType = json.getInt("purchase_sale_type");
			
			// Rebuilt here even though the field initializer already created it. Every supplier
			// parsed from "supplier_list" is marked selected; if element i fails to parse, the
			// loop stops, entries 0 to i-1 are kept and parsing continues with "supplier_id".
			supplierList = new ArrayList<SupplierContact>();
			if(!json.isNull("supplier_list")){
				try {
					JSONArray array = json.getJSONArray("supplier_list");
					for(int i=0;i<array.length();i++) {
						SupplierContact sup = new SupplierContact(array.getJSONObject(i));
						sup.selected = true;
						supplierList.add(sup);
					}
				} catch (Exception e) {
					
				}
			}
			if(!json.isNull("supplier_id"))
				this.supplierId = json.getInt("supplier_id");
			
			if(!json.isNull("hz_sale_ctrl"))
				this.hzSaleCtrl = json.getInt("hz_sale_ctrl");
			
			if(!json.isNull("depot_id"))
				this.depotId = json.getInt("depot_id");
			
			if(!json.isNull("is_special"))
				this.isSpecial = json.getInt("is_special");
			
			if(!json.isNull("is_chains"))
				this.isChains = json.getInt("is_chains");
			
			if(!json.isNull("is_abroad"))
				this.isAbroad = json.getInt("is_abroad");
			
			if(!json.isNull("goods_tag"))
				this.goodsTag = json.getString("goods_tag");
			
			if(!json.isNull("from_address"))
				this.fromAddress = json.getString("from_address");
			
			if(!json.isNull("goods_unit"))
				this.goodsUnit = json.getInt("goods_unit");
			
			if(!json.isNull("weight_unit"))
				this.weightUnit = json.getInt("weight_unit");
			
			if(!json.isNull("goods_weight"))
				this.goodsWeight = json.getDouble("goods_weight");
			
			if(!json.isNull("no_send_price"))
				this.noSendPrice = json.getInt("no_send_price");
			
			if(!json.isNull("freight_type"))
				this.freightType = json.getInt("freight_type");
			
			if(!json.isNull("freight_tpl_id"))
				this.freightTplId = json.getInt("freight_tpl_id");
			
			if(!json.isNull("city_no_send_price"))
				this.cityNoSendPrice = json.getInt("city_no_send_price");
			
			if(!json.isNull("city_freight_type"))
				this.cityFreightType = json.getInt("city_freight_type");
			
			if(!json.isNull("city_freight_tpl_id"))
				this.cityFreightTplId = json.getInt("city_freight_tpl_id");
			
			if(!json.isNull("sale_tax_rate"))
				this.saleTaxRate = json.getDouble("sale_tax_rate");
			
			if(!json.isNull("purchase_tax_rate"))
				this.purchaseTaxRate = json.getDouble("purchase_tax_rate");
			
			if(!json.isNull("shelf_life_ctrl"))
				this.shelfLifeCtrl = json.getInt("shelf_life_ctrl");
			
			if(!json.isNull("shelf_life_days"))
				this.shelfLifeDays = json.getInt("shelf_life_days");
			
			if(!json.isNull("shelf_life_warning_days"))
				this.shelfLifeWarningDays = json.getInt("shelf_life_warning_days");
			
			if(!json.isNull("goods_state"))
				this.goodsState = json.getInt("goods_state");
			
			if(!json.isNull("is_booking"))
				this.isBooking = json.getInt("is_booking");
			
			if(!json.isNull("booking_delivery_time"))
				this.bookingDeliveryTime = json.getString("booking_delivery_time");
			
			if(!json.isNull("online_sale_ctrl"))
				this.onlineSaleCtrl = json.getInt("online_sale_ctrl");
			
			if(!json.isNull("pickup_sale_ctrl"))
				this.pickupSaleCtrl = json.getInt("pickup_sale_ctrl");
			
			if(!json.isNull("is_buy_auth"))
				this.isBuyAuth = json.getInt("is_buy_auth");
			
			if(!json.isNull("group_ids"))
				this.groupIds = json.getString("group_ids");
			
			if(!json.isNull("allow_coupon"))
				this.allowCoupon = json.getInt("allow_coupon");
			
			if(!json.isNull("credits_limit"))
				this.creditsLimit = json.getInt("credits_limit");
			
			if(!json.isNull("credit_switch"))
				this.creditSwitch = json.getInt("credit_switch");
			
			if(!json.isNull("discount_ctrl"))
				this.discountCtrl = json.getInt("discount_ctrl");
			
			if(!json.isNull("send_credit_ctrl"))
				this.sendCreditCtrl = json.getInt("send_credit_ctrl");
			
			if(!json.isNull("default_unit_id"))
				this.defaultUnitId = json.getInt("default_unit_id");
			
			if(!json.isNull("base_unit_is_show"))
				this.baseUnitIsShow = json.getInt("base_unit_is_show");
			
		} catch (JSONException e) {
			// The object keeps every field read before the failing key and defaults for the rest.
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads every value from the goods argument rather than from this instance, so the receiver's
	 * own fields play no part. If a put fails, the object is returned with the keys written before
	 * it.
	 */
	public JSONObject toBasicJson(Goods2 goods){
		JSONObject object = new JSONObject();
		try {
			object.put("goods_id", goods.goodsId);
			object.put("goods_name", goods.goodsName);
			object.put("goods_price", goods.goodsPrice);
			object.put("gou_num", goods.gouNum);
			
			// Written as a JSONArray built by getFiguresJson, not as the raw string the
			// constructor read.
			object.put("goods_figure", goods.getFiguresJson());
			object.put("goods_image", goods.getImagesJson());
			
			object.put("gc_id", goods.categoryId);
			object.put("onshelf_time", goods.onshelfTime);
			object.put("sort", goods.sort);
			object.put("top", goods.top);
			object.put("goods_barcode", goods.goodsBarcode);
			object.put("goods_audio", goods.goodsAudio);
			object.put("goods_desc", goods.goodsDesc);
			object.put("goods_link", goods.goodsLink);
			object.put("goods_qrcode", goods.goodsQrcode);
			object.put("goods_serve", goods.goodsServe);
			object.put("goods_storage", goods.goodsStorage);
			object.put("state", goods.state);
			object.put("goods_pv", goods.goodsPv);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	/**
	 * Same leading keys as toBasicJson minus "state" and "goods_pv", plus four promotion keys
	 * taken from goods.promotion, which the constructors always allocate.
	 */
	public JSONObject toPromoJson(Goods2 goods){
		JSONObject object = new JSONObject();
		try {
			object.put("goods_id", goods.goodsId);
			object.put("goods_name", goods.goodsName);
			object.put("goods_price", goods.goodsPrice);
			object.put("gou_num", goods.gouNum);
			object.put("goods_figure", goods.getFiguresJson());
			object.put("goods_image", goods.getImagesJson());
			
			object.put("gc_id", goods.categoryId);
			object.put("onshelf_time", goods.onshelfTime);
			object.put("sort", goods.sort);
			object.put("top", goods.top);
			object.put("goods_barcode", goods.goodsBarcode);
			object.put("goods_audio", goods.goodsAudio);
			object.put("goods_desc", goods.goodsDesc);
			object.put("goods_link", goods.goodsLink);
			object.put("goods_qrcode", goods.goodsQrcode);
			object.put("goods_serve", goods.goodsServe);
			object.put("goods_storage", goods.goodsStorage);
			object.put("newprice", goods.promotion.newPrice);
			object.put("start_time", goods.promotion.startTime);
			object.put("end_time", goods.promotion.endTime);
			object.put("islongtime", goods.promotion.isLongTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	/**
	 * Nulling the raw string as well as emptying the list means getFiguresJson and parseFigureJson
	 * find nothing to fall back on, since TextUtils.isEmpty treats null as empty.
	 */
	public void clearFigures() {
		if(goodsFigureUrls != null)
			goodsFigureUrls.clear();
		if(goodsFigure != null)
			goodsFigure = null;
	}
	
	public void addFigure(String figure) {
		if(goodsFigureUrls == null)
			goodsFigureUrls = new ArrayList<String>();
		else if(!goodsFigureUrls.contains(figure)){
			goodsFigureUrls.add(figure);
		}
	}
	
	public void clearImages() {
		if(goodsImageUrls != null)
			goodsImageUrls.clear();
		if(goodsImage != null)
			goodsImage = null;
	}
	
	public boolean containsFigure(String figure) {
		for(int i = 0; i < goodsFigureUrls.size(); i++){
			String string = goodsFigureUrls.get(i);
			if(!TextUtils.isEmpty(string)){
				if(string.compareToIgnoreCase(figure) == 0)
					return true;
			}
		}
		
		return false;
	}
	
	//基本单位名称，多单位时追加前三个辅助单位名称
	public String getUnitText() {
		String text = baseUnitName;
		// With baseUnitName "box" and auxiliary units bag, pack, can, tin, the result is
		// "box、bag、pack、can"; with isMoreUnit 0 it is just "box".
		if(isMoreUnit == 1) {
			if(getAuxiliaryUnits().size() > 0)
				text = text + "、" + getAuxiliaryUnits().get(0).name;
			if(getAuxiliaryUnits().size() > 1)
				text = text + "、" + getAuxiliaryUnits().get(1).name;
			if(getAuxiliaryUnits().size() > 2)
				text = text + "、" + getAuxiliaryUnits().get(2).name;
		}
		return text;
	}
	
	/**
	 * Same case-insensitive, empty-skipping search as containsFigure, over goodsImageUrls only.
	 */
	public boolean containsImage(String image) {
		for(int i = 0; i < goodsImageUrls.size(); i++){
			String string = goodsImageUrls.get(i);
			if(!TextUtils.isEmpty(string)){
				if(string.compareToIgnoreCase(image) == 0)
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * An empty caption list triggers parseFigureJson, which replaces both lists when goodsFigure
	 * holds entries. If both lists are still empty, one space placeholder is added; then captions
	 * are padded to the URL count, so 3 URLs and captions ["front"] give ["front", " ", " "]. The
	 * live field list is returned, so caller edits change the object.
	 */
	public List<String> getFigureTexts() {
		if (figureTexts.size()==0||figureTexts == null){
			try {
				parseFigureJson();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}			
		if((figureTexts.size() == 0||figureTexts == null) && goodsFigureUrls.size() == 0)
			figureTexts.add(" ");
		
		while (figureTexts.size()<goodsFigureUrls.size()){
			figureTexts.add(" ");
		}
		return figureTexts;
	}
	
	/**
	 * Parses goodsFigure only while the list is empty; when goodsFigure is empty the field becomes
	 * a new empty list.
	 */
	public List<String> getFigureUrls() {
		if(goodsFigureUrls.size() == 0||goodsFigureUrls == null){
			try {
				goodsFigureUrls = parseFigureJson();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return goodsFigureUrls;
	}
	
	/**
	 * New lists are created only when the array has entries, so "[]" leaves the existing lists
	 * untouched and returns the current goodsFigureUrls. Every element needs a "url" key, or
	 * JSONException leaves the lists partly filled. For
	 * [{"url":"a.jpg"},{"url":"b.jpg","text":"front"}] the URLs are [a.jpg, b.jpg] and the
	 * captions [" ", "front"].
	 */
	public List<String> parseFigureJson() throws JSONException{
		if(!TextUtils.isEmpty(goodsFigure)){
			JSONArray array = new JSONArray(goodsFigure);
			int size = array.length();
			if(size > 0){
				goodsFigureUrls = new ArrayList<String>();
				figureTexts = new ArrayList<String>();
			}
			for(int i=0;i<size;i++){
				JSONObject json = array.getJSONObject(i);
				goodsFigureUrls.add(json.getString("url"));
				// A missing, null or empty caption is stored as a single space so caption i always
				// belongs to URL i.
				if(json.isNull("text") ||  json.getString("text").length() <= 0)
					figureTexts.add(" ");
				else{
					String temp = json.getString("text");
					figureTexts.add(temp);
				}
			}
			return goodsFigureUrls;
		}else
			return new ArrayList<String>();
	}

	/**
	 * Serializes the auxiliary units from getAuxiliaryUnits in cache order as objects with id,
	 * name, translated, is_default and is_show; with no units the array is empty. An object whose
	 * put fails is still appended with the keys written so far.
	 */
	public JSONArray toSpecJson(){
		JSONArray unitArray = new JSONArray();
		if (getAuxiliaryUnits().size()!=0&&getAuxiliaryUnits()!=null){
			for(int i=0;i<getAuxiliaryUnits().size();i++) {
				JSONObject unitObj = new JSONObject();
				try {
					unitObj.put("id", getAuxiliaryUnits().get(i).id);
					unitObj.put("name", getAuxiliaryUnits().get(i).name);
					unitObj.put("translated", getAuxiliaryUnits().get(i).translated);
					unitObj.put("is_default", getAuxiliaryUnits().get(i).isDefault);
					unitObj.put("is_show", getAuxiliaryUnits().get(i).isShow);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				unitArray.put(unitObj);
			}
		}

		return unitArray;
	}
	
	/**
	 * With parsed URLs present, it builds {url, text} pairs from the lists. With none, it returns
	 * goodsFigure parsed as-is (captions included as the raw data has them), or an empty array
	 * when the raw string is empty or not valid JSON.
	 */
	public JSONArray getFiguresJson(){
		JSONArray array = new JSONArray();
		if(goodsFigureUrls.size() == 0||goodsFigureUrls == null){
			if(TextUtils.isEmpty(goodsFigure))
				return array;
			else{
				try {
					array = new JSONArray(goodsFigure);
					return array;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		for(int i=0;i<goodsFigureUrls.size();i++){
			JSONObject json = new JSONObject();
			try {
				json.put("url", goodsFigureUrls.get(i));
				// Captions shorter than the URL list fall back to a space, so URLs [a, b] with
				// captions ["x"] give {a,"x"} and {b," "}.
				json.put("text", figureTexts.size()>i?figureTexts.get(i):" ");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(json);
		}
		return array;
	}
	
	/**
	 * Same fallback order as getFiguresJson, but each element carries only a "url" key.
	 */
	public JSONArray getImagesJson(){
		JSONArray array = new JSONArray();
		if(goodsImageUrls.size() == 0||goodsImageUrls == null){
			
			if(TextUtils.isEmpty(goodsImage))
				return array;
			else{
				try {
					array = new JSONArray(goodsImage);
					return array;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		for(int i=0;i<goodsImageUrls.size();i++){
			JSONObject json = new JSONObject();
			try {
				json.put("url", goodsImageUrls.get(i));
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(json);
		}
		return array;
	}
	
	/**
	 * Writes only "spec" and "goods_options" built from specs and options; none of the product's
	 * own scalar fields are included. Every ItemGroup id and Goods id must be non-null because
	 * equalsIgnoreCase is called on them.
	 */
	public JSONObject toFullJson(){
		JSONObject json = new JSONObject();
		try {			
			JSONArray specsJson = new JSONArray();
			for(int i=0;i<specs.size();i++) {
				JSONObject group = new JSONObject();
				ItemGroup itemGroup = specs.get(i);
				// A group whose id is "0" is written without an "id" key.
				if(!itemGroup.id.equalsIgnoreCase("0"))
					group.put("id", itemGroup.id);
				group.put("title", itemGroup.title);
				
				JSONArray items = new JSONArray();
				for(int j=0;j<itemGroup.items.size();j++) {
					JSONObject item = new JSONObject();
					GroupItem groupItem = itemGroup.items.get(j);
					item.put("is_add", groupItem.isAdd);
					item.put("id", groupItem.id);
					item.put("title", groupItem.title);
					items.put(item);
				}
				group.put("item", items);
				
				specsJson.put(group);
			}
			json.put("spec", specsJson);
			
			JSONArray optionsJson = new  JSONArray();
			for(int i=0;i<options.size();i++) {
				JSONObject option = new JSONObject();
				Goods goods = options.get(i);
				
				// Likewise, an option whose id is "0" is written without an "id" key.
				if(!goods.id.equalsIgnoreCase("0"))
					option.put("id", goods.id);
				
				option.put("specs", goods.specs);
				option.put("thumb", goods.thumb);
				option.put("goods_price", goods.price);
				option.put("goods_pv", goods.pv);
				option.put("goods_promoteprice", goods.promotePrice);
				option.put("stock", goods.stock);
				option.put("sales_base", goods.salesBase);
				option.put("goods_number", goods.goodsNumber);
				option.put("goods_barcode", goods.barcode);
				option.put("hz_stock", goods.hzStock);
				
				option.put("goods_cost_1", goods.cost1);
				option.put("goods_cost_2", goods.cost2);
				option.put("goods_cost_3", goods.cost3);
				
				
				option.put("goods_price_1", goods.price1);
				option.put("goods_price_2", goods.price2);
				option.put("goods_price_3", goods.price3);
				
				option.put("goods_promoteprice_1", goods.promotePrice1);
				option.put("goods_promoteprice_2", goods.promotePrice2);
				option.put("goods_promoteprice_3", goods.promotePrice3);
				
				option.put("goods_barcode_1", goods.barcode1);
				option.put("goods_barcode_2", goods.barcode2);
				option.put("goods_barcode_3", goods.barcode3);
				
				option.put("goods_number_1", goods.goodsNumber1);
				option.put("goods_number_2", goods.goodsNumber2);
				option.put("goods_number_3", goods.goodsNumber3);
				
				JSONArray stocks = new JSONArray();
				for(int j=0;j<goods.initStocks.size();j++) {
					JSONObject stock = new JSONObject();
					WarehouseStock warehouseStock = goods.initStocks.get(j);
					// A warehouse stock with id 0 is written without an "id" key.
					if(warehouseStock.id != 0)
						stock.put("id", warehouseStock.id);
					stock.put("depot_id", warehouseStock.depotId);
					stock.put("init_stock", warehouseStock.initStock);
					stock.put("min_stock", warehouseStock.minStock);
					stock.put("max_stock", warehouseStock.maxStock);
					stock.put("goods_price", warehouseStock.goodsPrice);
					stock.put("location_id", warehouseStock.locationId);
					stock.put("remark", warehouseStock.remark);
					
					JSONArray batches = new JSONArray();
					for(int k=0;k<warehouseStock.batchList.size();k++) {
						JSONObject batch = new JSONObject();
						StockBatch stockBatch = warehouseStock.batchList.get(k);
						batch.put("batch", stockBatch.batch);
						batch.put("init_stock", stockBatch.initStock);
						batch.put("production_date_text", stockBatch.productionDateText);
						
						batches.put(batch);
					}
					// "batch_list" is added only when the stock has at least one batch.
					if(batches.length() > 0) {
						stock.put("batch_list", batches);
					}
					
					stocks.put(stock);
				}
				// "init_stock_list" is added only when the option has at least one warehouse
				// stock.
				if(stocks.length() > 0) {
					option.put("init_stock_list", stocks);
				}
				optionsJson.put(option);
			}
			json.put("goods_options", optionsJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}
	
	/**
	 * Reads priceSpecs as it stands and does not parse goodsSpecJson. Specs with quantity 1 are
	 * skipped, and spec_id counts only the kept entries: quantities [1, 2, 3] yield spec_ids 0 and
	 * 1 for the second and third specs.
	 */
	public JSONArray getPriceSpecsJson(){
		JSONArray array = new JSONArray();
		if(priceSpecs.size() == 0||priceSpecs == null)
			return array;
		int count = 0;
		for(int i=0;i<priceSpecs.size();i++){
			
			if(priceSpecs.get(i).quantity==1)
				continue;
			JSONObject json = new JSONObject();
			try {
				json.put("spec_id", count);
				json.put("name", priceSpecs.get(i).name);
				json.put("price", priceSpecs.get(i).price);
				json.put("storage", priceSpecs.get(i).storage);
				json.put("pv", priceSpecs.get(i).pv);
				json.put("sales_base", priceSpecs.get(i).salesBase);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(json);
			count++;
		}
		return array;
	}
	
	/**
	 * Emits one {url} object per entry of shareFigureUrls as it stands; the outer catch turns any
	 * runtime failure into whatever was added before it.
	 */
	public JSONArray getShareFiguresJson(){
		JSONArray array = new JSONArray();
		try {
			if(shareFigureUrls.size() == 0||shareFigureUrls == null)
				return array;
		for(int i=0;i<shareFigureUrls.size();i++){
			JSONObject json = new JSONObject();
			try {
				json.put("url", shareFigureUrls.get(i));
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(json);
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return array;
		
	}
	
	/**
	 * Parses goodsImage when the list is empty; if that yields nothing and figures exist, the
	 * first figure URL is added as the only image. With no images and figures [a.jpg, b.jpg] this
	 * returns [a.jpg], and goodsImageUrls keeps it. The getFigureUrls call may also parse and
	 * replace goodsFigureUrls.
	 */
	public List<String> getImageUrls() {
		if(goodsImageUrls.size() == 0||goodsImageUrls == null){
			try {
				goodsImageUrls = this.parseImageUrls();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(goodsImageUrls.size()==0&&this.getFigureUrls().size()>0){
			goodsImageUrls.add(this.getFigureUrls().get(0));
		}
		return goodsImageUrls;
	}
	
	/**
	 * As in parseFigureJson, "[]" keeps the current goodsImageUrls, and every element must have a
	 * "url" key.
	 */
	public List<String> parseImageUrls() throws JSONException{
		if(!TextUtils.isEmpty(goodsImage)){
			JSONArray array = new JSONArray(goodsImage);
			int size = array.length();
			if(size > 0)
				goodsImageUrls = new ArrayList<String>();
			for(int i=0;i<size;i++){
				JSONObject json = array.getJSONObject(i);
				goodsImageUrls.add(json.getString("url"));
				
			}
			return goodsImageUrls;
		}else
			return new ArrayList<String>();
	}
	
	/**
	 * Same lazy parse as getImageUrls without borrowing a figure when no images exist.
	 */
	public List<String> getImageList() {
		if(goodsImageUrls.size() == 0||goodsImageUrls == null){
			try {
				goodsImageUrls = this.parseImageUrls();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return goodsImageUrls;
	}
	
	/**
	 * Reads priceSpecs directly, so getPriceSpecs must have run to fill it from goodsSpecJson.
	 * When state is above 0, the first spec contributes its marketPrice instead of its price. With
	 * state 1, first spec marketPrice 12 and later prices 8 and 15, the result is "8.00~15.00"; if
	 * minimum and maximum format alike, such as 9.999 and 10.0 both giving "10.00", only that one
	 * value is returned.
	 */
	public String getPriceText() {
		if(specOpen == 1){
			if(state<=0)
				return originalPriceRange;
			else
				return priceRange;
		}
		DecimalFormat df = new DecimalFormat("0.00");
        double minprice = Double.MAX_VALUE;
        double maxprice = 0;
        for(int i=0;i<priceSpecs.size();i++) {
        	if(i==0&&state>0) {
        		if(priceSpecs.get(i).marketPrice > maxprice)
            		maxprice = priceSpecs.get(i).marketPrice;
                if(priceSpecs.get(i).marketPrice < minprice)
                	minprice = priceSpecs.get(i).marketPrice;
        	}else {
        		if(priceSpecs.get(i).price > maxprice)
            		maxprice = priceSpecs.get(i).price;
                if(priceSpecs.get(i).price < minprice)
                	minprice = priceSpecs.get(i).price;
        	}
            
        }
        if(df.format(minprice).equalsIgnoreCase(df.format(maxprice)))
        	return df.format(minprice);
		return df.format(minprice) + "~" + df.format(maxprice);
	}
	
	/**
	 * With specOpen 1 a new empty list is returned and priceSpecs is left as it is.
	 */
	public List<GoodsSpec2> getPriceSpecs() {
		if(specOpen==1)
			return new ArrayList<GoodsSpec2>();
		if(priceSpecs.size()==0||priceSpecs == null){
			try {
				priceSpecs = this.parsePriceSpecs();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return priceSpecs;
	}
	
	/**
	 * Unlike the figure and image parsers, this replaces priceSpecs even for "[]"; a failing
	 * element leaves the specs parsed before it in the field.
	 */
	public List<GoodsSpec2> parsePriceSpecs() throws JSONException{
		if(!TextUtils.isEmpty(goodsSpecJson)){
			priceSpecs = new ArrayList<GoodsSpec2>();
			JSONArray array = new JSONArray(goodsSpecJson);
			int size = array.length();
			for(int i=0;i<size;i++){
				JSONObject json = array.getJSONObject(i);
				priceSpecs.add(new GoodsSpec2(json));
			}
			return priceSpecs;
		}else
			return new ArrayList<GoodsSpec2>();
	}
	
	/**
	 * Names "A" and "B" give "“A” “B” " with a trailing space; with no specs the result is "".
	 */
	public String getQuotedSpecNames() {
		String quotedNames = "";
		for(int i=0;i<priceSpecs.size();i++){
			quotedNames += "“" + priceSpecs.get(i).name + "” ";
		}
		return quotedNames;
	}
	
	/**
	 * Parsing is skipped when StringUtils2.isNullOrEmptyOrNull reports auxiliaryUnits as absent. A
	 * parse error keeps the units read so far, and because the cache is then non-null the string
	 * is not parsed again.
	 */
	public List<Language> getAuxiliaryUnits(){
		if(auxiliaryUnitCache==null) {
			auxiliaryUnitCache = new ArrayList<Language>();
			if(!StringUtils2.isNullOrEmptyOrNull(auxiliaryUnits)) {
				try {
					JSONArray array = new JSONArray(auxiliaryUnits);
					for(int i=0;i<array.length();i++) {
						Language unit = new Language(array.getJSONObject(i));
						auxiliaryUnitCache.add(unit);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return auxiliaryUnitCache;
	}
	
	/**
	 * Parses wxShareFigure only while the list is empty and stores the result in shareFigureUrls.
	 */
	public List<String> getShareFigureUrls() {
		if(shareFigureUrls.size() == 0||shareFigureUrls == null){
			try {
				shareFigureUrls = this.parseShareFigures();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return shareFigureUrls;
	}
	public List<String> parseShareFigures() throws JSONException{

		// A null, empty or literal "null" string yields an empty list; otherwise the field is
		// replaced even when the array is empty, and every element needs a "url" key.
		if(wxShareFigure != null && !wxShareFigure.equals("") && !wxShareFigure.equalsIgnoreCase("null")){
			JSONArray array = new JSONArray(wxShareFigure);
			int size = array.length();
			shareFigureUrls = new ArrayList<String>();
			for(int i=0;i<size;i++){
				JSONObject json = array.getJSONObject(i);
				shareFigureUrls.add(json.getString("url"));
			}
			return shareFigureUrls;
		}else
			return new ArrayList<String>();
	}
	/**
	 * Checks only the first character, so any entry starting with h or H counts as HTTP and
	 * "/storage/a.jpg" returns true; empty entries are skipped and goodsImage is not parsed first.
	 */
	public boolean hasNonHttpImage(){
		for (int i = 0; i < goodsImageUrls.size(); i++) {
			String figure = goodsImageUrls.get(i);
			if(!TextUtils.isEmpty(figure)){
				if(figure.charAt(0)!='h'&&figure.charAt(0)!='H')
					return true;
			}
		}
		return false;
	}
	/**
	 * Same first-character test as hasNonHttpImage, applied to goodsFigureUrls as they stand.
	 */
	public boolean hasNonHttpFigure(){
		for (int i = 0; i < goodsFigureUrls.size(); i++) {
			String figure = goodsFigureUrls.get(i);
			if(!TextUtils.isEmpty(figure)){
				if(figure.charAt(0)!='h'&&figure.charAt(0)!='H')
					return true;
			}
		}
		return false;
	}
}
