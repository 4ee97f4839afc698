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
		// With readerType "Spos" and no pending transfer, the user is only asked to insert the
		// reader and nothing starts.
		if ((AppConfig.readerType.equals("Spos")) && (!this.transferActivity.pending))
		{
			new AlertDialog.Builder(this.transferActivity).setTitle("提示")
					.setMessage("请插入刷卡器")
					.setPositiveButton("确定", null).show();
		} else {
			// Transfer data travels through AppConfig globals (phone number in transferPhone); the
			// receiving side must read these same slots.
			AppConfig.swipeFrom = "TransferActivity";
			AppConfig.transferCardNo = this.transferActivity.cardNo;
			AppConfig.transferPhone = this.transferActivity.phoneNumber;
			AppConfig.transferInName = this.transferActivity.inUserName;
			AppConfig.transferOutName = this.transferActivity.outUserName;
			AppConfig.transferIdNumber = this.transferActivity.idNumber;
			AppConfig.transferIdTypeName = this.transferActivity.idTypeName;
			AppConfig.transferIdTypeCode = this.transferActivity.idTypeCode;
			Intent intent = new Intent(this.transferActivity, DectectDeviceActivity.class);
			intent.putExtra("amount", this.transferActivity.cashSum);
			intent.putExtra("from", "TransferActivity");
			// The result returns to this screen under request code 100.
			transferActivity.startActivityForResult(intent, 100);
		}
	}
}
