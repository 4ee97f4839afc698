/*
 * Stand-in for the SwitchButton widget's change listener (com.switchbuttom.widget), which no
 * registry serves: SwitchButton calls it with the new state each time a click toggles it.
 */
package com.switchbuttom.widget;

public interface OnSwitchChangedListener {

	void onSwitchChanged(boolean isChecked);
}
