/*
 * Binds a list of transaction maps to rows of the item_daybook layout, one map per row. getView
 * reads SYSDAT, CRDNO, TXNAMT and LOGNO from the row's map, reformats the time, masks the card
 * number and splits the amount into whole and fractional parts. Each row's detail button gets a
 * DaybookItemClickListener carrying the masked card number and formatted time, while LOGNO goes
 * into the button tag, which the listener reads on click to open the ticket screen.
 */
package com.rennetro.pos.adapter;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lorrerex.audio.decode.ByteUtil;
import com.rennetro.pos.util.ResourceUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class DaybookAdapter extends BaseAdapter {
	private Handler handler = new DaybookHandler(this);
	Activity activity;
	/**
	 * Raw list; each element must be a Map keyed by the field names read in getView.
	 */
	public List items;

	public DaybookAdapter(Activity activity, List<?> items) {
		this.activity = activity;
		this.items = items;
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
		// A recycled row is refilled in full below, so every text and the button listener are
		// overwritten for the new position.
		if (convertView == null) {
			view = this.activity.getLayoutInflater().inflate(ResourceUtil.getResourceId(this.activity, "layout", "item_daybook"), null);
		} else {
			view = convertView;
		}
		//获取消费时间
		String time0 = (String)((Map<?, ?>)items.get(position)).get("SYSDAT"); 
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = null;
		try{
			// SYSDAT is expected as fourteen digits in yyyyMMddHHmmss form; it is parsed here and
			// reformatted below as yyyy-MM-dd HH:mm:ss.
			date = sdf.parse(time0);
		}catch(ParseException e){
			Log.e("DaybookAdapter", e.getMessage());
		}
		
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		String time2 = time.format(date);
		TextView textView = (TextView) view.findViewById(ResourceUtil.getResourceId(this.activity, "id", "date"));
		
		textView.setText(time2);
		//获取卡号，并屏蔽除首尾各4位以外的数字
		String cardno = (String)((Map<?, ?>)items.get(position)).get("CRDNO");
		char cardNoArray[] = cardno.toCharArray();
		// Keeps the first and last four characters and stars the rest: a 16-digit number keeps
		// indexes 0-3 and 12-15, so 8 stars fill indexes 4-11. A number of 8 or fewer characters
		// is left as is.
		for(int i = 4;i < (cardno.length()-4) ;i++ ) {
			cardNoArray[i] = '*';
		}
		
		//获取消费额并进行金额转换
		String txnamt0 = (String)((Map)items.get(position)).get("TXNAMT");
		String txnamt = ByteUtil.formatAmount(txnamt0);
		// Drops the last character of the formatted amount, removes any RMB text and trims,
		// leaving a number with a dot; for a result of 12.50, cash shows "12." and cent shows
		// "50".
		String txnamt1 = txnamt.substring(0, txnamt.length()-1);
		txnamt1 = txnamt1.replace("RMB", "");
		txnamt1 = txnamt1.trim();
		
		textView = (TextView) view.findViewById(ResourceUtil.getResourceId(this.activity, "id", "cardno"));
		textView.setText(String.valueOf(cardNoArray,0,cardNoArray.length));
		
		textView = (TextView) view.findViewById(ResourceUtil.getResourceId(this.activity, "id", "cash"));
		textView.setText(txnamt1.split("\\.")[0] + ".");
		
		textView = (TextView) view.findViewById(ResourceUtil.getResourceId(this.activity, "id", "cent"));
		textView.setText(txnamt1.split("\\.")[1]);
		
		textView = (TextView) view.findViewById(ResourceUtil.getResourceId(this.activity, "id", "TXNSTS"));
		textView.setText("消费成功");
		
		Button btView = (Button) view.findViewById(ResourceUtil.getResourceId(this.activity, "id", "deal_detail"));
		btView.setTag(((Map)this.items.get(position)).get("LOGNO"));
		btView.setVisibility(View.VISIBLE);
		// The listener gets this same char array, so it sees the masked card number.
		btView.setOnClickListener(new DaybookItemClickListener(this, cardNoArray, time2));
		return view;
	}
}
