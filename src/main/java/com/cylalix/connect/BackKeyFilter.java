/*
 * Consumes the back key when its repeat count is 0, so the retry dialog cannot be dismissed that
 * way, and passes every other key on.
 */
package com.cylalix.connect;

import android.content.DialogInterface;
import android.view.KeyEvent;

/** 自定义对话框拦截回退按键 */
final class BackKeyFilter implements DialogInterface.OnKeyListener {
	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode,
                               KeyEvent event){
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
			return true;
		else
			return false;
	}
}
