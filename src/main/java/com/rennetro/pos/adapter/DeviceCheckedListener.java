package com.rennetro.pos.adapter;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.rennetro.pos.util.ResourceUtil;

/**
 * Unchecks the other radios when one is checked. Unchecking itself does nothing.
 */
final class DeviceCheckedListener implements CompoundButton.OnCheckedChangeListener {
	final MyDeviceAdapter adapter;
	private final int position;

	DeviceCheckedListener(MyDeviceAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int i;
		if (isChecked) {
			this.adapter.selectedPosition = this.position;
			// Uncheck every other visible radio button
			for (i = 0; i < this.adapter.items.size(); i++) {
				if (i != this.adapter.selectedPosition) {
					// getChildAt counts visible rows from the top, so the position is offset by the first
					// visible one. It returns null outside the visible rows, and those rows are skipped.
					View childView = this.adapter.listView.getChildAt(i - this.adapter.listView.getFirstVisiblePosition());
					if (childView != null) {
						RadioButton radioButton = (RadioButton) childView.findViewById(ResourceUtil.getResourceId(this.adapter.activity, "id", "radioButton"));
						if (radioButton != null) {
							radioButton.setChecked(false);
						}
					}
				}
			}
			return;
		}
	}
}
