package com.rennetro.pos.device;

import android.os.Handler;
import android.os.Message;

import com.cylalix.codec.HexUtil;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.CommEnum.ECASHPERMIT;
import com.mf.mpos.pub.CommEnum.EMVEXECTYPE;
import com.mf.mpos.pub.CommEnum.OPENCARDTYPE;
import com.mf.mpos.pub.CommEnum.PANMASK;
import com.mf.mpos.pub.CommEnum.READCARDTRACK;
import com.mf.mpos.pub.CommEnum.SWIPECARDTYPE;
import com.mf.mpos.pub.CommEnum.TRANSTYPE;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.GetEmvICDataResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.rennetro.pos.AppConfig;

/**
 * MFpos 已签到时直接读卡（磁条卡或 IC 卡），读到后通知界面输入密码。
 */
public class SwipeCardThread extends Thread {
	private final Handler handler;
	private final String amount;

	public SwipeCardThread(Handler handler, String amount) {
		this.handler = handler;
		this.amount = amount;
	}

	@Override
	public void run() {
		Message msg = new Message();
		msg.obj = "OnWaitingOper";
		handler.sendMessage(msg);
		if (!Controler.posConnected()) {
			Controler.connectPos("");
			Controler.ResetPos();
		}
		long money = AppConfig.swipeFrom.equals("AccountBlanaceActivity") ? 0 : Long.parseLong(amount.replace(".", ""));
		OpenCardReaderResult readCardResult = Controler.OpenCardReader(money == 0 ? "余额查询" : "消费", money,
				60, OPENCARDTYPE.COMBINED, "");
		String errMsg = "刷卡失败";
		if (!readCardResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
			errMsg = "打开读卡器失败";
		} else if (readCardResult.cardType == SWIPECARDTYPE.MAGCARD) {
			ReadMagcardResult magResult = Controler.ReadMagcard(READCARDTRACK.COMBINED, PANMASK.NOMASK);
			if (magResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
				AppConfig.trackData = magResult.sTrack2 + magResult.sTrack3;
				AppConfig.pan = magResult.sPan;
				errMsg = null;
			}
		} else if (readCardResult.cardType == SWIPECARDTYPE.ICCARD) {
			StartEmvResult emvResult = Controler.StartEmv(money, 0, TRANSTYPE.FUNC_SALE, ECASHPERMIT.FORBIT,
					EMVEXECTYPE.FULL, CommEnum.FORCEONLINE.YES);
			if (emvResult.commResult.equals(CommEnum.COMMRET.NOERROR)
					&& (emvResult.execResult.equals(CommEnum.STARTEMVRESULT.SUCC)
							|| emvResult.execResult.equals(CommEnum.STARTEMVRESULT.ONLINE)
							|| emvResult.execResult.equals(CommEnum.STARTEMVRESULT.ACCEPT))) {
				GetEmvDataResult dataResult = Controler.GetEmvData(TRANSTYPE.FUNC_SALE, true);
				GetEmvICDataResult icResult = Controler.GetEmvICData();
				if (dataResult.commResult.equals(CommEnum.COMMRET.NOERROR)
						&& icResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
					AppConfig.icData = HexUtil.toHex(dataResult.tlvData).toUpperCase();
					AppConfig.panSeqNo = dataResult.pansn;
					AppConfig.pan = dataResult.pan;
					AppConfig.trackData = HexUtil.toHex(icResult.TRACK2EQUDATA_57);
					errMsg = null;
				}
				Controler.EndEmv();
			}
		} else if (readCardResult.cardType == SWIPECARDTYPE.FORCEIC) {
			errMsg = "此为IC卡，请插入IC卡";
		}
		if (errMsg == null) {
			handler.sendMessage(handler.obtainMessage(101, "MFposSwipe"));
		} else {
			handler.sendMessage(handler.obtainMessage(9, errMsg));
		}
	}
}
