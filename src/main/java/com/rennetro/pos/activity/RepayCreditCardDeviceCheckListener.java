package com.rennetro.pos.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.activity.devicecheck.DectectDeviceActivity;

final class RepayCreditCardDeviceCheckListener implements DialogInterface.OnClickListener {

  final RepayCreditCardActivity activity;

  RepayCreditCardDeviceCheckListener(final RepayCreditCardActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    // readerType must not be null. The reader prompt appears only when readerType is "Spos" and
    // inited is false.
    if (AppConfig.readerType.equals("Spos") && !this.activity.inited) {
      new AlertDialog.Builder(this.activity).setTitle("提示").setMessage("请插入刷卡器")
          .setPositiveButton("确定", null).show();
    } else {
      // These globals are set before the detection activity starts. swipeFrom and the "from"
      // extra carry the same name.
      AppConfig.swipeFrom = "RepayCreditCardActivity";
      AppConfig.repayCardNo = this.activity.cardNo;
      AppConfig.repayPhone = this.activity.phoneNum;

      final Intent intent =
          new Intent(this.activity, DectectDeviceActivity.class);
      // cashSum is passed as is, whereas the phone recharge path strips "元" first.
      intent.putExtra("amount", this.activity.cashSum);
      intent.putExtra("from", "RepayCreditCardActivity");

      // The result comes back to this activity's onActivityResult with request code 100.
      this.activity.startActivityForResult(intent, 100);
    }
  }
}
