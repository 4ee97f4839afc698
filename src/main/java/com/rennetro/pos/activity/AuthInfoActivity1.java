/*
 * Runs the first step of real-name authentication. It shows the user, merchant and terminal fields
 * backed by the static MerchantInfo values, which fillFields copies into the form. The next button
 * either opens AuthInfoActivity2 directly when MerchantInfo.editable is false, or writes the form
 * back to MerchantInfo, validates it by AppConfig.merType and starts PosTypeTask. The device
 * button starts DeviceListTask, and the chosen terminal number comes back through
 * AppConfig.terminalId on request 2. onCreate also starts UserAuthInfoTask once the views and
 * listeners are set up.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.task.DeviceListTask;
import com.rennetro.pos.task.PosTypeTask;
import com.rennetro.pos.task.UserAuthInfoTask;
import com.rennetro.pos.util.ResourceUtil;
import com.rennetro.pos.util.Validator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthInfoActivity1 extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener{

	private Button nextButton = null;
	private Button deviceIdButton = null;
	
	private EditText userNameEdit = null;
	private EditText idNumberEdit = null;
	private EditText merNameEdit = null;
	private EditText merAddrEdit = null;
	private EditText posNoEdit = null;
	private Spinner merScopeSpinner = null;
	private String draft = "";
	/**
	 * The array order fixes the spinner positions. onItemSelected reads a name by index, and
	 * fillFields finds the index by name.
	 */
	private String[] scopeNames = {"服装","3c家电","美容化妆、健身养身","品牌直销","办公用品印刷","家居建材家具","商业服务、成人教育","生活服务","箱包皮具配饰","食品饮料烟酒零售","文化体育休闲玩意","杂货超市","餐饮娱乐、休闲度假","汽车、自行车","珠宝工艺、古董花鸟","彩票充值票务旅游","药店及医疗服务","物流、租赁","公益类","其他"};
	private android.widget.ArrayAdapter scopeAdapter = null;
	private android.widget.LinearLayout merNameLayout;
	private android.widget.LinearLayout merScopeLayout;
	private android.widget.LinearLayout merAddrLayout;
	private ImageView merNameView,merScopeView,merAddrView;

	//根据商户信息更改页面的显示
	public final void fillFields(){
		this.userNameEdit.setText(MerchantInfo.userName);
		// The ID number is masked to its first four and last four characters; one not yet filled in
		// (shorter than four) is shown as it is.
		String str = MerchantInfo.idNumber.length() < 4 ? MerchantInfo.idNumber : MerchantInfo.idNumber.substring(0, 4)+"********"+MerchantInfo.idNumber.substring(MerchantInfo.idNumber.length() - 4, MerchantInfo.idNumber.length());
		this.idNumberEdit.setText(str);
		this.merNameEdit.setText(MerchantInfo.merName);
		this.merAddrEdit.setText(MerchantInfo.merAddr);
		this.posNoEdit.setText(MerchantInfo.posNo);//终端号
		// The equals call is placed on the literal, so a null scope does not throw before the null
		// check.
		if("".equals(MerchantInfo.merScope) || MerchantInfo.merScope == null){
			MerchantInfo.merScope = scopeNames[0];
		}
		for(int i=0;i<scopeNames.length;i++){
			if(scopeNames[i].toString().equals(MerchantInfo.merScope)){
				this.merScopeSpinner.setSelection(i);
			}
		}
		if(!MerchantInfo.editable){
			userNameEdit.setEnabled(false);
			idNumberEdit.setEnabled(false);
			merNameEdit.setEnabled(false);
			merAddrEdit.setEnabled(false);
			merScopeSpinner.setEnabled(false);
			deviceIdButton.setVisibility(View.INVISIBLE);
		}
	}
	
	//回到上级菜单界面
	public void back(View v){
		this.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1 means step two finished OK, so this screen closes too. Request 2 means a
		// device was picked, and its terminal number is read from AppConfig.terminalId.
		if(requestCode==1 && resultCode==RESULT_OK){
			this.finish();
		}else if(requestCode==2&&resultCode==Activity.RESULT_OK){
			System.out.println("Auth1 onActivityResult"+AppConfig.terminalId);
			this.posNoEdit.setText(AppConfig.terminalId);  
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == this.nextButton.getId()){
			// Read-only mode skips saving and checking the fields. Request code 1 lets an OK
			// result from step two close this screen as well.
			if(!MerchantInfo.editable){
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.putExtras(bundle);
				intent.setClass(this, AuthInfoActivity2.class);
				this.startActivityForResult(intent,1);
			}else{
				//首先检查信息是不是填写完整
				if(!idNumberEdit.getText().toString().contains("********")){
				
				MerchantInfo.idNumber = idNumberEdit.getText().toString();	
				}
				MerchantInfo.userName = this.userNameEdit.getText().toString();
				MerchantInfo.merName = this.merNameEdit.getText().toString();
				MerchantInfo.merAddr = this.merAddrEdit.getText().toString();
				// The terminal number is upper-cased before it is checked and sent to PosTypeTask.
				MerchantInfo.posNo = this.posNoEdit.getText().toString().toUpperCase();
				
				// merType "3" requires every field. "1" hides the merchant fields, so only
				// name, ID and terminal number are required. Other values require none.
				if(AppConfig.merType.equals("3")){
					if(MerchantInfo.userName.equals("") || MerchantInfo.idNumber.equals("") || MerchantInfo.merName.equals("") || MerchantInfo.merAddr.equals("")|| MerchantInfo.posNo.equals("")){
						Toast.makeText(this, "请将信息填写完整", 1).show();
						return;
					}
				}else if(AppConfig.merType.equals("1")){
					if(MerchantInfo.userName.equals("") || MerchantInfo.idNumber.equals("") || MerchantInfo.posNo.equals("")){
						Toast.makeText(this, "请将信息填写完整", 1).show();
						return;
					}
				}
				//检查姓名和身份证的数据
				if(MerchantInfo.userName.length() < 2){
					Toast.makeText(this, "请填写真实姓名", 1).show();
					return;
				}else{
					if(Validator.validateIdCard(MerchantInfo.idNumber)!=0){
						Toast.makeText(this, "请检查身份证号码", 1).show();
						return;
					}
				}
				//检查终端号是否写入正确
				String regEx="[\n\t`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
				Pattern p = Pattern.compile(regEx);
				String posNo=MerchantInfo.posNo;
				Matcher pm = p.matcher(posNo);
				if(pm.find()){
					Toast.makeText(this, "请输入正确的终端号",1).show();
				}else{
					// The flow goes on in the background with the upper-cased terminal number.
					PosTypeTask task = new PosTypeTask(this, MerchantInfo.posNo);
					task.execute(new Void[]{});
				}
			}
		}else if(v.getId() == this.deviceIdButton.getId()){
			// Clearing the value means that what onActivityResult reads on request 2 is not left
			// over from an earlier pick.
			AppConfig.terminalId = ""; 
			DeviceListTask task = new DeviceListTask(this, "AuthInfoActivity1");
			task.execute(new Void[]{});  
		}
	}

	@Override
	public void onItemSelected(AdapterView parent, View view,
			int position, long id) {
			// A read-only form keeps the stored scope, even when the spinner reports a selection.
			if(MerchantInfo.editable){
				MerchantInfo.merScope = scopeNames[position];
			}
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(ResourceUtil.getResourceId(this,"layout","real_info_auth1"));
		this.nextButton = (Button) this.findViewById(ResourceUtil.getResourceId(this, "id", "nextStep"));
		this.deviceIdButton = (Button) this.findViewById(ResourceUtil.getResourceId(this, "id", "getDeviceIdBtn"));
		this.userNameEdit = (EditText) this.findViewById(ResourceUtil.getResourceId(this, "id", "userName"));
		this.idNumberEdit = (EditText) this.findViewById(ResourceUtil.getResourceId(this, "id", "IDNumber"));
		this.merNameEdit = (EditText) this.findViewById(ResourceUtil.getResourceId(this, "id", "merName"));
		this.merAddrEdit = (EditText) this.findViewById(ResourceUtil.getResourceId(this, "id", "merAddr"));
		this.merScopeSpinner = (Spinner) this.findViewById(ResourceUtil.getResourceId(this, "id", "merScope"));
		this.posNoEdit = (EditText)this.findViewById(ResourceUtil.getResourceId(this, "id", "posNo"));

		this.scopeAdapter = new android.widget.ArrayAdapter(this, android.R.layout.simple_spinner_item,scopeNames);
		scopeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		//将adapter 添加到spinner中
		merScopeSpinner.setAdapter(scopeAdapter);
		merScopeSpinner.setVisibility(View.VISIBLE);
		
		this.deviceIdButton.setOnClickListener(this);
		this.nextButton.setOnClickListener(this);
		this.merScopeSpinner.setOnItemSelectedListener(this);

		// The first scope is the default until a selection or fillFields replaces it.
		MerchantInfo.merScope = scopeNames[0];
		// The terminal number cannot be typed. Only the device list result or fillFields sets it.
		this.posNoEdit.setEnabled(false);
		merNameLayout = (android.widget.LinearLayout)this.findViewById(ResourceUtil.getResourceId(this,"id","merNameLayout"));
		merScopeLayout = (android.widget.LinearLayout)this.findViewById(ResourceUtil.getResourceId(this,"id","merScopeLayout"));
		merAddrLayout = (android.widget.LinearLayout)this.findViewById(ResourceUtil.getResourceId(this,"id","merAddrLayout"));
		merNameView = (ImageView)this.findViewById(ResourceUtil.getResourceId(this, "id", "merNameView"));
		merScopeView = (ImageView)this.findViewById(ResourceUtil.getResourceId(this, "id", "merScopeView"));
		merAddrView = (ImageView)this.findViewById(ResourceUtil.getResourceId(this, "id", "merAddrView"));
		// merType "1" hides the merchant name, scope and address rows, which matches the
		// shorter required-field check in onClick.
		if(AppConfig.merType.equals("1")){
			merNameLayout.setVisibility(View.GONE);
			merScopeLayout.setVisibility(View.GONE);
			merAddrLayout.setVisibility(View.GONE);
			
			merNameView.setVisibility(View.GONE);
			merScopeView.setVisibility(View.GONE);
			merAddrView.setVisibility(View.GONE);
		}
		
		new UserAuthInfoTask(this).execute(new Void[0]);
	}

	@Override
	protected void onResume() {
			super.onResume();
	}

}
