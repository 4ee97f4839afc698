/*
 * Second step of merchant data entry: it collects bank account details (holder name, card number,
 * branch, province, city and bank) and submits them. loadProvinces, loadCities and loadBanks fill
 * the spinners from list fields that must be set first. Each one preselects the row whose code
 * matches the shared MerchantInfo value. Picking a province starts TerminalInfoTask, picking a
 * city starts AuthInfoTask2, and onClick checks the inputs, encrypts them as JSON and hands them
 * to AuthInfoTask. When MerchantInfo.editable is false, every input is disabled and the button
 * opens AuthInfoActivity3 directly, and this screen passes that screen's OK result back to its own
 * caller.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.SessionManager;
import com.rennetro.pos.task.ActivityInfoTask;
import com.rennetro.pos.task.AuthInfoTask;
import com.rennetro.pos.task.AuthInfoTask2;
import com.rennetro.pos.task.TerminalInfoTask;
import com.rennetro.pos.util.NetworkUtil;
import com.rennetro.pos.util.ResourceUtil;
import com.rennetro.pos.util.crypto.CryptoHelper;
import com.rennetro.pos.util.crypto.Md5Util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AuthInfoActivity2 extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener{
	private Button nextButton;
	private EditText accountNameInput;
	private EditText  cardNoInput;
	private EditText  branchBankInput;
	private Spinner provinceSpinner;
	private Spinner citySpinner;
	private Spinner bankSpinner;
	
	/**
	 * Built in onCreate as a non-cancelable dialog with a half-transparent window; nothing in this
	 * class shows it.
	 */
	public ProgressDialog progressDialog;
	
	private ArrayAdapter provinceAdapter,cityAdapter,bankAdapter;
	
	/**
	 * Lists of maps, one per row, keyed PROVINCECODE/PROVINCENAME, CITYCODE/CITYNAME and
	 * BANKCODE/BANKNAME/SHOWBANKNAME. Each stays null until other code sets it, and onItemSelected
	 * indexes them by spinner position.
	 */
	public List  provinceList;
	public List  cityList;
	public List  bankList;
	/**
	 * Display names are built from the lists in the same order, so position i in a spinner is row
	 * i in its list. They are static, so they outlive one instance until onDestroy clears them.
	 */
	private static String[] provinceNames,cityNames,bankNames;
	private LinearLayout agentLayout;
	private ImageView merTypeImage;
	
	/**
	 * Builds the province spinner and does nothing while provinceList is null. Example: codes "11"
	 * and "12" with MerchantInfo.provinceCode "12" select index 1 and copy that row's name into
	 * MerchantInfo.provinceName. With no match, index 0 is shown and provinceName keeps its old
	 * value.
	 */
	public final void loadProvinces(){
		if(provinceList == null){
			return;
		}
		
		int size = provinceList.size();
		provinceNames = new String[size];
		int selectedIndex = 0;
		for(int i = 0; i < size; i++){
			provinceNames[i] = (String) ((Map)provinceList.get(i)).get("PROVINCENAME");
			String key = (String) ((Map)provinceList.get(i)).get("PROVINCECODE");
			// Every row's PROVINCECODE must be non-null, because equals is called on it.
			if(key.equals(MerchantInfo.provinceCode)){
				selectedIndex =i;
				MerchantInfo.provinceName = provinceNames[i];
			}
		}
		if(!MerchantInfo.editable){
			provinceSpinner.setEnabled(false);
		}
		provinceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,	provinceNames);
		provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		provinceSpinner.setAdapter(provinceAdapter);
		provinceSpinner.setSelection(selectedIndex);
		// The listener is attached after the preset selection; onItemSelected writes a picked
		// province back and starts TerminalInfoTask for it.
		provinceSpinner.setOnItemSelectedListener(this);
	}

	/**
	 * Same scheme as loadProvinces over CITYNAME and CITYCODE: it preselects MerchantInfo.cityCode
	 * and fills MerchantInfo.cityName on a match.
	 */
	public final void loadCities(){
		if(cityList == null){
			return;
		}
		
		int size = cityList.size();
		cityNames = new String[size];
		int selectedIndex = 0;
		for(int i = 0; i < size; i++){
			cityNames[i] = (String) ((Map)cityList.get(i)).get("CITYNAME");
			String key = (String) ((Map)cityList.get(i)).get("CITYCODE");
			if(key.equals(MerchantInfo.cityCode)){
				selectedIndex =i;
				MerchantInfo.cityName = cityNames[i];
			}
		}
		if(!MerchantInfo.editable){
			citySpinner.setEnabled(false);
		}
		
		cityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,	cityNames);
		cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		citySpinner.setAdapter(cityAdapter);
		citySpinner.setSelection(selectedIndex);
		citySpinner.setOnItemSelectedListener(this);
	}
	
	/**
	 * Finishes this screen and returns to the one that started it.
	 */
	public void back(View view){
		this.finish();
	}
	/**
	 * Like loadProvinces, but the spinner text is SHOWBANKNAME, and a code match also fills
	 * MerchantInfo.showBankName. MerchantInfo.bankName is not set here, only by a pick in
	 * onItemSelected.
	 */
	public final void loadBanks(){
		if(bankList == null){
			return;
		}
		
		int size = bankList.size();
		bankNames = new String[size];
		int selectedIndex = 0;
		
		for(int i = 0; i < size; i++){
			bankNames[i] = (String) ((Map)bankList.get(i)).get("SHOWBANKNAME");
			String key = (String) ((Map)bankList.get(i)).get("BANKCODE");
			if(key.equals(MerchantInfo.bankCode)){
				selectedIndex =i;
				MerchantInfo.bankCode = (String) ((Map)bankList.get(i)).get("BANKCODE");
				MerchantInfo.showBankName = (String) ((Map)bankList.get(i)).get("SHOWBANKNAME");
				// Fall back to the bank name when no display name is given
				if(MerchantInfo.showBankName==null||MerchantInfo.showBankName.equals("")){
					MerchantInfo.showBankName = MerchantInfo.bankName;
					bankNames[i] = MerchantInfo.bankName;
				}
			}
		}
		if(!MerchantInfo.editable){
			bankSpinner.setEnabled(false);
		}
		bankAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, bankNames);
		bankAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bankSpinner.setAdapter(bankAdapter);
		bankSpinner.setSelection(selectedIndex);
		bankSpinner.setOnItemSelectedListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the AuthInfoActivity3 launch from onClick. When that screen reports
		// OK, this one reports OK to its own caller and closes, so the steps unwind together.
		if(requestCode == 1){
			if(resultCode == RESULT_OK){
				Intent  intent1 = new Intent(this,AuthInfoActivity1.class);
				this.setResult(RESULT_OK, intent1);
				this.finish();
			}	
		}
	}

	@Override
	public void onClick(View view) {
		// Read-only mode skips reading and checking the inputs and opens the photo step at once.
		if(!MerchantInfo.editable){
			Intent  intent = new Intent();
			Bundle bundle=new Bundle();
			intent.putExtras(bundle);
			intent.setClass(this,AuthInfoActivity3.class);
			this.startActivityForResult(intent, 1);
		}else{
			MerchantInfo.accountName = accountNameInput.getText().toString();
			// A masked number means the stored account number is kept
			if(!cardNoInput.getText().toString().contains("********")){
				MerchantInfo.accountNo = cardNoInput.getText().toString();
			}
			MerchantInfo.branchBankName = branchBankInput.getText().toString();
			
			// All six values must be non-empty. provinceName and cityName come from a code match
			// in the load methods or from a pick; bankName comes only from a bank pick.
			if(MerchantInfo.accountName == null || MerchantInfo.accountName.equals("") || 
					MerchantInfo.bankName == null || MerchantInfo.bankName.equals("") ||
					MerchantInfo.branchBankName == null || MerchantInfo.branchBankName.equals("") ||
					MerchantInfo.accountNo == null || MerchantInfo.accountNo.equals("") ||
					MerchantInfo.provinceName == null || MerchantInfo.provinceName.equals("") ||
					MerchantInfo.cityName == null || MerchantInfo.cityName.equals("")){
				Toast.makeText(this, "请将信息填写完整", Toast.LENGTH_LONG).show();
			}else{
				// Exact text comparison: userName "A" against an account name "A " fails.
				// MerchantInfo.userName must be non-null here.
				if(!MerchantInfo.userName.equals(MerchantInfo.accountName)){
					Toast.makeText(this, "开户名必须和申请人姓名一致", Toast.LENGTH_LONG).show();
				}else{
					// LinkedHashMap keeps these keys in insertion order. MERTYPE carries
					// AppConfig.merType, which AuthTypeCheckActivity sets to "1" or "3".
					Map paraMap = new LinkedHashMap();
					SessionManager.getInstance(this);
					paraMap.put("PHONENUMBER", SessionManager.getPhoneNumber());
					paraMap.put("USERNAME", MerchantInfo.userName);
					paraMap.put("IDNUMBER", MerchantInfo.idNumber);
					paraMap.put("MERNAME", MerchantInfo.merName);
					paraMap.put("SCOBUS", MerchantInfo.merScope);
					paraMap.put("MERADDRESS", MerchantInfo.merAddr);
					// ACCOUNTNAME is filled from userName, which the check above has just made
					// equal to the typed account name.
					paraMap.put("ACCOUNTNAME", MerchantInfo.userName);
					paraMap.put("PROVINCEID", MerchantInfo.provinceCode);
					paraMap.put("CITYID", MerchantInfo.cityCode);
					paraMap.put("BANKID", MerchantInfo.bankCode);
					paraMap.put("BRANCHBANKNAME", MerchantInfo.branchBankName);
					paraMap.put("ACCOUNTNO", MerchantInfo.accountNo);
					paraMap.put("TERMNO", MerchantInfo.posNo);
					paraMap.put("MERTYPE", AppConfig.merType);
					// The map becomes JSON and is encrypted by CryptoHelper, and only the
					// encrypted text reaches AuthInfoTask.
					String jsonStr = NetworkUtil.toJsonString(paraMap);
					Md5Util.md5Hex("dynamicode");
					String md5JsonStr = CryptoHelper.encrypt(jsonStr);
					new AuthInfoTask(this, md5JsonStr).execute();
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout and view ids are resolved by name through ResourceUtil.getResId.
		setContentView(ResourceUtil.getResId(this, "layout", "real_info_auth2"));
		nextButton = (Button) findViewById(ResourceUtil.getResId(this, "id", "nextStep"));
		
		accountNameInput= (EditText)findViewById(ResourceUtil.getResId(this, "id", "accountName"));
		accountNameInput.setText(MerchantInfo.userName);
		cardNoInput = (EditText) findViewById(ResourceUtil.getResId(this, "id", "cardNo"));
		branchBankInput = (EditText) findViewById(ResourceUtil.getResId(this, "id", "branchBankName"));
		
		provinceSpinner = (Spinner)findViewById(ResourceUtil.getResId(this, "id", "provinceSp"));
		citySpinner = (Spinner)findViewById(ResourceUtil.getResId(this, "id", "citySp"));
		bankSpinner = (Spinner)findViewById(ResourceUtil.getResId(this, "id", "bankSp"));
		merTypeImage = (ImageView) findViewById(ResourceUtil.getResId(this, "id", "merTypeImg"));
		agentLayout = (LinearLayout) findViewById(ResourceUtil.getResId(this, "id", "agentLayout"));
		
		provinceSpinner.setPrompt("请选择省份");
		citySpinner.setPrompt("请选择城市");
		bankSpinner.setPrompt("请选择银行");
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("请稍后...");
		progressDialog.setCancelable(false);
		Window window = progressDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = 0.5f;
		window.setAttributes(lp);
		// ActivityInfoTask receives this screen and its name as a string before the button
		// listener is attached.
		new ActivityInfoTask(this, "AuthInfoActivity2").execute();
		nextButton.setOnClickListener(this);
		accountNameInput.setText(MerchantInfo.userName);
		// Show only the first and last four digits of the account number
		String cardNo = MerchantInfo.accountNo.length() < 4 ? MerchantInfo.accountNo : MerchantInfo.accountNo.substring(0,4)+"********"+MerchantInfo.accountNo.substring((MerchantInfo.accountNo.length() - 4),MerchantInfo.accountNo.length());
		// Example: "1234567890123456" is shown as "1234********3456"; one not yet filled in (shorter
		// than four) is shown as it is. The star run is how onClick tells an untouched field from a
		// newly typed number.
		cardNoInput.setText(cardNo);
		branchBankInput.setText(MerchantInfo.branchBankName);
		
		// Read-only mode locks every text field and spinner.
		if(!MerchantInfo.editable){
			accountNameInput.setEnabled(false);
			cardNoInput.setEnabled(false);
			provinceSpinner.setEnabled(false);
			citySpinner.setEnabled(false);
			bankSpinner.setEnabled(false);
			provinceSpinner.setEnabled(false);
			citySpinner.setEnabled(false);
			bankSpinner.setEnabled(false);
			branchBankInput.setEnabled(false);
		}
		
	}

	/**
	 * The name arrays are static, so they would outlive this screen; clearing them here drops
	 * them.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		provinceNames = null;
		cityNames = null;
		bankNames = null;
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		// The spinner is told apart by its view tag: "1" province, "2" city, "3" bank. Each
		// spinner must carry a tag, since getTag() is dereferenced.
		if(parent.getTag().toString().equals(String.valueOf(1))){
			MerchantInfo.provinceName = provinceNames[position];
			MerchantInfo.provinceCode = (String) ((Map)provinceList.get(position)).get("PROVINCECODE");
			System.out.println("arg3***"+position);
			
			// A new province starts TerminalInfoTask with its code and this screen's name.
			new TerminalInfoTask(this, MerchantInfo.provinceCode, "AuthInfoActivity2").execute();
		}else if(parent.getTag().toString().equals(String.valueOf(2))){
			MerchantInfo.cityName = cityNames[position];
			MerchantInfo.cityCode = (String) ((Map)cityList.get(position)).get("CITYCODE");
			// A new city starts AuthInfoTask2 with this screen and its name.
			new AuthInfoTask2(this,"AuthInfoActivity2").execute();
		}else if(parent.getTag().toString().equals(String.valueOf(3))){
			// A bank pick stores the display name, BANKNAME and BANKCODE. BANKNAME becomes
			// MerchantInfo.bankName, which onClick requires to be non-empty.
			MerchantInfo.showBankName = bankNames[position];
			MerchantInfo.bankName = (String) ((Map)bankList.get(position)).get("BANKNAME");
			MerchantInfo.bankCode = (String) ((Map)bankList.get(position)).get("BANKCODE");
		}
	}

	@Override
	public void onNothingSelected(AdapterView parent) {

	}
	@Override
	protected void onResume() {
		super.onResume();
	}
}
