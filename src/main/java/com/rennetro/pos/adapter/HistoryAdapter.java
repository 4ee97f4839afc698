/*
 * Renders history records as four label/value pairs in the item_history layout, with listType
 * choosing which fields and labels are used. Type 1 shows withdrawals from CREATEDATETIME, PAYAMT
 * and FEEAMT; every other type reads TXNSTS, CRDNO, ACTUALAMT and SYSDAT, and types 2, 3 and 4
 * label them as repayment, phone top-up and transfer. Each element of items must be a Map holding
 * the keys its type reads.
 */
package com.rennetro.pos.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennetro.pos.util.ResourceUtil;

import java.util.List;
import java.util.Map;

public final class HistoryAdapter extends BaseAdapter {
	private Activity activity;
	private List<?> items;
	private Handler handler = new HistoryHandler(this);
	/**
	 * Fixed for the adapter's life; set in the constructor and checked on every getView.
	 */
	private int listType;

	public HistoryAdapter(Activity activity, List<?> items, int listType) {
		this.activity = activity;
		this.items = items;
		this.listType = listType;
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

	public final View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// A recycled row keeps its old texts until they are overwritten; for a listType outside
		// 1-4 the four name labels are not set below, so they show whatever the row held before or
		// the layout default.
		if (convertView == null) {
			view = this.activity.getLayoutInflater().inflate(ResourceUtil.getResourceId(this.activity, "layout", "item_history"), null);
		} else {
			view = convertView;
		}

		TextView name1Txt = (TextView) view.findViewById(ResourceUtil.getResourceId(this.activity, "id", "name1Txt"));
		TextView name2Txt = (TextView) view.findViewById(ResourceUtil.getResourceId(this.activity, "id", "name2Txt"));
		TextView name3Txt = (TextView) view.findViewById(ResourceUtil.getResourceId(this.activity, "id", "name3Txt"));
		TextView name4Txt = (TextView) view.findViewById(ResourceUtil.getResourceId(this.activity, "id", "name4Txt"));
		TextView value1Txt = (TextView) view.findViewById(ResourceUtil.getResourceId(this.activity, "id", "value1Txt"));
		TextView value2Txt = (TextView) view.findViewById(ResourceUtil.getResourceId(this.activity, "id", "value2Txt"));
		TextView value3Txt = (TextView) view.findViewById(ResourceUtil.getResourceId(this.activity, "id", "value3Txt"));
		TextView value4Txt = (TextView) view.findViewById(ResourceUtil.getResourceId(this.activity, "id", "value4Txt"));
		

		String Date1;
		String Date2;
		String TxnSts;
		
		if(listType == 1) { //显示提款的列表
			// The timestamp needs at least 12 characters: its first 8 give the date part,
			// characters 8-9 the hour and 10-11 the minute, joined as date, space, HH:mm.
			Date1 = ((String)((Map)this.items.get(position)).get("CREATEDATETIME")).toString().substring(0, 8);
			Date2 = ((String)((Map)this.items.get(position)).get("CREATEDATETIME")).toString().substring(8, 10) + ":" + ((String)((Map)this.items.get(position)).get("CREATEDATETIME")).toString().substring(10, 12); 
			String payAmount = ((String)((Map)this.items.get(position)).get("PAYAMT")).toString();
			String FeeAmt = ((String)((Map)this.items.get(position)).get("FEEAMT")).toString();
			
			name1Txt.setText("提款时间");
			name2Txt.setText("提款方式");
			name3Txt.setText("提款金额");
			name4Txt.setText("手续费");
			
			value1Txt.setText(Date1 + " " + Date2);
			// Only the exact text 0 means no fee; any other value, including 0.00, is shown as a
			// fast withdrawal with its fee.
			if(FeeAmt.equals("0")) {
				value2Txt.setText("普通提款");
				value4Txt.setText("无手续费");
			} else {
				value2Txt.setText("快速提款");
				value4Txt.setText("￥"+FeeAmt+"元");
			}
			value3Txt.setText("￥"+payAmount+"元");

		} else { //显示还款，充值，转账历史记录列表
			String crdno;
			String account;
			
			// Status text 1 means success in types 2-4; any other value is shown as failure.
			TxnSts = (String)((Map)this.items.get(position)).get("TXNSTS");
			crdno = (String)((Map)this.items.get(position)).get("CRDNO");
			account = (String)((Map)this.items.get(position)).get("ACTUALAMT");
			Date1 = ((String)((Map<?, ?>)this.items.get(position)).get("SYSDAT")).toString().substring(0, 8);
			Date2 = ((String)((Map<?, ?>)this.items.get(position)).get("SYSDAT")).toString().substring(8, 10) + ":" + ((String)((Map<?, ?>)this.items.get(position)).get("SYSDAT")).toString().substring(10, 12); 
			//显示时间、金额、卡号
			value1Txt.setText(Date1 + " " + Date2);
			value3Txt.setText("￥"+account+"元");
			// For a top-up row this CRDNO value is displayed under the phone number label.
			value2Txt.setText(crdno);
			
			if(this.listType == 2) {//显示还款列表
				name1Txt.setText("还款时间");
				name2Txt.setText("信用卡卡号");
				name3Txt.setText("还款金额");
				name4Txt.setText("还款状态");
				if(TxnSts.equals("1")) {
					value4Txt.setText("还款成功");
				} else {
					value4Txt.setText("还款失败");
				}
			} else if(this.listType == 3) {//显示充值列表
				name1Txt.setText("充值时间");
				name2Txt.setText("手机号");
				name3Txt.setText("充值金额");
				name4Txt.setText("充值状态");
				if(TxnSts.equals("1")) {
					value4Txt.setText("充值成功");
				} else {
					value4Txt.setText("充值失败");
				}
			} else if(this.listType == 4) {//显示转账列表
				name1Txt.setText("转账时间");
				name2Txt.setText("收款卡卡号");
				name3Txt.setText("转账金额");
				name4Txt.setText("转账状态");
				if(TxnSts.equals("1")) {
					value4Txt.setText("转账成功");
				} else {
					value4Txt.setText("转账失败");
				}
			}
		}
		
		return view;
	}
}
