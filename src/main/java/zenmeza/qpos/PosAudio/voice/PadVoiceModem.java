/*
 * Voice modem variant that keeps codec mode 0 and tunes the receiver to the device. The first
 * matching branch on Build.MODEL or Build.BRAND sets the sensitivity and, for some devices, the
 * frequency, wave and algorithm parameters.
 */
package zenmeza.qpos.PosAudio.voice;

import android.os.Build;

import zenmeza.qpos.log.Logger;

public final class PadVoiceModem extends VoiceModem
{
	public PadVoiceModem()
	{
		codec.java_set_mode(0);
		String model = Build.MODEL;
		String brand = Build.BRAND;

		// Branches are tested in order, so a device of OPPO brand is configured as OPPO even when
		// its model is C8650.
		if (model.equals("MediaPad"))
		{
			Logger.log("HW Pad Mode");
			codec.java_set_sensibility(20000);
			codec.java_set_freq(3675, 0);
			codec.java_set_wave_para(-500, 500, 20.5F, 16.5F, 1.0F, 1.0F);
			codec.java_set_algo_para(15, 17, 16, 14, 14);
		}
		else if (model.equals("/C8650"))
		{
			Logger.log("HW C8650");
			codec.java_set_sensibility(20000);
			codec.java_set_freq(3675, 0);
			codec.java_set_wave_para(0, 0, 21.0F, 16.0F, 1.0F, 1.0F);
			codec.java_set_algo_para(15, 17, 16, 14, 14);
		}
		else if (brand.equals("OPPO"))
		{
			Logger.log("OPPO Mode");
			codec.java_set_sensibility(1300);
		}
		else if (model.equals("C8650"))
		{
			Logger.log("C8650 Mode");
			codec.java_set_sensibility(1300);
		}
		else if (model.equals("X10i_High_Voltage"))
		{
			Logger.log("SE Mode");
			codec.java_set_sensibility(3700);
			codec.java_set_freq(3355, 0);
			codec.java_set_wave_para(0, 0, 13.0F, 22.0F, 0.0F, 0.0F);
			codec.java_set_algo_para(15, 17, 16, 13, 13);
		}
		else if (model.equals("X10i"))
		{
			Logger.log("SE X10i Mode");
			codec.java_set_sensibility(1500);
			codec.java_set_freq(3360, 0);
			codec.java_set_wave_para(0, 0, 15.0F, 19.0F, 0.0F, 0.0F);
			codec.java_set_algo_para(13, 17, 16, 13, 13);
		}
		else if (model.equals("lepad_001b"))
		{
			Logger.log("lepad_001b Mode");
			codec.java_set_sensibility(5000);
			codec.java_set_freq(3360, 0);
			codec.java_set_wave_para(0, 0, 1.0F, 1.0F, 1.0F, 1.0F);
		}
		else if (model.equals("ZTE-U V880"))
		{
			Logger.log("ZTE-U V880 Mode");
			codec.java_set_sensibility(2000);
			codec.java_set_freq(3675, 0);
			// Only this branch transmits during construction. It plays an 8-byte zero buffer
			// through read, which also opens the device and starts the recorder and player.
			read(new byte[8], -1, 8, false);
		}
		else
		{
			// Devices matching no branch get sensitivity 3000, frequency 3675 and wave parameters
			// of 1.0.
			Logger.log("General Mode");
			codec.java_set_sensibility(3000);
			codec.java_set_freq(3675, 0);
			codec.java_set_wave_para(0, 0, 1.0F, 1.0F, 1.0F, 1.0F);
		}

		// The brand check only logs and changes no codec setting.
		if (brand.equals("MOTO") || brand.equals("MOTO_RTEU"))
			Logger.log("MOTO Brand");
		else
			Logger.log("Not MOTO Brand");
	}
}
