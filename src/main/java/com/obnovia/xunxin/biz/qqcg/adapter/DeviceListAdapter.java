/*
 * Shows the saved devices held by DeviceDao (name, address and a default flag) and lets the user
 * make a device the default or delete it. A tap clears the store's default, marks the tapped
 * entry, then reloads every device from the store into the list through setDevices. A long press
 * opens a ConfirmDialog. Confirming deletes the entry by id and reloads the list the same way.
 * When nothing is left, it disables and greys out the button passed to the constructor. After each
 * change the shown list is rebuilt from DeviceDao rather than edited in place.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.print.DeviceDao;

import app.model2.OptionEntry;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * The empty list is only a starting value; the constructor replaces it with the caller's list.
	 */
	private List<OptionEntry> devices = new ArrayList<OptionEntry>();
	private DeviceDao deviceStore;
	private Button button;

	public DeviceListAdapter(Context context, List<OptionEntry> devices, Button button) {
		this.context = context;
		this.devices  = devices;
		this.button = button;
		// Every tap and delete writes through this store, and the list is then read back from it.
		deviceStore = new DeviceDao(context);
	}

	/**
	 * Replaces the list reference and notifies the ListView so it rebinds every visible row; both
	 * click handlers call this after reloading from the store.
	 */
	public void setDevices(List<OptionEntry> list)
	{
		this.devices = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return devices.size();
	}

	public Object getItem(int position) {
		return devices.get(position);
	}

	public long getItemId(int position) {
		// The row id is just the position, so ids change when rows are deleted.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated only when there is no recycled view. The holder is kept in the
		// view's tag so later binds skip findViewById.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);                
			convertView = inflater.inflate(R.layout.devicelist_item,null);
			holder = new ViewHolder();
			holder.itemLayout = (RelativeLayout)convertView.findViewById(R.id.device_item);
			holder.selectedIcon = (ImageView) convertView.findViewById(R.id.iv_deviceSelected);
			holder.nameText = (TextView) convertView.findViewById(R.id.tv_deviceName);
			holder.addressText = (TextView) convertView.findViewById(R.id.tv_deviceAddress);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		OptionEntry device = devices.get(position);
		// The icon is set in both cases because a recycled row may still show another device's
		// selection state.
		if(device.isDefault())
		{
			holder.selectedIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.deviceselected));
		}else{
			holder.selectedIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.devicedisselected));
		}

		holder.nameText.setText(device.getDeviceName());
		holder.addressText.setText(device.getAddress());


		// Listeners are set again on every bind so that a recycled row's handlers use the position
		// it is bound to now.
		holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				final ConfirmDialog confirmDialog = new ConfirmDialog(context,DeviceListAdapter.class.getSimpleName(),1);
				confirmDialog.setMessage("确认删除  (删除后将不可恢复)？");
				confirmDialog.setTitle("");
				confirmDialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
					@Override
					public void onClick() {
						// The entry is looked up by the position captured when the row was bound,
						// at the moment the user confirms.
						OptionEntry option = devices.get(position);
						deviceStore.deleteDevice(option.getId());
						devices = deviceStore.getAllDevices();
						setDevices(devices);
						// A null or empty reload disables the button and restyles it with the
						// disable drawable and a grey text color.
						if(devices==null||devices.size()==0){
							button.setEnabled(false);
							// View.setBackground exists only from API 16 (JELLY_BEAN), so older
							// devices take the setBackgroundDrawable branch.
							if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.JELLY_BEAN) {
								button.setBackground(context.getResources().getDrawable(R.drawable.disable));
							}else{
								button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.disable));
							}
							button.setTextColor(Color.parseColor("#9c9c9c"));
						}
						confirmDialog.dismiss();
					}
				},"确定");
				confirmDialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
					@Override
					public void onClick() {
						confirmDialog.dismiss();
					}
				},"取消");
				confirmDialog.show();
				// Returning true consumes the long press, so the tap listener below does not
				// run when the finger lifts.
				return true;
			}
		});

		holder.itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The store's default is cleared before the tapped entry is set. The reload then
				// makes each row's icon follow the store's flags.
				deviceStore.clearDefaultDevice();
				deviceStore.setDefaultDevice(devices.get(position));
				devices = deviceStore.getAllDevices();
				setDevices(devices);
			}
		});
		return convertView;
	}

	/**
	 * Caches the four child views of one row so rebinding only sets their content.
	 */
	public final class ViewHolder {
		private ImageView selectedIcon;
		private TextView nameText;
		private TextView addressText;
		private RelativeLayout itemLayout;
	}
}
