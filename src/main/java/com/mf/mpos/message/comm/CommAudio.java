/*
 * Implements IComm over an audio channel. connect parses the address string into key/value
 * settings, copies them into static fields of MfAudioRecord and MfAudioTrack, starts recording,
 * powers on playback, and then reports MfAudioTrack.isconnect. Outgoing bytes go to
 * MfAudioTrack.startPlay. Incoming bytes are taken from the static queue MfAudioRecord.queueData,
 * which available, clear and recv all read. Because the state lives in those static fields,
 * instances share the same audio state.
 */
package com.mf.mpos.message.comm;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.mf.mpos.audio.MfAudioRecord;
import com.mf.mpos.audio.MfAudioTrack;
import com.mf.mpos.pub.ModelConnectInfo;

import java.util.Map;

public class CommAudio implements IComm {
	
	String TAG = "CommAudio";
	private String serror;
	
	public static Map connectparse(String address)
	{
		return ModelConnectInfo.connectparse(address);
	}
	
	/**
	 * Sets the first two decode flags to 1 and 0, or to 1 and 1 when Build.MODEL equals one
	 * specific model string. Slot 2 of the caller's three-slot array stays 0.
	 */
	private void getDecodeFlag(int[] nArray)
	{
		String model = Build.MODEL;
		nArray[0] =1;
		nArray[1] =0;
		if("HUAWEI G750-T01".equals(model))
		{
			nArray[0] =1;
			nArray[1] =1;
		}
	}
	
	public int available()
	{
		return MfAudioRecord.queueData.size();
	}

	public void clear()
	{
		// Drains the queue by reading into a throwaway 1024-byte buffer until nothing is left;
		// each recv removes at most 1024 bytes.
		while (available()>0)
		{
			byte[] data = new byte[1024];
			recv(data,0,1024);
		}
	}

	public boolean connect(String address)
	{
		boolean ret = false;
		// When playback already reports connected, the address is ignored and no settings are
		// reapplied.
		if(MfAudioTrack.isconnect())
		{
			ret = true;
			Log.w(TAG,"connect    MfAudioTrack.isconnect()");
		}
		else
		{
			Map map = connectparse(address);
			boolean audiosave = false;
			int setBpsBase = 0;
			if(map.containsKey("audiosave"))
			{
				audiosave = ((String)map.get("audiosave")).equals("1");
				if(audiosave == true)
				{
					// With audiosave=1 the numbers from AddressToValue are joined with dashes, so
					// {3, 10, 7} becomes "3-10-7".
					int[] msg = ModelConnectInfo.AddressToValue(address);
					
					int index =0; 
					String paramstr = "";
					while(index<msg.length)
		    		{	
		    			if(index != 0)
		    			{
		    				paramstr += "-"; 
		    			}
		    			paramstr += msg[index];
		    			index++;
		    		}
					
					MfAudioRecord.paramstr = paramstr;
				}
				
			}
			if(map.containsKey("setBpsBase"))
			{
				setBpsBase = Integer.parseInt( (String)map.get("setBpsBase"));
				// Only 0 and 1 are kept, and any other number falls back to 0. Text that parseInt
				// cannot read throws NumberFormatException out of connect.
				if(setBpsBase<0||setBpsBase>1)
				{
					setBpsBase =0;
				}
			}
			
			if(map.containsKey("sendleading"))
			{
				MfAudioTrack.sendleading = Integer.parseInt((String)map.get("sendleading"));
			}
			
			if(map.containsKey("sendleading2"))
			{
				MfAudioTrack.sendleading2 = Integer.parseInt((String)map.get("sendleading2"));
			}
			if(map.containsKey("nMaxVolume"))
			{
				MfAudioTrack.nMaxVolume = Integer.parseInt((String)map.get("nMaxVolume"));
			}
			
			// sendpacklen, audioSource and sendmode are reset to defaults when their key is
			// absent. sendleading, sendleading2 and nMaxVolume instead keep whatever an earlier
			// connect set.
			if(map.containsKey("nsendpacksize"))
			{
				MfAudioTrack.sendpacklen = Integer.parseInt((String)map.get("nsendpacksize"));
			}
			else
			{
				MfAudioTrack.sendpacklen = 0;
			}
			
			int[] nArray = new int[3];
			getDecodeFlag(nArray);
			
			// dflag0 and dflag1 in the address override the model-based defaults from
			// getDecodeFlag.
			if(map.containsKey("dflag0"))
			{
				nArray[0] = Integer.parseInt((String)map.get("dflag0"));
			}
			if(map.containsKey("dflag1"))
			{
				nArray[1] = Integer.parseInt((String)map.get("dflag1"));
			}
			
			if(map.containsKey("audioSource"))
			{
				MfAudioRecord.audioSource = Integer.parseInt((String)map.get("audioSource"));
			}
			else
			{
				MfAudioRecord.audioSource = MediaRecorder.AudioSource.MIC;
			}
			
			if(map.containsKey("sendmode"))
			{
				MfAudioTrack.sendmode = Integer.parseInt((String)map.get("sendmode"));
			}
			else
			{
				MfAudioTrack.sendmode = 0;
			}
			
			
			// The decode flags and rate base are applied before startRecord, and recording starts
			// before playback is powered on.
			MfAudioRecord.setDecodeFlag(nArray);
			MfAudioRecord.setBpsBase(setBpsBase);
			
			MfAudioRecord.startRecord(audiosave,false);
			
			MfAudioTrack.powerOnPlay();
			
			// Gives the power-on 100 ms before isconnect is checked. An interrupt is only printed,
			// and the check still runs.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ret = MfAudioTrack.isconnect();
		}
		return ret;
	}

	public void destory()
	{
		disconnect();
		MfAudioTrack.destory();
	}

	public void disconnect()
	{
		MfAudioRecord.stopRecord();
		MfAudioTrack.isplaypoweron = false;
	}

	public void init(Context context) {
		MfAudioTrack.Init(context);
	}

	public boolean isConnected() {
		return MfAudioTrack.isconnect();
	}

	/**
	 * Copies queued bytes until len is reached or the queue is empty and returns the count, which
	 * may be 0. It never blocks, and offset+len must fit in buf.
	 */
	public int recv(byte[] buf, int offset, int len)
	{
		int i;
		for (i=0;i<len&&!MfAudioRecord.queueData.isEmpty();i++)
			buf[offset+i] = (Byte)(MfAudioRecord.queueData.poll());
		return i;
	}

	/**
	 * Clears recvheaderdata before each send and copies the slice into a fresh array for playback.
	 * It always reports len bytes as sent.
	 */
	public int send(byte[] buf, int offset, int len)
	{
		MfAudioRecord.recvheaderdata =false;
		byte[] tmpbuf = new byte[len];
		int i;
		for (i=0;i<len;i++)
		{
			tmpbuf[i]=buf[offset+i];
		}
		MfAudioTrack.startPlay(tmpbuf);
		return len;
	}
}
