/*
 * Lets the user change the payout bank account: account name, card number entered twice, branch
 * name, province, city and bank pickers, and a photo taken with the camera. onCreate binds the
 * views, fills the name from AppConfig.accountName and starts ActivityInfoTask. The public lists
 * provinces, cities and banks hold maps that loadProvinces, loadCities and loadBanks turn into
 * spinner entries. Picking a province starts TerminalInfoTask and picking a city starts
 * AuthInfoTask2. uploadPic and onActivityResult capture, decode and upload the photo. submit
 * validates all fields, encrypts them as JSON and sends them with ModifyInfoTask.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.SessionManager;
import com.rennetro.pos.task.ActivityInfoTask;
import com.rennetro.pos.task.AuthInfoTask2;
import com.rennetro.pos.task.ModifyInfoTask;
import com.rennetro.pos.task.TerminalInfoTask;
import com.rennetro.pos.task.UploadPicTask;
import com.rennetro.pos.util.FileUtil;
import com.rennetro.pos.util.NetworkUtil;
import com.rennetro.pos.util.ResourceUtil;
import com.rennetro.pos.util.crypto.CryptoHelper;
import com.rennetro.pos.util.crypto.Md5Util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnItemSelectedListener so that one callback serves all three spinners, told apart by
 * their view tags "1", "2" and "3".
 */
@SuppressWarnings({ "unused", "rawtypes" })
public class ModifyAccoutInfoActivity extends Activity implements OnItemSelectedListener{

	// Set up in onCreate as a non-cancelable, half-transparent dialog with a wait message; nothing
	// in this class shows or dismisses it.
	public ProgressDialog progressDialog;

	private Spinner provinceSpinner;
	private Spinner citySpinner;
	private Spinner bankSpinner;

	private ArrayAdapter provinceAdapter;
	private ArrayAdapter cityAdapter;
	private ArrayAdapter bankAdapter;

	// Each element is a Map: provinces use PROVINCENAME/PROVINCECODE, cities CITYNAME/CITYCODE,
	// banks SHOWBANKNAME/BANKNAME/BANKCODE; a null list makes the matching load method do nothing.
	public List provinces;
	public List cities;
	public List banks;

	private EditText accountNameEdit;
	private EditText cardNoEdit;
	private EditText confirmCardNoEdit;
	private EditText branchBankEdit;
	
	private String accountNameText;
	private String cardNoText;
	private String branchBankText;
	private String confirmCardNoText;
	
	public ImageView securityPic;
	
	// Set only in onActivityResult; submit refuses to send while it is null or empty.
	public String imagePath;

	// submit sends the form only when this equals "true"; this class reads it but never assigns
	// it.
	public String verifyStatus;

	private String selectedProvince;
	private String selectedCity;
	private String selectedBank;

	// Before a load method runs, these codes choose which entry starts selected; after a spinner
	// pick they hold that entry's code, which submit sends as PROVINCEID, CITYID and BANKID.
	private String provinceCode;
	private String cityCode;
	private String bankCode;
	private String bankName;

	// Static, so they outlive the instance; onItemSelected indexes them by spinner position and
	// onDestroy sets them to null.
	private static String[] provinceNames;
	private static String[] cityNames;
	private static String[] bankNames;
	
	public File photoDir;
	// The camera writes photos into this directory; uploadPic creates it when missing and back
	// deletes it through photoDir.
	public String photoDirPath = Environment.getExternalStorageDirectory().toString() + "/MyImage/";
	
	// Written to the saved-instance Bundle, so onActivityResult can still find the photo if the
	// activity is recreated while the camera is open.
	private String capturePhotoPath;
	private Bitmap photoBitmap;
	
	public void back(View v) {
		finish();
		FileUtil.deleteDir(photoDir);
	}
	
	// Builds provinceNames in the same order as provinces, so a spinner position indexes both. It
	// preselects the entry whose PROVINCECODE equals provinceCode; with codes [A, B, C] and
	// provinceCode B, k becomes 1. With no match, k stays 0 and selectedProvince is left as it
	// was.
	public final void loadProvinces() {
		if (provinces != null) {
			// 数据个数
			int len = provinces.size();
			provinceNames = new String[len];
			int i = 0;
			int k = 0;
			while (i < len) {
				provinceNames[i] = (String) ((Map) provinces.get(i)).get("PROVINCENAME");
				String code = (String) ((Map) provinces.get(i)).get("PROVINCECODE");
				// If several entries match, the last one wins, because k and selectedProvince are
				// overwritten on each match.
				if (code.equals(provinceCode)) {
					selectedProvince = provinceNames[i];	
					k = i;
				}
				i++;
			}
			// 为适配器设置下拉列表下拉时的菜单样式，并将适配器添加到省份下拉列表上
			provinceAdapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item, provinceNames);
			provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			provinceSpinner.setAdapter(provinceAdapter);
			provinceSpinner.setSelection(k);
			provinceSpinner.setOnItemSelectedListener(this);
		}
	}

	// Same pattern as loadProvinces, over cities with CITYNAME and CITYCODE, preselecting the
	// entry that matches cityCode.
	public final void loadCities() {
		if (cities != null) {
			// 数据个数
			int len = cities.size();
			cityNames = new String[len];
			int i = 0;
			int k = 0;
			while (i < len) {
				cityNames[i] = (String) ((Map) cities.get(i)).get("CITYNAME");
				String code = (String) ((Map) cities.get(i)).get("CITYCODE");
				if (code.equals(cityCode)) {
					selectedCity = cityNames[i];
					k = i;
				}
				i++;
			}
			// 将可选内容与ArrayAdapter连接起来
			cityAdapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item, cityNames);
			// 设置下拉列表的风格
			cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// 将adapter 添加到spinner中
			citySpinner.setAdapter(cityAdapter);
			citySpinner.setSelection(k);
			citySpinner.setOnItemSelectedListener(this);
		}
	}

	// Same pattern as loadProvinces, over banks with SHOWBANKNAME and BANKCODE, preselecting the
	// entry that matches bankCode.
	public final void loadBanks() {
		if (banks != null) {
			// 数据个数
			int len = banks.size();
			bankNames = new String[len];
			int i = 0;
			int k = 0;
			while (i < len) {
				bankNames[i] = (String) ((Map) banks.get(i)).get("SHOWBANKNAME");
				String code = (String) ((Map) banks.get(i)).get("BANKCODE");
				if (code.equals(bankCode)) {
					bankCode = (String) ((Map) banks.get(i)).get("BANKCODE");
					selectedBank = (String) ((Map) banks.get(i)).get("SHOWBANKNAME");
					// When the matched bank has no display name, bankName is used both as the
					// selection and as that entry's spinner label.
					if(selectedBank == null || selectedBank.equals("")){
						selectedBank = bankName;
						bankNames[i] = bankName;
					}
					k = i;
				}
				i++;
			}
			// 将可选内容与ArrayAdapter连接起来
			bankAdapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item, bankNames);
			// 设置下拉列表的风格
			bankAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// 将adapter 添加到spinner中
			bankSpinner.setAdapter(bankAdapter);
			bankSpinner.setSelection(k);
			bankSpinner.setOnItemSelectedListener(this);

		}
	}
	
	// Only request code 1 sets path. If the captured file is missing, it returns before anything
	// is uploaded. Otherwise the file is decoded into photoBitmap, and the path is stored, encoded
	// and sent with the phone number under "CARDPICPATH" with type "3".
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		String path = null;
		getContentResolver();
		switch (requestCode) {
		   case 1:
					try{
						System.out.println("newCapturePhotoPath333"+capturePhotoPath);
						File originalFile = new File(capturePhotoPath);
						if(!originalFile.exists()){
							return;
						}
						path = capturePhotoPath;
						photoBitmap = FileUtil.decodeBitmap(originalFile);
						
					}catch(IOException e){
						e.printStackTrace();
					}
			
			break;
		}
		imagePath = path;
	
		String newImagePath = FileUtil.encodeFile(imagePath);
		// getInstance is called before the static getPhoneNumber read, here and in submit.
		SessionManager.getInstance(ModifyAccoutInfoActivity.this);
		String phoneNumber = SessionManager.getPhoneNumber();
		
		//上传图片
		UploadPicTask up = new UploadPicTask(ModifyAccoutInfoActivity.this,phoneNumber,newImagePath,"CARDPICPATH","3");
		up.execute();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the capture path first, so a result that arrives after recreation finds the
		// file.
		if (savedInstanceState != null) {
			capturePhotoPath = savedInstanceState.getString("capturePhotoPath");
		}
		setContentView(ResourceUtil.getResourceId(ModifyAccoutInfoActivity.this,"layout",
				"layout_modify_account_info_activity"));
		
		
		accountNameEdit = (EditText)findViewById(ResourceUtil.getResourceId(ModifyAccoutInfoActivity.this, "id", "accountName"));
		accountNameEdit.setText(AppConfig.accountName);
		cardNoEdit = (EditText)findViewById(ResourceUtil.getResourceId(ModifyAccoutInfoActivity.this, "id", "cardNo"));
		confirmCardNoEdit = (EditText)findViewById(ResourceUtil.getResourceId(ModifyAccoutInfoActivity.this, "id", "accoutNumconfirm"));
		branchBankEdit = (EditText)findViewById(ResourceUtil.getResourceId(ModifyAccoutInfoActivity.this, "id", "branchBankName"));
		provinceSpinner = (Spinner) findViewById(ResourceUtil.getResourceId(ModifyAccoutInfoActivity.this, "id", "provinceSp"));
		citySpinner = (Spinner)findViewById(ResourceUtil.getResourceId(ModifyAccoutInfoActivity.this, "id", "citySp"));
		bankSpinner = (Spinner)findViewById(ResourceUtil.getResourceId(ModifyAccoutInfoActivity.this, "id", "bankSp"));
		securityPic = (ImageView)findViewById(ResourceUtil.getResourceId(ModifyAccoutInfoActivity.this, "id", "securityPic"));
		securityPic.setBackgroundResource(ResourceUtil.getResourceId(ModifyAccoutInfoActivity.this, "drawable", "unupload_icon"));

		progressDialog = new ProgressDialog(ModifyAccoutInfoActivity.this);
		progressDialog.setMessage("请稍后...");
		progressDialog.setCancelable(false);
		
		Window window = progressDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = 0.5f;// 透明度
		window.setAttributes(lp);

		// Tagged with this class name, matching the tag given to TerminalInfoTask and
		// AuthInfoTask2.
		ActivityInfoTask  at = new ActivityInfoTask(this,"ModifyAccoutInfoActivity");
		at.execute();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("capturePhotoPath", capturePhotoPath);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the static arrays drops names the next instance would otherwise inherit.
		provinceNames = null;
		cityNames = null;
		bankNames = null;
	}

	// Tag "1" (province) stores the code and starts TerminalInfoTask for it. Tag "2" (city) stores
	// the code and starts AuthInfoTask2. Tag "3" (bank) keeps the label, BANKNAME and BANKCODE.
	// The position indexes both the names array and the list, since the load methods built them in
	// the same order.
	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		if (parent.getTag().toString().equals("1")) {
			selectedProvince = provinceNames[position];
			//provinceCode :id
			provinceCode = (String) ((Map) provinces.get(position)).get("PROVINCECODE");
			System.out.println("arg3***"+position);
			TerminalInfoTask tt = new TerminalInfoTask(ModifyAccoutInfoActivity.this,
					 provinceCode,"ModifyAccoutInfoActivity");
			tt.execute();
		} else if (parent.getTag().toString().equals("2")) {
			selectedCity = cityNames[position];
			cityCode = (String) ((Map) cities.get(position)).get("CITYCODE");
			
			AuthInfoTask2 at2 = new AuthInfoTask2(this,"ModifyAccoutInfoActivity");
			at2.execute();
		}else if (parent.getTag().toString().equals("3")) {
			selectedBank = bankNames[position];
			bankName = (String) ((Map) banks.get(position)).get("BANKNAME");
			bankCode = (String) ((Map) banks.get(position)).get("BANKCODE");
		}

	}

	@Override
	public void onNothingSelected(AdapterView parent) {
	}
	
	//提交
	public void submit(View view) {
		accountNameText = accountNameEdit.getText().toString();
		cardNoText = cardNoEdit.getText().toString();
		branchBankText = branchBankEdit.getText().toString();
		confirmCardNoText = confirmCardNoEdit.getText().toString();
		if (accountNameText == null || accountNameText.equals("") || bankName == null
				|| bankName.equals("") || branchBankText == null || branchBankText.equals("")
				|| cardNoText == null || cardNoText.equals("") || selectedProvince == null || selectedProvince.equals("")
				|| selectedCity == null || selectedCity.equals("")) {// 有信息为空
			Toast.makeText(ModifyAccoutInfoActivity.this, "请将信息填写完整", Toast.LENGTH_LONG).show();
		}else{
			if(!accountNameText.equals(AppConfig.accountName)){
				Toast.makeText(ModifyAccoutInfoActivity.this, "开户名必须和申请人姓名一致", Toast.LENGTH_LONG).show();
			}else{//姓名符合 
				if(!cardNoText.equals(confirmCardNoText)){
					Toast.makeText(ModifyAccoutInfoActivity.this, "两次输入的收款账号不一致", Toast.LENGTH_LONG).show();
					
				}else{//两次收款账号输入符合
					if(imagePath== null || imagePath.equals("")){
						Toast.makeText(ModifyAccoutInfoActivity.this, "请先上传图片", Toast.LENGTH_SHORT).show();
					}else{//图片信息合格
						if(verifyStatus.equals("true")){
							
							String jsonStr = "";
							
							// A LinkedHashMap keeps the insertion order, so the JSON fields come
							// out in the order they are put.
							Map<String, String> keyValuePairs = new LinkedHashMap<String, String>();
							
							SessionManager.getInstance(ModifyAccoutInfoActivity.this);
							String phoneNumber = SessionManager.getPhoneNumber();
							
							keyValuePairs.put("PHONENUMBER",phoneNumber);
							keyValuePairs.put("ACCOUNTNAME", accountNameText);
							keyValuePairs.put("PROVINCEID",provinceCode);
							keyValuePairs.put("CITYID", cityCode);
							keyValuePairs.put("BANKID", bankCode);
							keyValuePairs.put("BRANCHBANKNAME", branchBankText);
							keyValuePairs.put("ACCOUNTNO", cardNoText);
							keyValuePairs.put("CONFIRMACCOUNTNO", confirmCardNoText);
						
							
							jsonStr = NetworkUtil.toJsonString(keyValuePairs);
							
							String dynamicode = "dynamicode";
							Md5Util.md5Hex(dynamicode);
							
							String orDdesStr = jsonStr;
								
							// The whole JSON string is encrypted before ModifyInfoTask sends it.
							String desStr = CryptoHelper.encrypt(orDdesStr);
									
							ModifyInfoTask mt = new ModifyInfoTask(ModifyAccoutInfoActivity.this,desStr);
							mt.execute();
						}else{
							Toast.makeText(ModifyAccoutInfoActivity.this, "请重新上传身份证正面和银行卡正面照片", Toast.LENGTH_SHORT).show();
						}
					}
					
				}
			}
		}	
	}
	
	// The file name is the current time as 14 digits (yyyyMMddHHmmss) plus ".jpg", so two captures
	// in the same second get the same name.
	public void  uploadPic(View view){
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		//根据当前时间生成图片的名称
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String date = formatter.format(new Date());
		String fileName = date + ".jpg";
		photoDir = new File(photoDirPath);	
		
	    if(!photoDir.exists()){
	    	photoDir.mkdirs();
	    }
		File file = new File(photoDirPath,fileName);
		// photoDirPath already ends in "/", so plain concatenation gives the same path as the File
		// built above.
		capturePhotoPath = photoDirPath + fileName;
		//指定照相后的输出路径
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		//照相保存的质量
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		// Request code 1 is the only case onActivityResult handles.
		startActivityForResult(intent, 1);
	}

}
