/*
 * Lists one kind of record (withdrawal, repayment, top-up or transfer), chosen by the "flag"
 * intent extra, and filters it by a month-day date typed into the search box. Each onResume starts
 * Day2DayTask with the flag, and showRecords binds a loaded list through HistoryAdapter. Filtering
 * reads the public records field, which nothing in this class assigns, so typing has no effect
 * until it is set from outside. Every text change builds a new filtered list and a new adapter.
 * The cancel button clears the text, which runs the filter again.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rennetro.pos.adapter.HistoryAdapter;
import com.rennetro.pos.task.Day2DayTask;
import com.rennetro.pos.util.ResourceUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HistoryActivity extends Activity implements TextWatcher, View.OnClickListener {
	/**
	 * Full, unfiltered list of record maps that the search filters. onTextChanged returns at once
	 * while it is null.
	 */
	public List records;
	private List filteredRecords;
	private String keyword;
	private EditText searchDateInput;
	private Button cancelSearchButton;
	public ListView listView;
	public TextView noDataText;
	private HistoryAdapter adapter;
	private TextView titleText;
	private String dateValue;
	// 1表示提款记录 2表示还款记录 3表示充值记录 4表示转账记录
	private int flag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getResId(this,"layout", "history"));

		searchDateInput = (EditText) findViewById(ResourceUtil.getResId(this,"id", "searchDate"));
		cancelSearchButton = (Button) findViewById(ResourceUtil.getResId(this,"id", "cancel_search"));
		listView = (ListView) findViewById(ResourceUtil.getResId(this,"id", "lv"));
		noDataText = (TextView) findViewById(ResourceUtil.getResId(this,"id", "noDataTxt"));
		searchDateInput.addTextChangedListener(this);
		cancelSearchButton.setOnClickListener(this);
		titleText=(TextView)findViewById(ResourceUtil.getResId(this,"id","history_title"));
		// The activity must be started with a "flag" int extra; with no extras at all, getExtras()
		// returns null.
		flag = getIntent().getExtras().getInt("flag");
		if (flag==1) {
			titleText.setText("提款记录");
			searchDateInput.setHint("按提款日期搜索，如0310");
		} else if (flag ==2) {
			titleText.setText("还款记录");
			searchDateInput.setHint("按还款日期搜索，如0310");
		} else if (flag==3) {
			titleText.setText("充值记录");
			searchDateInput.setHint("按充值日期搜索，如0310");
		} else if (flag==4) {
			titleText.setText("转账记录");
			searchDateInput.setHint("按转账日期搜索，如0310");
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// 记录为空时直接退出
		if (records == null)
			return;
		keyword = s.toString();
		if (filteredRecords != null)
			filteredRecords.clear();
		// Each keystroke gets a new list and, below, a new adapter around it.
		filteredRecords = new ArrayList();
		for (int i = 0; i < records.size(); i++) {
			// Withdrawal records (flag 1) are dated by CREATEDATETIME and all others by SYSDAT.
			// Both must be 14-digit timestamp strings matching the parse pattern.
			if(flag == 1){
				dateValue = (String) ((Map) records.get(i)).get("CREATEDATETIME");
			}else{
				dateValue = (String) ((Map) records.get(i)).get("SYSDAT");
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmss");
			Date d = null;
			try {
				d = sdf.parse(dateValue);
			} catch (ParseException e) {
				Log.e("DaybookAdapter", e.getMessage());
			}
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd E HH:mm", Locale.CHINA);
			String time = sdf1.format(d);
			// The reformatted string begins yyyyMMdd, so characters 4 to 8 are the month and day
			// in the same form as the hint's "0310".
			time = time.substring(4, 8);
			// indexOf matches anywhere inside the four digits, so "31" matches "0310". An empty
			// keyword matches every record.
			if (time.indexOf(keyword) != -1)
				filteredRecords.add((Map) records.get(i));
		}
		// Looks the list view up again if the field is null, so the adapter can still be set.
		if (listView == null)
			listView = (ListView) findViewById(ResourceUtil.getResId(this,"id", "lv"));
		adapter = new HistoryAdapter(this, filteredRecords, flag);
		listView.setAdapter(adapter);
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onClick(View v) {
		// Clearing the text fires onTextChanged with an empty keyword, which matches every record
		// and brings back the whole list, provided records is set.
		searchDateInput.setText("");
	}

	public void back(View v) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only on first creation, so the list reloads after returning
		// from another screen.
		new Day2DayTask(this,flag).execute();
	}

	/**
	 * Binds the given list as it is. It neither applies the current keyword nor stores the list in
	 * records.
	 */
	public final void showRecords(List records) {
		if (records == null)
			return;
		adapter = new HistoryAdapter(this, records, flag);
		listView.setAdapter(adapter);
	}
}
