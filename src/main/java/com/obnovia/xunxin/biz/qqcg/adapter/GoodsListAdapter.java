/*
 * Shows goods in a list whose rows let the user edit price, sale price, stock and a profit or cost
 * figure, and collects the changed goods for saving. Text watchers write each edit into the goods
 * object and record it in editedGoods under its goodsId, and getView shows that recorded object in
 * place of the list entry. Touch listeners note the touched row and field and send a message to
 * the handler; when the list is drawn again, getView requests focus on that field. getEditedGoods
 * returns the collected goods and clearEdits drops them.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.broadcast.StorePrefs;
import app.model2.Goods2;
import app.model2.Sale;
import app.util.DeviceUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class GoodsListAdapter extends BaseAdapter
{
	private Context context;
	private List<Goods2> items = new ArrayList<Goods2>();
	/**
	 * Keyed by goodsId as a decimal string; each value, when first added, is the very object taken
	 * from items, which the watchers go on changing.
	 */
	private Hashtable<String, Goods2> editedGoods = new Hashtable<String, Goods2>();
	/**
	 * Shared by every instance and replaced by each constructor. US symbols make the decimal
	 * separator a dot, so Double.valueOf can parse the formatted text back; formatting then
	 * parsing rounds to two places, so "3.456" becomes 3.46.
	 */
	private static DecimalFormat priceFormat;
	private float density;
	/**
	 * Row whose field was last touched, or -1 before any touch; getView reads it to restore focus
	 * after a redraw.
	 */
	private int selectedPosition = -1;
	/**
	 * Field last pressed in that row: 0 price, 1 sale price, 2 stock, 3 profit or cost; any other
	 * value means no focus is restored.
	 */
	private int focusedField = -1;
	
	/**
	 * Receives a message with what set to 1 whenever a touch on any edit field ends.
	 */
	private Handler handler;


	public GoodsListAdapter(Context context, Handler handler)
	{
		this.context = context;
		this.handler = handler;
		priceFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
		density = context.getResources().getDisplayMetrics().density;
		int screenWidth = DeviceUtils.getScreenSize(context).x;
	}

	/**
	 * Copies the recorded goods into a new list in the Hashtable's iteration order, which need not
	 * match the list order.
	 */
	public List<Goods2> getEditedGoods()
	{
		List<Goods2> tempList = new ArrayList<Goods2>();
		Iterator<Goods2> iterator = editedGoods.values().iterator();
		while (iterator.hasNext())
		{
			tempList.add(iterator.next());
		}
		return tempList;
	}

	/**
	 * Keeps the caller's list and sorts it in place so recorded goods come first; Collections.sort
	 * is stable, so each group keeps its earlier order. It does not call notifyDataSetChanged, so
	 * the caller refreshes the list.
	 */
	public void setItems(List<Goods2> items)
	{
		this.items = items;
		Collections.sort(this.items, new PriceComparator());
	}
	

	public int getEditedCount()
	{
		return editedGoods.size();
	}

	/**
	 * Empties the list object passed to setItems itself, not a copy.
	 */
	public void clearItems()
	{
		items.clear();
		notifyDataSetChanged();
	}

	public void clearEdits()
	{
		editedGoods.clear();
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int index)
	{
		return items.get(index);
	}

	@Override
	public long getItemId(int index)
	{
		return 0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent)
	{
		// A fresh row is inflated on every call, so the listeners and the four watchers attached
		// below are the only ones on these views.
		view = LayoutInflater.from(context).inflate(R.layout.batch_edit_goods_listitem, null);

		final GoodsViewHolder goodsViewHolder = new GoodsViewHolder();
		goodsViewHolder.itemLayout = (RelativeLayout)view.findViewById(R.id.litem);
		goodsViewHolder.goodsImage = (ImageView)view.findViewById(R.id.goods_image);
		goodsViewHolder.nameView = (TextView)view.findViewById(R.id.goods_name);
		goodsViewHolder.priceEdit = (EditText)view.findViewById(R.id.goods_price);
		goodsViewHolder.salesPriceEdit = (EditText)view.findViewById(R.id.sales_price);
		goodsViewHolder.storageEdit = (EditText)view.findViewById(R.id.goods_storage);
		goodsViewHolder.profitView = (TextView)view.findViewById(R.id.goods_pv_tv);
		goodsViewHolder.profitView.setText("利润 "+StorePrefs.getInstance().getCurrencySymbol());
		goodsViewHolder.profitEdit = (EditText)view.findViewById(R.id.goods_pv);
		goodsViewHolder.priceLabel = (TextView) view.findViewById(R.id.goods_price_tv);
		goodsViewHolder.priceLabel.setText("定价  " + StorePrefs.getInstance().getCurrencySymbol());
		goodsViewHolder.salesPriceLabel = (TextView) view.findViewById(R.id.sales_price_tv);
		goodsViewHolder.salesPriceLabel.setText("促销价 " + StorePrefs.getInstance().getCurrencySymbol());

		// The profit or cost field appears when pvShowPermission is 1 or the supplier switch is
		// on, and the row is raised to 134 dp; at density 2.0 that is 268 pixels.
		if (StorePrefs.getInstance().getStoreLevels().pvShowPermission == 1 || StorePrefs.getInstance().getSupplierSwitch() == 1)
		{
			if(StorePrefs.getInstance().getSupplierSwitch() == 1){
				goodsViewHolder.profitView.setText("成本 "+StorePrefs.getInstance().getCurrencySymbol());
			}
			goodsViewHolder.profitView.setVisibility(View.VISIBLE);
			goodsViewHolder.profitEdit.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams params = goodsViewHolder.itemLayout.getLayoutParams();
			params.height = (int) (134 * density);
			goodsViewHolder.itemLayout.setLayoutParams(params);
		}
		
		// A recorded edit wins over the list entry, so typed values survive a redraw.
		Goods2 targetGoods = items.get(position);
		if (editedGoods.containsKey("" + targetGoods.goodsId))
		{
			targetGoods = editedGoods.get("" + targetGoods.goodsId);
		}
		
		goodsViewHolder.priceEdit.setText(String.valueOf(targetGoods.goodsPrice));
		// The row position travels in the tag so the touch listener and the price watcher can find
		// the row.
		goodsViewHolder.priceEdit.setTag(position);
		goodsViewHolder.priceEdit.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View arg0, MotionEvent event)
			{
				// ACTION_DOWN notes the field, and ACTION_UP notes the row and sends the message;
				// returning false leaves the touch to the EditText, which still takes focus and
				// places the cursor.
				if(event.getAction() == MotionEvent.ACTION_UP){
					selectedPosition = (Integer)arg0.getTag();
					Message mMessage = new Message();
					mMessage.what = 1;
					handler.sendMessage(mMessage);
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					focusedField = 0;
				}	
				return false;
			}
		});
		// A sale price is shown only for goods with state above 0 and a newPrice other than -1,
		// where -1 means no sale price; in every other case newPrice is set to -1 on the goods
		// object during binding, without the goods being recorded as edited.
		if (targetGoods.state > 0)
		{
			
			if(targetGoods.promotion != null && targetGoods.promotion.newPrice != -1){
				
				goodsViewHolder.salesPriceEdit.setText(String.valueOf(targetGoods.promotion.newPrice));
			}else{
				
				if(targetGoods.promotion != null){
					targetGoods.promotion.newPrice = -1;
				}
				goodsViewHolder.salesPriceEdit.setText("");
			}
		}
		else
		{
			if (targetGoods.promotion != null)
			{
				targetGoods.promotion.newPrice = -1;
			}
			goodsViewHolder.salesPriceEdit.setText("");
		}
		goodsViewHolder.salesPriceEdit.setTag(position);
		goodsViewHolder.salesPriceEdit.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){
					selectedPosition = (Integer)arg0.getTag();
					Message mMessage = new Message();
					mMessage.what = 1;
					handler.sendMessage(mMessage);
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					focusedField = 1;
				}				
				return false;
			}
		});
		// The watcher keeps a sale price below goodsPv out of the goods, so that a higher one can
		// still be typed digit by digit. Once the field loses focus such a price reverts to the
		// previous sale price or to empty, unless the list no longer shows this row's goods there.
		final long rowGoodsId = targetGoods.goodsId;
		goodsViewHolder.salesPriceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (position >= items.size() || items.get(position).goodsId != rowGoodsId) return;
				Goods2 targetGoods = editedGoods.containsKey(""+items.get(position).goodsId) ? editedGoods.get(""+items.get(position).goodsId):items.get(position);
				String salePrice = goodsViewHolder.salesPriceEdit.getText().toString();
				// A lone "." is skipped because Double.valueOf cannot parse it; the typed price is
				// rounded to two places before it is compared with goodsPv.
				if(!hasFocus && !TextUtils.isEmpty(salePrice) && !salePrice.equalsIgnoreCase(".")
						&& Double.valueOf(priceFormat.format(Double.valueOf(salePrice))) < targetGoods.goodsPv){
					if(targetGoods.promotion.newPrice == -1)
						goodsViewHolder.salesPriceEdit.setText("");
					else
						goodsViewHolder.salesPriceEdit.setText(""+targetGoods.promotion.newPrice);
				}
			}
		});

		int storage = targetGoods.goodsStorage;
		// A stock of -1 is shown as an empty field, and the stock watcher turns an empty field
		// back into -1.
		if(storage == -1)
		{
			goodsViewHolder.storageEdit.setText("");
		}
		else
		{
			goodsViewHolder.storageEdit.setText(String.valueOf(storage));
		}
		goodsViewHolder.storageEdit.setTag(position);
		goodsViewHolder.storageEdit.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){
					selectedPosition = (Integer)arg0.getTag();
					Message mMessage = new Message();
					mMessage.what = 1;
					handler.sendMessage(mMessage);
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					focusedField = 2;
				}			
				return false;
			}
		});
		// With the supplier switch on, goodsPv is treated as cost and the field shows price minus
		// cost; a cost above the price is first lowered to the price, so price 10 with cost 12
		// shows 0.0. Without the switch the field shows goodsPv itself.
		if(StorePrefs.getInstance().getSupplierSwitch() == 1){
			if(targetGoods.goodsPrice < targetGoods.goodsPv){
				targetGoods.goodsPv = (targetGoods.goodsPrice)/1.0;
			}			
			goodsViewHolder.profitEdit.setText(String.valueOf(targetGoods.goodsPrice - targetGoods.goodsPv));
		}else{			
			goodsViewHolder.profitEdit.setText(String.valueOf(targetGoods.goodsPv));
		}
		
		goodsViewHolder.profitEdit.setTag(position);
		goodsViewHolder.profitEdit.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){
					selectedPosition = (Integer)arg0.getTag();
					Message mMessage = new Message();
					mMessage.what = 1;
					handler.sendMessage(mMessage);
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					focusedField = 3;
				}				
				return false;
			}
		});

		// Writes one field back to the goods for its row. index uses the same 0 to 3 numbering as
		// focusedField. Every change taken puts the goods into editedGoods, even when the value is
		// unchanged.
		class PriceTextWatcher implements TextWatcher
		{
			private GoodsViewHolder holder;
			private int index;

			public PriceTextWatcher(GoodsViewHolder holder, int index)
			{
				this.holder = holder;
				this.index = index;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if (s == null) return;

				if (index == 0)
				{
					// Each branch reads the row from its own EditText's tag and takes the recorded
					// object for that goods when there is one, so repeated edits keep changing a
					// single object.
					int position = (Integer) holder.priceEdit.getTag();
					Goods2 targetGoods = editedGoods.containsKey(""+items.get(position).goodsId) ? editedGoods.get(""+items.get(position).goodsId) : items.get(position);
					String price = s.toString();

					// Clearing the price zeroes both the price and goodsPv.
					if (TextUtils.isEmpty(price))
					{
						targetGoods.goodsPrice = 0;
						targetGoods.goodsPv = 0;
					}
					else
					{
						
						// A lone "." is left unrecorded until more is typed; a leading dot gets a
						// zero in front, so ".5" is read as 0.5.
						if(price.equalsIgnoreCase("."))
							return;
						
						if(price.indexOf(".")==0){
							
							price="0"+price;
						}
						if (targetGoods.promotion == null)
						{
							targetGoods.promotion = new Sale();
						}
						targetGoods.goodsPrice = Double.valueOf(priceFormat.format(Double.valueOf(price)));
					}
					editedGoods.put(targetGoods.goodsId+"", targetGoods);
				}
				else if(index == 1)
				{
					int position = (Integer) holder.salesPriceEdit.getTag();
					Goods2 targetGoods = editedGoods.containsKey(""+items.get(position).goodsId) ? editedGoods.get(""+items.get(position).goodsId):items.get(position);
					String salePrice = s.toString();
					
					// An empty sale field stores -1, meaning no sale price.
					if(TextUtils.isEmpty(salePrice))
					{
						targetGoods.promotion.newPrice = -1;
					}
					else
					{
						if(salePrice.equalsIgnoreCase("."))
							return;
						if(salePrice.indexOf(".")==0){
							
							salePrice="0"+salePrice;
						}
						if (targetGoods.promotion == null)
						{
							targetGoods.promotion = new Sale();
						}
						double newPrice = Double.valueOf(priceFormat.format(Double.valueOf(salePrice)));
						// A sale price below goodsPv is not taken; the field reverts when it loses
						// focus (see the focus listener above).
						if(newPrice < targetGoods.goodsPv){
							return;
						}else
						{
							// A taken sale price always leaves state above 0 (1 or 4), so getView
							// shows it again on the next bind.
							if (targetGoods.state == 1 || targetGoods.state == 2)
							{
								targetGoods.state = 1;
							}else{
								targetGoods.state = 4;
							}
							targetGoods.promotion.newPrice = newPrice;
						}
					}
					editedGoods.put(targetGoods.goodsId+"", targetGoods);
				}
				else if(index == 2)
				{
					int position = (Integer) holder.storageEdit.getTag();
					Goods2 targetGoods = editedGoods.containsKey(""+items.get(position).goodsId) ? editedGoods.get(""+items.get(position).goodsId):items.get(position);
					String storageStr = s.toString();
					int storageValue = -1;
					
					// An empty stock field is stored as -1, the value getView shows as empty.
					if(TextUtils.isEmpty(storageStr))
					{
						storageValue = -1;
					}
					else
					{
						if(storageStr.equalsIgnoreCase("."))
							return;
						if(storageStr.indexOf(".")==0){
							
							storageStr="0"+storageStr;
						}
						// The field takes a decimal point; a decimal stock keeps its whole part, so
						// "40.5" gives 40.
						storageValue = Double.valueOf(storageStr).intValue();
					}
					targetGoods.goodsStorage = storageValue;
					editedGoods.put(targetGoods.goodsId+"", targetGoods);
				}else if(index == 3){
					
					int position = (Integer) holder.profitEdit.getTag();
					Goods2 targetGoods = editedGoods.containsKey(""+items.get(position).goodsId) ? editedGoods.get(""+items.get(position).goodsId):items.get(position);
					String profitValue = s.toString();					
					double profit = 0;
					// With the supplier switch on, the field holds the margin and goodsPv holds
					// the cost, so goodsPv becomes price minus the typed margin: price 10 with 3
					// typed gives 7, and an empty field gives the full price, that is, zero
					// margin. Without the switch the typed value, or 0 when empty, becomes
					// goodsPv.
					if(TextUtils.isEmpty(profitValue))
					{
						if (StorePrefs.getInstance().getSupplierSwitch() == 1)
						{
							profit = targetGoods.goodsPrice;
						}
						else
						{
							profit = 0;
						}
					}
					else
					{
						if(profitValue.equalsIgnoreCase("."))
							return;
						
						if(profitValue.indexOf(".")==0){
							
							profitValue="0"+profitValue;
						}
						
						if (targetGoods.promotion == null)
						{
							targetGoods.promotion = new Sale();
						}					
						profit = Double.valueOf(priceFormat.format(Double.valueOf(profitValue)));
						if (StorePrefs.getInstance().getSupplierSwitch() == 1)
							profit = targetGoods.goodsPrice - profit;
					}
					targetGoods.goodsPv = profit;
					editedGoods.put(targetGoods.goodsId+"", targetGoods);
				}
			}
		}
		
		// The watchers are added only after every field has its starting text, so filling the row
		// does not record the goods as edited.
		goodsViewHolder.priceEdit.addTextChangedListener(new PriceTextWatcher(goodsViewHolder, 0));
		goodsViewHolder.salesPriceEdit.addTextChangedListener(new PriceTextWatcher(goodsViewHolder, 1));
		goodsViewHolder.storageEdit.addTextChangedListener(new PriceTextWatcher(goodsViewHolder, 2));
		goodsViewHolder.profitEdit.addTextChangedListener(new PriceTextWatcher(goodsViewHolder, 3));
		// A figure list that fails to parse, is null or is empty shows the default goods image;
		// otherwise only the first entry is loaded.
		List<String> list = new ArrayList<String>();
		try
		{
			list = targetGoods.parseFigureJson();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		if(list!=null&&list.size()>0)
		{
			ImageLoader.getInstance().displayImage(list.get(0), goodsViewHolder.goodsImage,XunXinBizApplication.getInstance().goodsImageOptions);
		}
		else
		{
			goodsViewHolder.goodsImage.setImageResource(R.drawable.commom_goods);
		}
		
		goodsViewHolder.nameView.setText(targetGoods.goodsName);		
		// After a redraw, the row last touched asks for focus on the field last pressed.
		if(selectedPosition!=-1){
			
			if(selectedPosition == position){
				
				EditText et;
				if(focusedField == 0)
				{
					et = goodsViewHolder.priceEdit;
				}
				else if(focusedField == 1)
				{
					et = goodsViewHolder.salesPriceEdit;
				}
				else if(focusedField == 2)
				{
					et = goodsViewHolder.storageEdit;
				}
				else if(focusedField == 3)
				{
					et = goodsViewHolder.profitEdit;
				}
				else
				{
					return view;
				}
				et.requestFocus();	
			}
		}
		return view;
	}

	
	/**
	 * Views of one row, used by the listeners and watchers created in getView; it is not stored as
	 * the row's tag.
	 */
	static class GoodsViewHolder
	{
		public RelativeLayout itemLayout;
		ImageView goodsImage;
		TextView nameView;
		EditText priceEdit;
		EditText salesPriceEdit;
		EditText storageEdit;
		EditText profitEdit;
		TextView priceLabel;
		TextView salesPriceLabel;
		TextView profitView;
	}
	
	// Puts edited goods ahead of unedited ones
	class PriceComparator implements Comparator<Goods2> {

		/**
		 * Returns 0 when both or neither are recorded, so the stable sort keeps their relative
		 * order.
		 */
		@Override
		public int compare(Goods2 lhs, Goods2 rhs) {
			
			if(editedGoods.containsKey(lhs.goodsId+""))
			{
				if(!editedGoods.containsKey(rhs.goodsId+""))
					return -1;
			}
			else
			{
				if(editedGoods.containsKey(rhs.goodsId+""))
					return 1;
			}
			return 0;
		}
	}
}
