package com.rennetro.pos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.PosServer;

/** Base of the job tests: the server stand-in in-process, and what a user does on a screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static PosServer server;

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			server = PosServer.start();
		}
		server.requests.clear();
		server.accounts.clear();
		server.terminals.clear();
		server.transactions.clear();
		server.smsCodes.clear();
		server.workKeys.clear();
		server.readerMacKeys.clear();
		server.minVersion = "1.0";
	}

	protected static <T extends Activity> T launch(Class<T> type) {
		return Robolectric.buildActivity(type, new Intent()).setup().get();
	}

	protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), type))
				.setup().get();
	}

	protected static View view(Activity a, String id) {
		return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
	}

	protected static void type(Activity a, String id, String text) {
		((EditText) view(a, id)).setText(text);
	}

	protected static String text(Activity a, String id) {
		return ((TextView) view(a, id)).getText().toString();
	}

	protected static void click(Activity a, String id) {
		view(a, id).performClick();
	}

	/** Clicks the view showing this text (layout buttons that have an android:onClick but no id). */
	protected static void clickText(Activity a, String text) {
		java.util.ArrayList<View> found = new java.util.ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v.isShown() && ((TextView) v).getText().toString().equals(text)) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("no view shows " + text);
	}

	/** Runs the main looper until the condition holds (the AsyncTasks run on real background threads). */
	protected static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static Intent nextStarted(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	protected static String requestsOf(String code) {
		StringBuilder out = new StringBuilder();
		for (String[] r : server.requests) {
			if (r[0].equals(code)) {
				out.append(r[1]);
			}
		}
		return out.toString();
	}
}
