/*
 * Binds a list of ticket maps to rows that show the time, the masked card number, the amount, the
 * rollback reason and a re-sign button. getView reuses recycled rows through a ResignViewHolder
 * kept in the view tag. It reads the "DATETIME", "CARDNO", "TRANSAMT", "REASON", "PICPATH" and
 * "LOGNO" keys from the row's map, and attaches a fresh ResignClickListener that carries that
 * row's values.
 */
package com.rennetro.pos.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.rennetro.pos.activity.ResignTicketListActivity;
import com.rennetro.pos.util.ResourceUtil;

import java.util.List;
import java.util.Map;

public final class ResignTicketAdapter extends BaseAdapter {
	
	ResignTicketListActivity activity;
	/**
	 * Raw list. Each element is cast to a Map whose values are Strings, so another element type
	 * throws a ClassCastException.
	 */
	private List tickets;
	
	public ResignTicketAdapter(ResignTicketListActivity activity,List data) {
		this.activity = activity;
		tickets = data;
	}
	
	@Override
	public final int getCount() {
		return tickets.size();
	}
	
	@Override
	public final Object getItem(int position) {
		return tickets.get(position);
	}
	
	@Override
	public final long getItemId(int position) {
		// The id is only the position, so it changes whenever the list order changes.
		return position;
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ResignViewHolder holder;
		// Only a new row inflates the layout and looks up its views. A recycled row gets its
		// holder back from the tag.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					ResourceUtil.getResourceId(activity,"layout","item_resign_ticket"), null);
			holder = new ResignViewHolder(this);		
			holder.timeText = (TextView) convertView.findViewById(ResourceUtil.getResourceId(activity, "id", "timeText"));
			holder.cardNoText = (TextView) convertView.findViewById(ResourceUtil.getResourceId(activity, "id", "cardNoText"));
			holder.amountText = (TextView) convertView.findViewById(ResourceUtil.getResourceId(activity, "id", "amountText"));
			holder.reasonText = (TextView) convertView.findViewById(ResourceUtil.getResourceId(activity, "id", "reasonText"));
			holder.resignButton = (Button) convertView.findViewById(ResourceUtil.getResourceId(activity, "id", "resignBtn"));
			convertView.setTag(holder);
		} else {
			holder = (ResignViewHolder) convertView.getTag();
		}
		String amount = (String) ((Map) tickets.get(position)).get("TRANSAMT");
		String picpath = (String) ((Map) tickets.get(position)).get("PICPATH");
		String logNo = (String) ((Map) tickets.get(position)).get("LOGNO");
		holder.timeText.setText((CharSequence) ((Map) tickets.get(position)).get("DATETIME"));
		
		String cardNo = (String) ((Map) tickets.get(position)).get("CARDNO");
		// The card number needs at least four characters, or substring throws. "6222021234567890"
		// shows as "6222********7890", and the number of asterisks is the same whatever the
		// length.
		String cardPrefix = cardNo.substring(0, 4);
		int length = cardNo.length();
		String cardSuffix = cardNo.substring(length - 4, length);
		String maskedCardNo = cardPrefix + "********" + cardSuffix;
		holder.cardNoText.setText(maskedCardNo);
		holder.amountText.setText(amount+"元");
		holder.reasonText.setText("回退理由:"+(String) ((Map) tickets.get(position)).get("REASON"));
		// A new listener on each bind replaces the one a recycled row had for its earlier ticket.
		holder.resignButton.setOnClickListener(new ResignClickListener(this,logNo, picpath,amount));
		return convertView;
	}

}
