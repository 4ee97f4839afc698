package com.rennetro.pos.transaction;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.cylalix.codec.HexUtil;
import com.rennetro.pos.AppConfig;

/**
 * 锦弘霖蓝牙MPOS刷卡交易：设备计算MAC，刷卡输密后上送，消费转到签名界面
 */
public final class TransactionTask extends PayerDataTask
{
	/**
	 * @param activity 交易使用的Activity
	 * @param handler 接收交易状态消息
	 * @param txnSeq 金额（分），左补零至12位
	 * @param cash 金额
	 */
	public TransactionTask(Activity activity, Handler handler, String txnSeq, String cash)
	{
		super(activity, handler, txnSeq, cash);
	}

	@Override
	protected String readCard(String paddedCode, String tsq_no, String time2, String date2)
	{
		// 终端号的ASCII码十六进制参与MAC计算
		char[] chars = AppConfig.terminalId.toCharArray();
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < chars.length; i++) {
			hex.append(Integer.toHexString((int) chars[i]));
		}
		String psamNo = hex.toString().toUpperCase();
		String macMeta;
		if (AppConfig.swipeFrom.equals("AccountBlanaceActivity"))
			macMeta = paddedCode + tsq_no + time2 + date2 + psamNo;
		else
			macMeta = paddedCode + this.txnSeq + tsq_no + time2 + date2 + psamNo;

		// 等待设备返回MAC
		AppConfig.mac = "";
		AppConfig.bluetoothManager.calculateMac(HexUtil.fromHex(macMeta));
		while (AppConfig.mac.equals("")) {
			if (isCancelled()) {
				return "用户取消";
			}
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// 等待刷卡、输密
		AppConfig.trackData = "";
		AppConfig.pinBlock = "";
		Message waiting = new Message();
		waiting.obj = "OnWaitingOper";
		handler.sendMessage(waiting);
		AppConfig.bluetoothManager.readCard(this.txnSeq);
		while (AppConfig.pinBlock.equals("")) {
			if (isCancelled()) {
				return "用户取消";
			}
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
