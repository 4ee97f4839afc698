/*
 * Handler for the signature screen that logs each message's obj. When obj reads dealing, it swaps
 * in the dealing layout and starts the upload via ShowSignatureActivity.
 */
package com.rennetro.pos.activity;

import android.os.Handler;
import android.os.Message;

import com.rennetro.pos.util.ResourceUtil;

final class ShowSignatureHandler extends Handler
{
	final ShowSignatureActivity activity;
	
	ShowSignatureHandler(final ShowSignatureActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void handleMessage(Message message)
	{
		System.out.println("handler******"+message.obj);
		// The null check comes first, so messages without obj are only printed and ignored.
		if(message.obj!=null && "dealing".equals(message.obj.toString()))
		{
			// The dealing layout is in place before startUploading runs.
			this.activity.setContentView(ResourceUtil.getResourceId(this.activity, "layout", "dealing"));
			ShowSignatureActivity.startUploading(this.activity);
		}
	}
}
