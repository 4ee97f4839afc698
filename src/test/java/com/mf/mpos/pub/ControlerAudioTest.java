package com.mf.mpos.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mf.mpos.device.MfPosDevice;
import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.CONNECTMODE;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** The MF reader driven through Controler over the audio jack, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ControlerAudioTest {

	MfPosDevice device = new MfPosDevice("MF20231105");

	@Before
	public void setUp() {
		device.plugAudio();
		Controler.Init(RuntimeEnvironment.getApplication(), CONNECTMODE.AUDIO, 1);
	}

	@After
	public void tearDown() {
		Controler.Destory();
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void terminalIdIsReadOverTheAudioJack() {
		assertTrue(Controler.connectPos("").bConnected);
		assertEquals("MF20231105", Controler.ReadPosInfo2().sn);
	}

	/** My readers' disconnect: the power tone stops, and an exchange reports the link down. */
	@Test
	public void disconnectEndsTheLink() {
		assertTrue(Controler.connectPos("").bConnected);
		Controler.disconnectPos();
		assertFalse(Controler.posConnected());
		assertEquals(COMMRET.CONNDISCONNECT, Controler.ReadPosInfo2().commResult);
	}
}
