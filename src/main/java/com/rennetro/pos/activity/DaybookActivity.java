/*
 * Shows a paged list of transactions, together with a count and a total split into whole yuan and
 * cents. onCreate binds the views and starts DaybookLoadTask for page 1. Loaded rows live in the
 * static DaybookLoadTask.daybookList, which the task and this activity share. showRecords builds
 * the adapter over that list, and refreshRecords re-totals adapter.items and notifies the list.
 * The public paging fields and views go with the handler and scroll listener, which are
 * constructed with this activity. back and onDestroy clear and null the shared list, so the next
 * opening starts empty.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrerex.audio.decode.ByteUtil;
import com.rennetro.pos.adapter.DaybookAdapter;
import com.rennetro.pos.task.DaybookLoadTask;
import com.rennetro.pos.util.ResourceUtil;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DaybookActivity extends Activity {
	public ListView listView;
	private TextView todayCountView;
	private TextView moneyView;
	private TextView centView;
	private EditText searchDateInput;
	private Button cancelSearchButton;
	private boolean loading = false;
	public boolean firstPage = true;
	public int scrollPosition = 0;
	public int pageIndex = 1;
	public boolean hasMore = true;
	public TextView noDataView;
	public ProgressBar progressBar;

	public Handler updateHandler = new DaybookMessageHandler(this);
	public DaybookAdapter adapter;
	public List records;
	public AbsListView.OnScrollListener scrollListener = new DaybookScrollListener(this);

	/**
	 * Wraps the shared static list in a new adapter and totals it. Every later refreshRecords call
	 * depends on the adapter created here.
	 */
	public final void showRecords() {
		listView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		adapter = new DaybookAdapter(DaybookActivity.this,
				DaybookLoadTask.daybookList);
		listView.setSelection(scrollPosition);
		showTotal(DaybookLoadTask.daybookList);
		listView.setAdapter(adapter);
	}

	/**
	 * A null list returns without touching the views. Each TXNAMT is formatted by
	 * ByteUtil.formatAmount, its last character is dropped, "RMB" is removed and the rest is
	 * parsed. For example, "RMB 12.50" plus one trailing character gives 12.50.
	 */
	public final void showTotal(List list) {
		if (list == null) {
			return;
		}
		Iterator iterator = list.iterator();
		double money = 0;
		while (iterator.hasNext()) {
			Map dayBookMap = (Map) iterator.next();
			String money2 = ByteUtil.formatAmount((String) dayBookMap
					.get("TXNAMT"));
			String money3 = money2.substring(0, money2.length() - 1).replace(
					"RMB", "").trim();
			money += Double.parseDouble(money3);
		}
		// The total is formatted with two decimals and split at the dot. For example, 1234.5
		// becomes "1234.50", which shows as "1234." and "50". An empty list shows a count of 0 and
		// "0." and "00".
		DecimalFormat format = new DecimalFormat("0.00");
		String totalMoney = format.format(money);
		todayCountView.setText(String.valueOf(list.size()));
		moneyView.setText(totalMoney.split("\\.")[0] + ".");
		centView.setText(totalMoney.split("\\.")[1]);
	}

	/**
	 * Reads adapter.items, so showRecords must already have created the adapter.
	 */
	public final void refreshRecords() {
		progressBar.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		showTotal(adapter.items);
		adapter.notifyDataSetChanged();
		listView.setSelection(scrollPosition);
	}

	public void back(View view) {
		// Clears and drops the static list shared with DaybookLoadTask, so stale rows do not
		// appear the next time the screen opens.
		if (DaybookLoadTask.daybookList != null) {
			DaybookLoadTask.daybookList.clear();
			DaybookLoadTask.daybookList = null;
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(ResourceUtil.getResourceId(this, "layout",
				"daybook"));
		todayCountView = (TextView) findViewById(ResourceUtil.getResourceId(
				this, "id", "today"));
		moneyView = (TextView) findViewById(ResourceUtil.getResourceId(this,
				"id", "money"));
		centView = (TextView) findViewById(ResourceUtil.getResourceId(this,
				"id", "cent"));
		searchDateInput = (EditText) findViewById(ResourceUtil.getResourceId(
				this, "id", "searchDate"));
		cancelSearchButton = (Button) findViewById(ResourceUtil.getResourceId(
				this, "id", "cancel_search"));
		listView = (ListView) findViewById(ResourceUtil.getResourceId(this,
				"id", "lv"));
		listView.setFadingEdgeLength(0);
		listView.setCacheColorHint(0);
		listView.setFooterDividersEnabled(false);
		listView.setOnScrollListener(scrollListener);
		noDataView = (TextView) findViewById(ResourceUtil.getResourceId(this,
				"id", "noDataTxt"));
		progressBar = (ProgressBar) findViewById(ResourceUtil.getResourceId(
				this, "id", "textprogress"));
		progressBar.setVisibility(View.GONE);
		// The page number is passed as a string; pageIndex starts at 1.
		new DaybookLoadTask(this, String.valueOf(pageIndex)).execute();
	}

	@Override
	protected void onDestroy() {
		if (DaybookLoadTask.daybookList != null) {
			DaybookLoadTask.daybookList.clear();
			DaybookLoadTask.daybookList = null;
		}
		super.onDestroy();
	}

}
