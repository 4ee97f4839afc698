/*
 * Holds one ticket row's views, so ResignTicketAdapter.getView can fill recycled rows without
 * looking the views up again. The adapter sets the package-private fields after construction.
 */
package com.rennetro.pos.adapter;

import android.widget.Button;
import android.widget.TextView;

public final class ResignViewHolder{
	final ResignTicketAdapter adapter;
	TextView timeText;
	TextView cardNoText;
	TextView amountText;
	TextView reasonText;
	Button resignButton;
	
	public ResignViewHolder(ResignTicketAdapter adapter) {
		this.adapter = adapter;
	}
}
