/*
 * Lists the user's bound devices in item_my_device rows, each showing DEVICENO, an image from
 * IMAGEPATH and an unbind button that is live only when ISFIRST is 0. In selection mode every row
 * shows a radio button, checked for the ISFIRST 1 device, and a DeviceCheckedListener records the
 * picked position in selectedPosition and unchecks the other visible rows through listView.
 * Outside selection mode the ISFIRST 1 row shows the firstButton marker instead. Unbinding runs
 * through RemoveDeviceClickListener, which reads items and activity from this adapter.
 */
package com.rennetro.pos.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions.Builder;
import com.rennetro.pos.R;
import com.rennetro.pos.activity.MyDevicesActivity;
import com.rennetro.pos.util.ResourceUtil;

import java.util.List;
import java.util.Map;

public final class MyDeviceAdapter extends BaseAdapter {
	/**
	 * Starts at 0; DeviceCheckedListener sets it when a radio button is checked.
	 */
	public int selectedPosition;
	/**
	 * Read by getView for each row, so a change takes effect as rows are next built.
	 */
	public boolean selectionMode;
	public List<?> items;
	public com.nostra13.universalimageloader.core.ImageLoader imageLoader;
	MyDevicesActivity activity;
	private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageListener;
	private DisplayImageOptions displayOptions;
	private View currentItemView;
	/**
	 * Kept so DeviceCheckedListener can reach the rows on screen.
	 */
	ListView listView;

	public MyDeviceAdapter(MyDevicesActivity activity, List<?> items, ListView listView) {
		this.imageListener = new MyDeviceImageListener();
		this.imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		this.selectedPosition = 0;
		this.activity = activity;
		this.items = items;
		this.listView = listView;
		this.selectionMode = false;
		this.imageLoader.init(com.nostra13.universalimageloader.core.ImageLoaderConfiguration.createDefault(this.activity));
		this.displayOptions = new Builder().cacheInMemory().cacheOnDisc().displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(10)).build();
	}

	public final int getCount() {
		return this.items.size();
	}

	public final Object getItem(int position) {
		return this.items.get(position);
	}

	public final long getItemId(int position) {
		return (long) position;
	}

	public final View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is never reused, so no listener or
		// colour from an earlier position carries over.
		MyDeviceViewHolder holder = new MyDeviceViewHolder(this);
		this.currentItemView = this.activity.getLayoutInflater().inflate(ResourceUtil.getResourceId(this.activity, "layout", "item_my_device"), null);
		holder.termIdText = (TextView) this.currentItemView.findViewById(ResourceUtil.getResourceId(this.activity, "id", "termId"));
		holder.radioButton = (RadioButton) this.currentItemView.findViewById(ResourceUtil.getResourceId(this.activity, "id", "radioButton"));
		holder.firstButton = (Button) this.currentItemView.findViewById(ResourceUtil.getResourceId(this.activity, "id", "isFisrtButton"));
		holder.icon = (ImageView) this.currentItemView.findViewById(ResourceUtil.getResourceId(this.activity, "id", "typeImg"));
		holder.removeButton = (Button) this.currentItemView.findViewById(ResourceUtil.getResourceId(this.activity, "id", "removeBtn"));
		this.currentItemView.setTag(holder);
		
		String imageUri = (String) ((Map) this.items.get(position)).get("IMAGEPATH");
		holder.icon.setTag(imageUri);
		this.imageLoader.displayImage(imageUri, holder.icon, this.displayOptions, this.imageListener);
		//设置终端id
		holder.termIdText.setText((CharSequence)((Map) this.items.get(position)).get("DEVICENO"));
		String deviceId = (String)((Map)this.items.get(position)).get("ISFIRST");
		// Any ISFIRST other than 0 gets orange text and no click listener, so that device cannot
		// be unbound from here.
		if(deviceId.equals("0")) {
			holder.removeButton.setText("解除绑定");
			holder.removeButton.setOnClickListener(new RemoveDeviceClickListener(this, position));
			
		} else {
			holder.removeButton.setTextColor(this.activity.getResources().getColor(R.color.forget_pwd_orange));
			holder.removeButton.setText("不可解绑");
		}
		
		
		
		if (this.selectionMode) {
			holder.firstButton.setVisibility(View.GONE);
			holder.radioButton.setVisibility(View.VISIBLE);
			holder.radioButton.setFocusable(false);
			String str = (String) ((Map) this.items.get(position)).get("ISFIRST");
			if (str.equals("1")) {
				// The check state is set before the listener is attached, so this initial
				// setChecked does not fire DeviceCheckedListener and reset selectedPosition.
				holder.radioButton.setChecked(true);
			} else {
				holder.radioButton.setChecked(false);
			}
			holder.radioButton.setOnCheckedChangeListener(new DeviceCheckedListener(this, position));
		} else {
			String isFirst = (String) ((Map) this.items.get(position)).get("ISFIRST");
			if (isFirst.equals("1")) {
				holder.firstButton.setVisibility(View.VISIBLE);
				holder.radioButton.setVisibility(View.GONE);
			} else {
				holder.firstButton.setVisibility(View.GONE);
				holder.radioButton.setVisibility(View.GONE);
			}
		}
		return this.currentItemView;
	}

}
