package com.lormeza.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lormeza.util.Logger;
import com.rennetro.pos.listener.CardSwiperListener;
import com.zalratec.device.ZalratecTerminal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

/**
 * LormeZaController as the Vpos sign-in creates it, with the app's CardSwiperListener: the jack's
 * HEADSET_PLUG broadcasts reach the sign-in's handler. Nothing in the tree records the jack and
 * decodes a swipe into the com.bbpos.lormeza4.STOP_RECORDING broadcasts, so no swipe comes from the jack.
 */
@RunWith(RobolectricTestRunner.class)
public class LormeZaControllerTest {

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void readerPluggedAndUnpluggedReachesTheSignInHandler() {
		Application app = RuntimeEnvironment.getApplication();
		final List<Object> told = new ArrayList<Object>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				told.add(msg.obj);
			}
		};
		ZalratecTerminal terminal = new ZalratecTerminal(null, "4142303030303031", "31323334353637383930", new byte[8],
				"6222020200112233445", "6222020200112233445=28121010000012345678", "123456");
		// the reader is in the jack before the sign-in starts
		terminal.plugIntoJack(app, 8000, 2200, 1200, 1200, 2000, 1000, 1000);

		LormeZaController controller = LormeZaController.getInstance(app,
				new CardSwiperListener(Logger.getLogger(LormeZaControllerTest.class), handler));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("设备插入"), told);
		assertEquals(true, controller.headsetPlugged);

		terminal.unplug(app);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("设备插入", "设备拔出"), told);
		assertEquals(false, controller.headsetPlugged);
	}

	@Test
	public void aSecondSignInHearsThePlugItself() {
		// the controller is one for the app; each sign-in brings a listener of its own
		ReflectionHelpers.setStaticField(LormeZaController.class, "instance", null);
		try {
			Application app = RuntimeEnvironment.getApplication();
			final List<Object> first = new ArrayList<Object>();
			final List<Object> second = new ArrayList<Object>();
			Handler firstHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					first.add(msg.obj);
				}
			};
			Handler secondHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					second.add(msg.obj);
				}
			};
			LormeZaController.getInstance(app, new CardSwiperListener(Logger.getLogger(LormeZaControllerTest.class), firstHandler));
			shadowOf(Looper.getMainLooper()).idle();
			LormeZaController.getInstance(app, new CardSwiperListener(Logger.getLogger(LormeZaControllerTest.class), secondHandler));
			ZalratecTerminal terminal = new ZalratecTerminal(null, "4142303030303031", "31323334353637383930", new byte[8],
					"6222020200112233445", "6222020200112233445=28121010000012345678", "123456");
			terminal.plugIntoJack(app, 8000, 2200, 1200, 1200, 2000, 1000, 1000);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(Arrays.asList("设备插入"), second);
			assertEquals(Arrays.asList(), first);
		} finally {
			ReflectionHelpers.setStaticField(LormeZaController.class, "instance", null);
		}
	}
}
