/*
 * Starts phone-recharge payment once a reader can be used. When the Spos reader is selected and
 * isProcessing is false, it shows an insert-reader prompt. Otherwise it stores the recharge phone
 * and source in AppConfig and opens device detection with the amount.
 */
package com.rennetro.pos.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.activity.devicecheck.DectectDeviceActivity;

final class PhoneRechargeDeviceCheckListener implements DialogInterface.OnClickListener {

  final PhoneRechargeAcitivity activity;

  PhoneRechargeDeviceCheckListener(final PhoneRechargeAcitivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    // readerType must not be null. The reader prompt appears only when readerType is "Spos" and
    // isProcessing is false.
    if (AppConfig.readerType.equals("Spos") && !this.activity.isProcessing) {
      new AlertDialog.Builder(this.activity).setTitle("提示").setMessage("请插入刷卡器")
          .setPositiveButton("确定", null).show();
    } else {
      // The globals are set before the detection activity starts; swipeFrom and the "from" extra
      // carry the same name.
      AppConfig.swipeFrom = "PhoneRechargeAcitivity";
      AppConfig.rechargePhone = this.activity.phoneNumber;

      final Intent intent =
          new Intent(this.activity, DectectDeviceActivity.class);

      // cashSum must contain 元; amount is the text before it, for example "50元" gives "50".
      // Without 元, indexOf returns -1 and substring throws.
      final int i = this.activity.cashSum.indexOf("元");
      final String amount = this.activity.cashSum.substring(0, i);
      intent.putExtra("amount", amount);

      intent.putExtra("from", "PhoneRechargeAcitivity");

      // The result comes back to the activity under request code 100.
      this.activity.startActivityForResult(intent, 100);
    }
  }
}
