/*
 * Holds a store staff member read from JSON, extending MemberInfo with a staff id, role,
 * permission flags, a description and a mall value.
 */
package app.model2;

import org.json.JSONObject;

public class Seller extends MemberInfo {
	public int sellerId = 0;//店员id
	public String sellerName = "";//店员名称 手机号
	public String sellerRole = "";//店员角色
	public int isServer = 0;//是否客服
	/**
	 * The JSON constructor does not read remark, so it stays "".
	 */
	public String remark = "";//备注名
	public int isAdmin = 0;//是否管理员
	public int allowOrder = 0;//权限 允许下单
	public int allowStore = 0;//权限 允许出入库
	public int isConsult = 0;//是否接受商品咨询

	public String description = "";//介绍
	public int mall = 0;

	public Seller() {

	}

	/**
	 * super(json) fills the MemberInfo fields first, then the staff keys are read in order. Any
	 * exception stops at that key, leaving it and later staff fields at defaults while the
	 * inherited fields stay set.
	 */
	public Seller(JSONObject json) {
		super(json);

		try {
			if(json.isNull("seller_id")==false) this.sellerId = json.getInt("seller_id");
			if(json.isNull("seller_name")==false) this.sellerName = json.getString("seller_name");
			if(json.isNull("seller_role")==false) this.sellerRole = json.getString("seller_role");
			if(json.isNull("isserver")==false) this.isServer = json.getInt("isserver");
			if(json.isNull("is_admin")==false) this.isAdmin = json.getInt("is_admin");
			if(json.isNull("allow_order")==false) this.allowOrder = json.getInt("allow_order");
			if(json.isNull("allow_store")==false) this.allowStore = json.getInt("allow_store");
			if(json.isNull("is_consult")==false) this.isConsult = json.getInt("is_consult");
			if(json.isNull("description")==false) this.description = json.getString("description");
			if(json.isNull("mall")==false) this.mall = json.getInt("mall");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
