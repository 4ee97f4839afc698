/*
 * Shows the about screen, with the website, phone and microblog texts underlined and the app
 * version code, and turns a tap on one of them into a confirm dialog. event maps the tapped view
 * to an action type. showActionDialog builds the matching Intent in the intent field and shows the
 * dialog only when one was built. The dialog's confirm button gets an AboutDialogClickListener
 * built from this activity.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rennetro.pos.util.AppUpdater;
import com.rennetro.pos.util.ResourceUtil;

public class AboutActivity extends Activity {
	
	private TextView webText = null;
	private TextView phoneText = null;
	private TextView weiboText = null;
	private TextView versionText = null;
	private Activity activity;
	Intent intent;
	
	//回到上级菜单界面
	public void back(View v){
		this.finish();
	}

	/**
	 * Layout ids are looked up by name through ResourceUtil at each tap, not taken from R
	 * constants. "web" maps to type 2, "phone" to 1 and "weibo" to 3, and any other view does
	 * nothing.
	 */
	public void event(View v){
		int id = v.getId();//获取按钮的id
		if(id == ResourceUtil.getResourceId(this, "id", "web")){
			showActionDialog(2);
		}else if(id == ResourceUtil.getResourceId(this, "id", "phone")){
			showActionDialog(1);
		}else if(id == ResourceUtil.getResourceId(this, "id", "weibo")){
			showActionDialog(3);
		}
	}

	private void showActionDialog(int type){
		String call = "";
		// Resetting intent first means a type other than 1 to 3 leaves it null, so no dialog
		// appears and no earlier Intent stays behind.
		this.intent = null;
		switch(type){
		case 1:{
			//拨打电话
			Uri uri = Uri.parse("tel:" + getResources().getString(ResourceUtil.getResourceId(this, "string", "aboutValue2")).replace("-", ""));
			intent = new Intent(Intent.ACTION_DIAL, uri);
			call += "拨打" + getResources().getString(ResourceUtil.getResourceId(this, "string", "aboutValue2"));
			break;
		}
		case 2:{
			//打开官网
			Uri uri = Uri.parse("http://" + getResources().getString(ResourceUtil.getResourceId(this, "string", "aboutValue1")));
			intent = new Intent(Intent.ACTION_VIEW, uri);
			call += "打开" + getResources().getString(ResourceUtil.getResourceId(this, "string", "aboutValue1"));
			break;
		}
		case 3:{
			//打开微博
			Uri uri = Uri.parse("http://" + getResources().getString(ResourceUtil.getResourceId(this, "string", "aboutValue3")));
			intent = new Intent(Intent.ACTION_VIEW, uri);
			call += "打开" + getResources().getString(ResourceUtil.getResourceId(this, "string", "aboutValue3"));
			break;
		}
		}
		if(intent != null){
			new AlertDialog.Builder(this)
			.setMessage(call)
			.setPositiveButton("确定", new AboutDialogClickListener(this))
			.setNegativeButton("取消", null)
			.create()
			.show();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(ResourceUtil.getResourceId(this,"layout","about"));
		webText = (TextView)this.findViewById(ResourceUtil.getResourceId(this,"id","webText"));
		phoneText = (TextView)this.findViewById(ResourceUtil.getResourceId(this,"id","phoneTxt"));
		weiboText = (TextView)this.findViewById(ResourceUtil.getResourceId(this,"id","weiboTxt"));
		versionText = (TextView)this.findViewById(ResourceUtil.getResourceId(this,"id","verTxt"));
		// Shows the version code that AppUpdater reports for this package, after the "V" prefix.
		versionText.setText("版本号:V"+AppUpdater.getVerCode(this,this.getPackageName()));
		// setFlags replaces every flag on the paint with underline alone.
		webText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);  
		phoneText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);  
		weiboText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
		this.activity = this;
	}

}
