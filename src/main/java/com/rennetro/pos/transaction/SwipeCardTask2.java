package com.rennetro.pos.transaction;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.bbpos.connection.CheckCardMode;
import com.bbpos.connection.TransactionType;
import com.bbpos.connection.WisePadController;
import com.rennetro.pos.AppConfig;

import java.util.Hashtable;
import java.util.Map;

/**
 * BBPOS蓝牙刷卡交易：检卡（刷卡或插卡），刷卡器输密后上送，消费转到签名界面。
 * 磁道、PIN、MAC 及 IC 卡数据由 CardReaderListener 写入 AppConfig
 */
public final class SwipeCardTask2 extends PayerDataTask
{
	/**
	 * @param activity 交易使用的Activity
	 * @param handler 接收交易状态消息
	 * @param txnSeq 金额（分），左补零至12位
	 * @param cash 金额
	 */
	public SwipeCardTask2(Activity activity, Handler handler, String txnSeq, String cash)
	{
		super(activity, handler, txnSeq, cash);
	}

	@Override
	protected String readCard(String paddedCode, String tsq_no, String time2, String date2)
	{
		// 等待刷卡或插卡、输密；IC 卡联机数据由 onRequestOnlineProcess 写入
		AppConfig.trackData = "";
		AppConfig.pinBlock = "";
		AppConfig.mac = "";
		AppConfig.icData = "";
		AppConfig.emvResult = null;
		AppConfig.transactionType = this.transCode.equals("180002") ? TransactionType.INQUIRY : TransactionType.GOODS;
		Message waiting = new Message();
		waiting.obj = "OnWaitingOper";
		handler.sendMessage(waiting);
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("checkCardMode", CheckCardMode.SWIPE_OR_INSERT);
		WisePadController.startCheckCard(data);
		// 插卡时读卡器先收联机结果（onRequestOnlineProcess 发出），应答后才能收 MAC 数据
		while (AppConfig.pinBlock.equals("") || (!AppConfig.icData.equals("") && AppConfig.emvResult == null)) {
			if (isCancelled()) {
				return "用户取消";
			}
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// 终端号的ASCII码十六进制参与MAC计算，补零至8字节整数倍后由刷卡器计算MAC
		StringBuffer macMeta = new StringBuffer(paddedCode + (this.transCode.equals("180002") ? "" : this.txnSeq) + tsq_no + time2 + date2);
		for (char c : AppConfig.terminalId.toCharArray()) {
			macMeta.append(Integer.toHexString((int) c).toUpperCase());
		}
		while (macMeta.length() % 16 != 0) {
			macMeta.append("0");
		}
		AppConfig.bbposManager.sendHexData(macMeta.toString());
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
		return null;
	}

	@Override
	protected void putChipData(Map params)
	{
		if (!AppConfig.icData.equals("")) {
			params.put("CRDSQN", "0" + AppConfig.panSeqNo);
			params.put("ICDAT", AppConfig.icData);
			params.put("InMod", "051");
		}
	}
}
