/*
 * Holds the five widgets of one device row found in MyDeviceAdapter.getView, stored as the row's
 * tag, plus the owning adapter.
 */
package com.rennetro.pos.adapter;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

public final class MyDeviceViewHolder {
	final MyDeviceAdapter adapter;
	public RadioButton radioButton;
	public Button firstButton;
	public TextView termIdText;
	public ImageView icon;
	public Button removeButton;

	public MyDeviceViewHolder(MyDeviceAdapter a) {
		this.adapter = a;
	}
}
