/*
 * Turns a tree of GoodsCategory objects into a flat, multi-select list of KeyValuePair rows. The
 * constructor runs buildItems, which walks the tree through flattenTypes and then gives every row
 * an unchecked entry in checkedStates. Each row's key is the readable name path and its value the
 * id path. getView draws a checkbox from checkedStates, while toggleSelection and clearSelection
 * keep checkedStates and selectedItems in step and redraw.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obnovia.xunxin.biz.qqcg.R;

import app.model2.GoodsCategory;
import app.model2.KeyValuePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GoodsTypeAdapter extends BaseAdapter {

	Context context;

	List<GoodsCategory> types;
	public List<KeyValuePair> items = null;
	/**
	 * Rows the user has checked, in the order they were toggled on; only toggleSelection and
	 * clearSelection change it.
	 */
	public List<KeyValuePair> selectedItems= new ArrayList<KeyValuePair>();

	/**
	 * Row position to checked flag. getView and toggleSelection read it for each position they
	 * get, so every row needs an entry, which buildItems provides.
	 */
	public HashMap<Integer,Boolean> checkedStates=new HashMap<Integer,Boolean>();

	public GoodsTypeAdapter(Context context, List<GoodsCategory> items){

		this.context = context;
		this.types = items;
		this.items = new ArrayList<KeyValuePair>();
		buildItems();

	}

	/**
	 * Sets every row to unchecked and empties selectedItems, then redraws the list.
	 */
	public void clearSelection(){
		for(int i=0;i<items.size();i++){
			checkedStates.put(i, false);
		}
		selectedItems.clear();
		notifyDataSetChanged();
	}

	public void toggleSelection(int position){

		// Assumes position is a row index that buildItems gave an entry; get would otherwise
		// return null and this call would throw.
		if(checkedStates.get(position).equals(true)){
			checkedStates.put(position, false);
			selectedItems.remove(items.get(position));
		}else{
			checkedStates.put(position, true);
			selectedItems.add(items.get(position));
		}

		notifyDataSetChanged();
	}

	/**
	 * Depth-first: a category with children is added first and then recursed into with its name
	 * and id added to the paths, while a leaf is only added. Names join with ">" and ids with "|".
	 * For example, top-level "Food" (id 3) with leaf child "Fruit" (id 7) gives ("Food", "3") and
	 * then ("Food>Fruit", "3|7"). Rows are appended to this.items, which is not cleared here.
	 */
	public void flattenTypes(List<GoodsCategory> items, String parentName,
			String parentValue){
		for(int i=0;i<items.size();i++){

			// A null or empty children list marks a leaf.
			if(items.get(i).children==null||items.get(i).children.size()==0){//leaf node
				KeyValuePair one = new KeyValuePair();
				if(parentName.equals("")){
					one.value = parentValue + items.get(i).id;
					one.key = parentName + items.get(i).name;
				}
				else{
					one.value = parentValue + "|" + items.get(i).id;
					one.key = parentName + ">" + items.get(i).name;
				}
				this.items.add(one);

			}else{
				if(parentName.equals("")){
					if(parentValue.equals("")){
						KeyValuePair one = new KeyValuePair();
						one.value = String.valueOf(items.get(i).id);
						one.key = items.get(i).name;
						this.items.add(one);
						flattenTypes(items.get(i).children,
								parentName + items.get(i).name, parentValue + items.get(i).id);
					}else{
						KeyValuePair one = new KeyValuePair();
						one.value = parentValue + "|" +
								String.valueOf(items.get(i).id);
						one.key = items.get(i).name;
						this.items.add(one);
						flattenTypes(items.get(i).children,
								parentName + items.get(i).name, parentValue + "|" + items.get(i).id);
					}

				}else{
					if(parentValue.equals("")){
						KeyValuePair one = new KeyValuePair();
						one.value = String.valueOf(items.get(i).id);
						one.key = parentName + ">" + items.get(i).name;
						this.items.add(one);
						flattenTypes(items.get(i).children,
								parentName + ">" + items.get(i).name, parentValue + items.get(i).id);
					}else{
						KeyValuePair one = new KeyValuePair();
						one.value = parentValue + "|" +
								String.valueOf(items.get(i).id);
						one.key = parentName + ">" + items.get(i).name;
						this.items.add(one);
						flattenTypes(items.get(i).children,
								parentName + ">" + items.get(i).name, parentValue + "|" + items.get(i).id);
					}

				}
			}

		}
	}

	@Override
	public int getCount() {
		if(items == null){
			return	0;
		}else{
			return items.size();
		}

	}
	public String getItemName(int position){
		return items.get(position).key;
	}

	/**
	 * flattenTypes only appends rows, so checkedStates is rebuilt afterwards to cover every index
	 * of items, all false.
	 */
	public void buildItems(){
		flattenTypes(types, "", "");
		this.checkedStates=new HashMap<Integer,Boolean>();
		for(int i=0;i<items.size();i++){
			this.checkedStates.put(i, false);
		}
	}

	/**
	 * Returns the position itself as an Integer; row text is read through getItemName or items.
	 */
	@Override
	public Object getItem(int index) {
		return index;
	}

	@Override
	public long getItemId(int index) {
		return 0;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View listItemView = null;
		GoodsTypeViewHolder holder = null;

		if(convertView == null) {
			listItemView = LayoutInflater.from(context).inflate(R.layout.goods_type_list_item, null);
			holder = new GoodsTypeViewHolder();

			holder.nameView = (TextView) listItemView.findViewById(R.id.tv_title);
			holder.checkBox = (CheckBox)listItemView.findViewById(R.id.iv_check_state);
			listItemView.setTag(holder);
		} else {
			listItemView = convertView;
			holder = (GoodsTypeViewHolder) listItemView.getTag();
		}

		// The checkbox only mirrors checkedStates. A change goes through toggleSelection, which
		// redraws the rows.
		holder.checkBox.setChecked(checkedStates.get(position).equals(true));
		holder.nameView.setText(this.items.get(position).key);

		return listItemView;
	}
	public class GoodsTypeViewHolder{

		public CheckBox checkBox;
		TextView nameView;
	}
}
