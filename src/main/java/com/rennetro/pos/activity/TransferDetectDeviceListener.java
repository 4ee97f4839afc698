package com.rennetro.pos.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.activity.devicecheck.DectectDeviceActivity;

final class TransferDetectDeviceListener implements DialogInterface.OnClickListener
{
	final TransferActivity transferActivity;
	
	TransferDetectDeviceListener(TransferActivity transferActivity)
	{
		this.transferActivity = transferActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// With lastError "Spos" and no pending transfer, the user is only asked to insert the
		// reader and nothing starts.
		if ((AppConfig.lastError.equals("Spos")) && (!this.transferActivity.pending))
		{
			new AlertDialog.Builder(this.transferActivity).setTitle("提示")
					.setMessage("请插入刷卡器")
					.setPositiveButton("确定", null).show();
		} else {
			// Transfer data travels through AppConfig globals, partly in slots named for other
			// data (phone number in pinBlock); the receiving side must read these same slots.
			AppConfig.terminalId = "TransferActivity";
			AppConfig.cardNumber = this.transferActivity.cardNo;
			AppConfig.pinBlock = this.transferActivity.phoneNumber;
			AppConfig.accountName = this.transferActivity.inUserName;
			AppConfig.bankCode = this.transferActivity.outUserName;
			AppConfig.orderNo = this.transferActivity.idNumber;
			AppConfig.referenceNo = this.transferActivity.idTypeName;
			AppConfig.mobileNo = this.transferActivity.idTypeCode;
			Intent intent = new Intent(this.transferActivity, DectectDeviceActivity.class);
			intent.putExtra("amount", this.transferActivity.cashSum);
			intent.putExtra("from", "TransferActivity");
			// The result returns to this screen under request code 100.
			transferActivity.startActivityForResult(intent, 100);
		}
	}
}
