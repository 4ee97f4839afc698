package com.bbpos.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.bbpos.card.JackReader;
import com.bbpos.connection.SwipeStatus;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BBDeviceController's AUDIO mode: the reader on the jack is detected and a swipe reaches the listener. */
@RunWith(RobolectricTestRunner.class)
public class AudioJackTest {
	static final String PAN = "6222020200112233445", TRACK2 = PAN + "=28121010000012345678";

	final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());
	BBDeviceController controller;

	@After
	public void tearDown() {
		controller.stopAudio();
		controller.release();
	}

	@Test
	public void readerIsDetectedAndSwipeReachesListener() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		controller = new BBDeviceController(app, (ControllerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ControllerListener.class }, (proxy, method, args) -> {
					calls.add(new Object[] { method.getName(), args });
					return null;
				}));
		controller.startAudio();
		JackReader reader = new JackReader("070B63", "FFFF9876543210E00032", "0123456789ABCDEFFEDCBA9876543210");
		reader.plugIntoJack(app);

		Hashtable info = (Hashtable) await("onReturnDeviceInfo")[0];
		assertEquals("070B63", info.get("firmwareVersion"));

		reader.swipe(PAN, TRACK2, "2812");
		Object[] result = await("onReturnCheckCardResult");
		assertEquals(SwipeStatus.MCR, result[0]);
		Hashtable card = (Hashtable) result[1];
		assertEquals(PAN, card.get("PAN"));
		assertEquals("622202XXXXXXXXX3445", card.get("maskedPAN"));
		assertEquals("2812", card.get("expiryDate"));
		assertEquals("FFFF9876543210E00032000000000000", card.get("ksn"));
		assertEquals(String.valueOf(TRACK2.length()), card.get("track2Length"));
	}

	/** The arguments of the listener's first call of that name, idling the main looper until it comes. */
	private Object[] await(String name) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (calls) {
				for (Object[] c : calls) {
					if (name.equals(c[0])) {
						return (Object[]) c[1];
					}
				}
			}
			Thread.sleep(10);
		}
		assertTrue("no " + name + " in " + calls.size() + " calls", false);
		return null;
	}
}
