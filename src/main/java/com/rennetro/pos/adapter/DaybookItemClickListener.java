/*
 * Opens SmallTicketAcitivity for one daybook row when its detail button is clicked, passing the
 * masked card number and display time captured at bind time, plus the log number read from the
 * clicked view's tag.
 */
package com.rennetro.pos.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rennetro.pos.activity.SmallTicketAcitivity;

final class DaybookItemClickListener implements View.OnClickListener {
	final DaybookAdapter adapter;
	private final char[] cardChars;
	private final String date;

	DaybookItemClickListener(DaybookAdapter adapter, char[] cardChars, String date) {
		this.adapter = adapter;
		this.cardChars = cardChars;
		this.date = date;
	}

	public final void onClick(View v) {
		// Requires a tag on the clicked view; DaybookAdapter sets it to the row's LOGNO.
		String logNo = v.getTag().toString();
		Intent intent = new Intent();
		intent.setClass(adapter.activity, SmallTicketAcitivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("cardNo", String.valueOf(this.cardChars, 0, this.cardChars.length));
		bundle.putString("date", this.date);
		bundle.putString("logo", logNo);
		intent.putExtras(bundle);
		adapter.activity.startActivity(intent);
	}
}
