package com.mf.mpos.pub;

import android.content.Context;
import android.util.Log;

import com.mf.mpos.message.MessageComm;
import com.mf.mpos.message.comm.CommAudio;
import com.mf.mpos.message.comm.CommBluetooth;
import com.mf.mpos.message.comm.IComm;
import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.CONNECTMODE;
import com.mf.mpos.pub.CommEnum.ECASHPERMIT;
import com.mf.mpos.pub.CommEnum.EMVEXECTYPE;
import com.mf.mpos.pub.CommEnum.FORCEONLINE;
import com.mf.mpos.pub.CommEnum.KEYINDEX;
import com.mf.mpos.pub.CommEnum.OPENCARDTYPE;
import com.mf.mpos.pub.CommEnum.PANMASK;
import com.mf.mpos.pub.CommEnum.READCARDTRACK;
import com.mf.mpos.pub.CommEnum.TRANSTYPE;
import com.mf.mpos.pub.CommEnum.WORKKEYTYPE;
import com.mf.mpos.pub.result.ConnectPosResult;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.GetEmvICDataResult;
import com.mf.mpos.pub.result.LoadWorkKeyResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.StartEmvResult;

import java.io.UnsupportedEncodingException;

/**
 * The reader API. Every call is synchronous and runs one MessageComm exchange, so call it off the
 * UI thread. The command codes and the request layouts are below; the reply bodies are described
 * in the result classes.
 */
public class Controler {
	static String TAG = "Controler";

	/** No DATA. Reply body: none. Aborts whatever the reader was doing. */
	static final byte[] CMD_RESETPOS = {(byte) 0xA0, 0x01};
	/** No DATA. Reply body: ReadPosInfoResult. */
	static final byte[] CMD_READPOSINFO = {(byte) 0xA0, 0x02};
	/** DATA: key index(1) | key type(1) | L(2) keys. Reply body: LoadWorkKeyResult. */
	static final byte[] CMD_LOADWORKKEY = {(byte) 0xA1, 0x01};
	/**
	 * DATA: card type(1) | timeout s(1) | amount in cents, 6 bytes BCD | L(1) title (GBK) | L(1)
	 * second line (GBK). Reply body: OpenCardReaderResult.
	 */
	static final byte[] CMD_OPENCARDREADER = {(byte) 0xA2, 0x01};
	/** DATA: tracks(1) | PAN mask(1). Reply body: ReadMagcardResult. */
	static final byte[] CMD_READMAGCARD = {(byte) 0xA2, 0x02};
	/**
	 * DATA: amount 6 BCD | other amount 6 BCD | trans type(1) | e-cash(1) | exec type(1) | force
	 * online(1). Reply body: StartEmvResult.
	 */
	static final byte[] CMD_STARTEMV = {(byte) 0xA3, 0x01};
	/** DATA: trans type(1) | online data wanted(1). Reply body: GetEmvDataResult. */
	static final byte[] CMD_GETEMVDATA = {(byte) 0xA3, 0x02};
	/** No DATA. Reply body: GetEmvICDataResult. */
	static final byte[] CMD_GETEMVICDATA = {(byte) 0xA3, 0x03};
	/** No DATA. Reply body: none. Closes the EMV flow on the card. */
	static final byte[] CMD_ENDEMV = {(byte) 0xA3, 0x04};

	/** Seconds to wait for a reply to a command that needs no cardholder action. */
	static final int CMD_TIMEOUT = 10;
	/** Seconds to wait for the EMV flow, which may ask the cardholder for a PIN. */
	static final int EMV_TIMEOUT = 60;

	static IComm comm = null;
	/** Connect attempts made by connectPos, given to Init. */
	static int connectTimes = 1;

	/**
	 * Picks the link for mode and hands it the context. connectTimes is how many times connectPos
	 * tries to connect.
	 */
	public static void Init(Context context, CONNECTMODE mode, int connectTimes)
	{
		if (comm != null)
			comm.destory();
		if (mode == CONNECTMODE.BLUETOOTH)
			comm = new CommBluetooth();
		else
			comm = new CommAudio();
		Controler.connectTimes = connectTimes;
		comm.init(context);
	}

	public static boolean posConnected()
	{
		return comm != null && comm.isConnected();
	}

	/**
	 * Clears an earlier CancelComm and connects; address is the ModelConnectInfo string of the
	 * link ("" = audio defaults, Bluetooth needs "mac=...").
	 */
	public static ConnectPosResult connectPos(String address)
	{
		MessageComm.iscancel = false;
		boolean ret = false;
		for (int i = 0; comm != null && i < connectTimes && !ret && !MessageComm.iscancel; i++)
		{
			ret = comm.connect(address);
			Log.d(TAG, "connectPos " + i + " " + ret);
		}
		return new ConnectPosResult(ret);
	}

	public static COMMRET ResetPos()
	{
		return MessageComm.exec(comm, CMD_RESETPOS, new byte[0], CMD_TIMEOUT, new byte[1][]);
	}

	public static ReadPosInfoResult ReadPosInfo2()
	{
		byte[][] body = new byte[1][];
		COMMRET ret = MessageComm.exec(comm, CMD_READPOSINFO, new byte[0], CMD_TIMEOUT, body);
		return new ReadPosInfoResult(ret, body[0]);
	}

	public static LoadWorkKeyResult LoadWorkKey(KEYINDEX index, WORKKEYTYPE type, byte[] key, int len)
	{
		byte[] data = new byte[4 + len];
		data[0] = index.toByte();
		data[1] = type.toByte();
		data[2] = (byte) (len >> 8);
		data[3] = (byte) len;
		System.arraycopy(key, 0, data, 4, len);
		byte[][] body = new byte[1][];
		COMMRET ret = MessageComm.exec(comm, CMD_LOADWORKKEY, data, CMD_TIMEOUT, body);
		return new LoadWorkKeyResult(ret, body[0]);
	}

	/**
	 * Asks the cardholder for a card of type, showing title and showmsg with amount (cents). The
	 * reply comes when a card is read or after timeout seconds on the reader.
	 */
	public static OpenCardReaderResult OpenCardReader(String title, long amount, int timeout, OPENCARDTYPE type, String showmsg)
	{
		byte[] stitle = gbk(title);
		byte[] smsg = gbk(showmsg);
		byte[] data = new byte[10 + stitle.length + smsg.length];
		data[0] = type.toByte();
		data[1] = (byte) timeout;
		System.arraycopy(amountBcd(amount), 0, data, 2, 6);
		data[8] = (byte) stitle.length;
		System.arraycopy(stitle, 0, data, 9, stitle.length);
		data[9 + stitle.length] = (byte) smsg.length;
		System.arraycopy(smsg, 0, data, 10 + stitle.length, smsg.length);
		byte[][] body = new byte[1][];
		COMMRET ret = MessageComm.exec(comm, CMD_OPENCARDREADER, data, timeout + CMD_TIMEOUT, body);
		return new OpenCardReaderResult(ret, body[0]);
	}

	public static ReadMagcardResult ReadMagcard(READCARDTRACK track, PANMASK mask)
	{
		byte[][] body = new byte[1][];
		COMMRET ret = MessageComm.exec(comm, CMD_READMAGCARD, new byte[] {track.toByte(), mask.toByte()},
				CMD_TIMEOUT, body);
		return new ReadMagcardResult(ret, body[0]);
	}

	public static StartEmvResult StartEmv(long amount, long otheramount, TRANSTYPE transtype, ECASHPERMIT ecash,
			EMVEXECTYPE exectype, FORCEONLINE forceonline)
	{
		byte[] data = new byte[16];
		System.arraycopy(amountBcd(amount), 0, data, 0, 6);
		System.arraycopy(amountBcd(otheramount), 0, data, 6, 6);
		data[12] = transtype.toByte();
		data[13] = ecash.toByte();
		data[14] = exectype.toByte();
		data[15] = forceonline.toByte();
		byte[][] body = new byte[1][];
		COMMRET ret = MessageComm.exec(comm, CMD_STARTEMV, data, EMV_TIMEOUT, body);
		return new StartEmvResult(ret, body[0]);
	}

	/**
	 * bonline asks for the TLV set of an online request.
	 */
	public static GetEmvDataResult GetEmvData(TRANSTYPE transtype, boolean bonline)
	{
		byte[][] body = new byte[1][];
		COMMRET ret = MessageComm.exec(comm, CMD_GETEMVDATA,
				new byte[] {transtype.toByte(), (byte) (bonline ? 1 : 0)}, CMD_TIMEOUT, body);
		return new GetEmvDataResult(ret, body[0]);
	}

	public static GetEmvICDataResult GetEmvICData()
	{
		byte[][] body = new byte[1][];
		COMMRET ret = MessageComm.exec(comm, CMD_GETEMVICDATA, new byte[0], CMD_TIMEOUT, body);
		return new GetEmvICDataResult(ret, body[0]);
	}

	public static COMMRET EndEmv()
	{
		return MessageComm.exec(comm, CMD_ENDEMV, new byte[0], CMD_TIMEOUT, new byte[1][]);
	}

	public static void disconnectPos()
	{
		if (comm != null)
			comm.disconnect();
	}

	/**
	 * Ends the exchange in progress with CANCEL; later exchanges also end so until connectPos.
	 */
	public static void CancelComm()
	{
		MessageComm.iscancel = true;
	}

	public static void Destory()
	{
		if (comm != null)
			comm.destory();
		comm = null;
	}

	/**
	 * Cents as 12 BCD digits in 6 bytes, e.g. 1250 is 00 00 00 00 12 50.
	 */
	static byte[] amountBcd(long amount)
	{
		byte[] ret = new byte[6];
		for (int i = 5; i >= 0; i--)
		{
			int low = (int) (amount % 10);
			amount /= 10;
			int high = (int) (amount % 10);
			amount /= 10;
			ret[i] = (byte) ((high << 4) | low);
		}
		return ret;
	}

	static byte[] gbk(String s)
	{
		try {
			return s.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}
}
