/*
 * Dialog button handler that starts card reading for a deposit. With reader type "Spos" and
 * collected false, it only asks for the reader to be inserted. Otherwise it records the source
 * screen, card number and phone, then opens DectectDeviceActivity for a result.
 */
package com.rennetro.pos.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.activity.devicecheck.DectectDeviceActivity;

final class CollectDepositDetectListener implements DialogInterface.OnClickListener
{
	final CollectDepositeActivity collectDepositeActivity;
	
	CollectDepositDetectListener(CollectDepositeActivity collectDepositeActivity)
	{
		this.collectDepositeActivity = collectDepositeActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		if ((AppConfig.readerType.equals("Spos")) && (!this.collectDepositeActivity.collected))
		{
			new AlertDialog.Builder(this.collectDepositeActivity).setTitle("提示")
					.setMessage("请插入刷卡器")
					.setPositiveButton("确定", null).show();
		} else {
			// The source name goes under "swipeFrom" in the "hbjf" preferences as well as into
			// AppConfig. commit writes it synchronously, so it is saved before the next screen
			// starts.
			this.collectDepositeActivity.getSharedPreferences("hbjf", Context.MODE_PRIVATE)
					.edit()
					.putString("swipeFrom", "RepayCreditCardActivity").commit();
			AppConfig.swipeFrom = "RepayCreditCardActivity";
			AppConfig.repayCardNo = this.collectDepositeActivity.cardNo;
			AppConfig.repayPhone = this.collectDepositeActivity.depositPhone;
			Intent intent = new Intent(this.collectDepositeActivity, DectectDeviceActivity.class);
			intent.putExtra("amount", this.collectDepositeActivity.amount);
			intent.putExtra("from", "RepayCreditCardActivity");
			collectDepositeActivity.startActivityForResult(intent, 100);
		}
	}
}
