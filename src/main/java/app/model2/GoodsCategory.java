/*
 * Holds one goods category node read from JSON. It also carries tree and view state that the JSON
 * constructor leaves unset: depth, childCount, position, selected, children, parent and view.
 */
package app.model2;

import android.widget.LinearLayout;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品分类
 *
 */
public class GoodsCategory {
	public int memberId;//商家id
	public int storeId;//店铺id
	/**
	 * id and parentId both start at -1, which stays when the JSON does not supply them.
	 */
	public int id = -1;//商品分类id
	public int memberParentId = 0;
	public int parentId = -1;//父分类id
	public int sort = 0;//排序
	public int deleted = 0;//删除
	public String name = "";//名称
	public int depth = 0;//深度
	public int childCount = 0;//子分类数量
	public int position = 0;//自定义的当前position
	public boolean selected;//被选中
	/**
	 * children and parent start as null, so code that walks the tree must check for null.
	 */
	public List<GoodsCategory> children = null;//子节点
	public GoodsCategory parent = null;//父节点
	public LinearLayout view = null;//对应的LinearLayout

	public GoodsCategory() {

	}

	/**
	 * Keys use a gc_ prefix except store_id and isdelete. Absent or null keys keep defaults. A
	 * value that can't be read as the field's type throws, leaving that field and the ones after
	 * it at their defaults.
	 */
	public GoodsCategory(JSONObject json) {
		try {
			if(json.isNull("gc_mb_id")==false) this.memberId = json.getInt("gc_mb_id");
			if(json.isNull("gc_id")==false) this.id = json.getInt("gc_id");
			if(json.isNull("gc_mb_parent_id")==false) this.memberParentId = json.getInt("gc_mb_parent_id");
			if(json.isNull("gc_parent_id")==false) this.parentId = json.getInt("gc_parent_id");
			if(json.isNull("store_id")==false) this.storeId = json.getInt("store_id");
			if(json.isNull("gc_sort")==false) this.sort = json.getInt("gc_sort");
			if(json.isNull("isdelete")==false) this.deleted = json.getInt("isdelete");
			if(json.isNull("gc_name")==false) this.name = json.getString("gc_name");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
