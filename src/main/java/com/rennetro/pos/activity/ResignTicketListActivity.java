/*
 * Ticket list screen. onResume starts ResignTicketTask whenever the screen comes to the front and
 * the network is up; otherwise it shows a toast. This file only finds listView and creates an
 * empty ticketList; adapter is never assigned here.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.rennetro.pos.adapter.ResignTicketAdapter;
import com.rennetro.pos.task.ResignTicketTask;
import com.rennetro.pos.util.NetworkUtil;
import com.rennetro.pos.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class ResignTicketListActivity extends Activity {

	public ListView listView;
	/**
	 * Raw list created empty in onCreate.
	 */
	public List ticketList;
	
	public ResignTicketAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getIdentifier(ResignTicketListActivity.this, "layout", "layout_resign_ticket_list_activity"));
		
		listView = (ListView) findViewById(ResourceUtil.getIdentifier(ResignTicketListActivity.this, "id", "lv"));
		ticketList = new ArrayList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs in onResume rather than onCreate, so the list is fetched again each time the user
		// returns to this screen.
		if(NetworkUtil.isNetworkConnected(ResignTicketListActivity.this)) {
			new ResignTicketTask(ResignTicketListActivity.this).execute();
		}else {
			Toast.makeText(ResignTicketListActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void back(View view) {
		finish();
	}

}
