/*
 * Runs a balance inquiry through the card reader flow and shows the result in yuan. onClick checks
 * AppConfig.realNameStatus and AppConfig.readerType first. It then marks AppConfig.swipeFrom and
 * starts DectectDeviceActivity with amount "0" under request code 100. onActivityResult either
 * formats the returned digit string, whose last two digits are the decimal part, or shows the
 * returned error message in a dialog.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.activity.devicecheck.DectectDeviceActivity;
import com.rennetro.pos.util.ResourceUtil;

public class AccountBlanaceActivity extends Activity implements View.OnClickListener {
//点击查询之后，才判断是否绑定了mpos设备
	private TextView balanceText = null;
	private Button acquireButton = null;
	
	//后退按钮
	public void back(View v){
		this.finish();
	}
	
	//查询后的余额处理
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==100){
        	// -1 is Activity.RESULT_OK. The extra key is spelled "blanace" and must match the key
        	// the device flow puts.
        	if(resultCode==-1){
        		String balance=data.getStringExtra("blanace");
        		if(balance.equals("000000000000")){
        			this.balanceText.setText("￥0元");
        		}else{
        			
        		//这里看看查询的数据是多少，然后进行转换再显示
        		int len = balance.length();
    			if(len==1){
    				this.balanceText.setText("￥"+balance+"元");
    			}else{
    			
    			// Finds the first non-zero digit, so for "000000012345" i ends at 7.
    			int i=0;
    			for(i=0;i<balance.length();i++){
    				
    				if(balance.charAt(i)!='0')
    					break;
    				
    			}
    			// Only a string made entirely of zeros reaches here, apart from the twelve-zero
    			// case above. Restarting at 0 keeps every digit.
    			if(i>=balance.length()){
    				i=0;
    			}
    			//首个非零数字在小数部分时，整数部分为空
    			if(i>len-2){
    				i=len-2;
    			}
    			
    			String tmp1 = balance.substring(i,len-2);  //整数部分
    			String tmp2 = balance.substring(len-2);  //小数部分
    			
    			if(tmp1.equals("")){
    				this.balanceText.setText("￥0"+"."+tmp2+"元");	
    			}else{
    				this.balanceText.setText("￥"+tmp1+"."+tmp2+"元");
    			}
    			
    			}
        		}
        	}else if(resultCode==101){
        		this.balanceText.setText("");       	
        		String result = data.getStringExtra("result");
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        		builder.setTitle("提示");
        		builder.setMessage(result);
        		builder.setCancelable(false);
        		builder.setPositiveButton("确定", new AccountBalanceExitListener(this));
        		builder.show();
        	}
        }
        
    }

	@Override
	public void onClick(View v) {
		// The checks run in this order: "0" means not yet verified, "3" means rejected, and "1" or
		// "2" means under review. Any other status goes on to the device check.
		if(AppConfig.realNameStatus.equals("0")){
			Toast.makeText(this, "请先实名认证", 0).show();
		}else{
			if(AppConfig.realNameStatus.equals("3")){
				Toast.makeText(this, "实名认证未通过，请重新实名认证", 0).show();
			}else if(AppConfig.realNameStatus.equals("2") || AppConfig.realNameStatus.equals("1")){
				Toast.makeText(this, "实名认证正在审核中", 0).show();
			}else{
				// readerType "None" is treated as no device bound.
				if(AppConfig.readerType.equals("None")){
					Toast.makeText(this, "请先绑定设备", 0).show();
				}else{
					// swipeFrom tells the device flow which screen started it.
					AppConfig.swipeFrom="AccountBlanaceActivity";
					Intent intent = new Intent(this,DectectDeviceActivity.class);
					intent.putExtra("amount", "0");
					this.startActivityForResult(intent, 100);
					
				}
			}
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(ResourceUtil.getResourceId(this, "layout", "account_blanace"));
		this.balanceText = (TextView)this.findViewById(ResourceUtil.getResourceId(this, "id", "account"));
		this.balanceText.setEnabled(false);
		this.acquireButton = (Button)this.findViewById(ResourceUtil.getResourceId(this, "id", "aquireBtn"));
		this.acquireButton.setOnClickListener(this);
	}

}
