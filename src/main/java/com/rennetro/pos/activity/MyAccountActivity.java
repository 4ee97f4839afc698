/*
 * Account balance and withdrawal screen. onResume runs AccountQueryTask each time the screen is
 * shown. updateBalance is public and takes the balance, account status and available amount, then
 * refreshes the text fields and the fields chooseTakeWay checks. chooseTakeWay validates the typed
 * amount against the account state and opens TakeCashActivity2 with the withdrawal type and
 * amount. openlayout toggles a popup under the title bar.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.task.AccountQueryTask;
import com.rennetro.pos.util.HelpPopupWindow;
import com.rennetro.pos.util.ResourceUtil;

import java.math.BigDecimal;

public class MyAccountActivity extends Activity {

	public TextView balanceText;
	public TextView cashSumText;
	public TextView availableCashText;

	public RelativeLayout titleLayout;
	
	private String takeWayTag;
	private String cashSum;
	private String accountStatus;
	private String balance;
	private String availableBalance;

	private Button upButton;

	private HelpPopupWindow takeWayPopup;
	
	/**
	 * The shown text gets a "￥" prefix. balance keeps b without its last character, and
	 * chooseTakeWay parses it as a double, so b must end in one extra character after the number.
	 * availableBalance is stored as given and shown with "元" added.
	 */
	public final void updateBalance(String b,String acstatus,String availableBal){
		this.balanceText.setText("￥" + b);
		this.balance = b.substring(0, b.length()-1);
		this.availableBalance = availableBal;
		this.availableCashText.setText("￥" + availableBalance+"元");
		System.out.println("acstuatus*****"+acstatus);
		this.accountStatus = acstatus;
		// Any status other than "1" disables the amount field; nothing here enables it again.
		if(!acstatus.equals("1")){
			this.cashSumText.setEnabled(false);
		}
	}
	
	public void back(View v) {
		finish();
	}
	
	/**
	 * The clicked view's tag picks the withdrawal type: "0" is quick withdrawal, capped by both
	 * the available and the total balance; any other tag is capped only by the total balance.
	 * Status "0" asks for identity verification first, and every amount must be at least 100.
	 */
	public void chooseTakeWay(View v){
		// accountStatus is null until updateBalance runs; nothing is done before then.
		if(this.accountStatus == null){
			return;
		}
		if(this.accountStatus.equals("0")){
			Toast.makeText(MyAccountActivity.this, "请先实名认证", Toast.LENGTH_SHORT).show();
		}else{
			this.takeWayTag = v.getTag().toString();
			this.cashSum = cashSumText.getText().toString();
			if(this.cashSum.equals("")){
				Toast.makeText(MyAccountActivity.this, "请输入提款金额", Toast.LENGTH_SHORT).show();
			}else{
				// Input that is not a number is rejected. Amounts go through double first,
				// so each BigDecimal holds the double's binary value: 99.99 is below 100 and
				// rejected, and 100 passes.
				double take;
				BigDecimal takeDecimal;
				try{
					take = Double.parseDouble(this.cashSum);
					takeDecimal = new BigDecimal(take);
				}catch(NumberFormatException e){
					Toast.makeText(MyAccountActivity.this, "请输入提款金额", Toast.LENGTH_SHORT).show();
					return;
				}
				// balance comes from updateBalance, so reaching this line needs a status other
				// than null and "0".
				double selfBalance = Double.parseDouble(this.balance);
				BigDecimal selfBalDecimal = new BigDecimal(selfBalance);
				BigDecimal minTake = new BigDecimal("100");
				if(takeDecimal.compareTo(minTake)<0){
					Toast.makeText(MyAccountActivity.this,"提现金额不得低于100元",Toast.LENGTH_SHORT).show();
				}else{
					if(takeWayTag.equals("0")){
						System.out.println("modeStr 快速提现");
						// A superState of "0", or none yet, blocks quick withdrawal.
						if(AppConfig.superState == null || AppConfig.superState.equals("0")){
							Toast.makeText(MyAccountActivity.this, "请先刷卡,开通快速提款功能", Toast.LENGTH_SHORT).show();
							return;
						}
						
						double availableCh = Double.parseDouble(this.availableBalance);
						BigDecimal availableBalDecimal = new BigDecimal(availableCh);
						
						
						// With available 150, balance 300 and amount 200, the first comparison is
						// above zero and the request is refused.
						if(takeDecimal.compareTo(availableBalDecimal)>0||takeDecimal.compareTo(selfBalDecimal)>0){
							Toast.makeText(MyAccountActivity.this, "账户余额不足", Toast.LENGTH_SHORT).show();
							return;
						}
					}else{
						if(takeDecimal.compareTo(selfBalDecimal)>0){
							Toast.makeText(MyAccountActivity.this, "账户余额不足", Toast.LENGTH_SHORT).show();
							return;
						}
					}
					// The field is cleared after cashSum has been read, so the next screen still
					// gets the typed text, not a reformatted number.
					this.cashSumText.setText("");
					
					Intent intent = new Intent();
					intent.setClass(MyAccountActivity.this, TakeCashActivity2.class);
					Bundle args = new Bundle();
					args.putString("tag", this.takeWayTag);
					args.putString("cashSum", this.cashSum);
					
					intent.putExtras(args);
					startActivity(intent);
				}
			}		
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getResourceId(this, "layout", "myacount"));
		this.balanceText = (TextView) findViewById(ResourceUtil.getResourceId(MyAccountActivity.this, "id", "myBalance"));
		this.cashSumText = (TextView) findViewById(ResourceUtil.getResourceId(MyAccountActivity.this, "id","cashSumTxt"));
		this.availableCashText = (TextView) findViewById(ResourceUtil.getResourceId(MyAccountActivity.this, "id", "avaTakeCashTxt"));

		this.upButton = (Button)findViewById(ResourceUtil.getResourceId(MyAccountActivity.this, "id", "upBtn"));
		this.titleLayout = (RelativeLayout)findViewById(ResourceUtil.getResourceId(MyAccountActivity.this, "id","titleLayout"));
		this.takeWayPopup = new HelpPopupWindow(this, this.upButton);
		
	}

	/**
	 * Querying on each resume refreshes the balance after coming back from a withdrawal.
	 */
	@Override
	protected void onResume() {
		
		AccountQueryTask aq = new AccountQueryTask(MyAccountActivity.this);
		aq.execute();
		super.onResume();
	}

	/**
	 * The button's icon follows the popup: icon_up while it is shown below titleLayout, icon_down
	 * after it is dismissed.
	 */
	public void openlayout(View view){
		if(this.takeWayPopup.isShowing()){
			view.setBackgroundResource(ResourceUtil.getResourceId(MyAccountActivity.this, "drawable", "icon_down"));
			takeWayPopup.dismiss();
		}else{
			view.setBackgroundResource(ResourceUtil.getResourceId(MyAccountActivity.this, "drawable", "icon_up"));
			takeWayPopup.showAsDropDown(this.titleLayout);
		}
	}

}
