/*
 * Shows device models as rows of the item_list_type layout, each with the DEVICEMODENAME text and
 * a picture loaded asynchronously from the PICTURE URI by the shared Universal Image Loader. The
 * constructor initialises the loader singleton and builds display options that cache images in
 * memory and on disc and round their corners. Every row load reports to a DeviceTypeImageListener,
 * which fades an image in the first time its URI finishes loading.
 */
package com.rennetro.pos.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions.Builder;
import com.rennetro.pos.activity.DeviceTypeListActivity;
import com.rennetro.pos.util.ResourceUtil;

import java.util.List;
import java.util.Map;

public final class DeviceTypeAdapter extends BaseAdapter {
	/**
	 * Its record of already shown URIs is static, so it is shared by every adapter instance.
	 */
	private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageListener = new DeviceTypeImageListener();
	private DeviceTypeListActivity activity;
	public com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
	private DisplayImageOptions displayOptions;
	private List<?> items;

	public DeviceTypeAdapter(DeviceTypeListActivity activity, List<?> items) {
		this.activity = activity;
		this.items = items;
		// The loader must be initialised here before any displayImage call in getView.
		this.imageLoader.init(com.nostra13.universalimageloader.core.ImageLoaderConfiguration.createDefault(this.activity));
		
		this.displayOptions = new Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(50))
				.build();
	}
	
	
	public final int getCount() {
		return this.items.size();
	}

	public final Object getItem(int position) {
		return this.items.get(position);
	}

	public final long getItemId(int position) {
		return position;
	}

	public final View getView(int position, View convertView, ViewGroup params) {
		View view;
		if (convertView == null) {
			view = this.activity.getLayoutInflater().inflate(ResourceUtil.getResourceId(this.activity, "layout", "item_list_type"), null);
		} else {
			view = convertView;
		}
		
		//设置项目语
		TextView textView = (TextView) view.findViewById(ResourceUtil.getResourceId(this.activity, "id", "typeTxt"));
		CharSequence deviceMODENAME = (CharSequence) ((Map<?, ?>)this.items.get(position)).get("DEVICEMODENAME");
		textView.setText(deviceMODENAME);
		
		//设置项目图片
		
		 ImageView imageView = (ImageView) view.findViewById(ResourceUtil.getResourceId(activity, "id", "typeImg"));
		 String imageUri = (String) ((Map<?, ?>) this.items.get(position)).get("PICTURE");
		 // Because rows are recycled, one ImageView is asked for new URIs as the list scrolls; the
		 // tag records the latest one.
		 imageView.setTag(imageUri);
		    imageLoader.displayImage(imageUri, imageView, displayOptions, imageListener);
		
		return view;
	}

}
