package com.rennetro.pos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rennetro.pos.activity.TableHostMainActivity;
import com.rennetro.pos.activity.ToolsActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import server.PosServer;

/** Base of the job tests: the server stand-in in-process, and what a user does on a screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static PosServer server;
	/** The screens launched, so that a finished one can be destroyed as the system would. */
	private static final Map<Activity, ActivityController<?>> screens = new HashMap<Activity, ActivityController<?>>();
	/** AppConfig's fields as the app starts with them, taken before this JVM's first test. */
	private static Map<Field, Object> appStart;

	@Before
	public void startServer() throws Exception {
		// Each test begins where the app does: AppConfig back at its start values.
		if (appStart == null) {
			appStart = new HashMap<Field, Object>();
			for (Field f : AppConfig.class.getFields()) {
				if (!Modifier.isFinal(f.getModifiers())) {
					appStart.put(f, f.get(null));
				}
			}
		}
		for (Map.Entry<Field, Object> field : appStart.entrySet()) {
			field.getKey().set(null, field.getValue());
		}
		if (server == null) {
			server = PosServer.start();
		}
		screens.clear();
		server.requests.clear();
		server.accounts.clear();
		server.terminals.clear();
		server.transactions.clear();
		server.smsCodes.clear();
		server.workKeys.clear();
		server.readerMacKeys.clear();
		server.minVersion = "1.0";
		server.apk = new byte[4096];
	}

	protected static <T extends Activity> T launch(Class<T> type) {
		return launch(type, new Intent());
	}

	protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type,
				intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), type)).setup();
		screens.put(screen.get(), screen);
		return screen.get();
	}

	/** The system's part once a screen has finished: it is destroyed. */
	protected static void destroyed(Activity a) {
		screens.remove(a).pause().stop().destroy();
	}

	/** The main screen's tools tab, the entry showing this text clicked: the screen it opens. */
	protected static <T extends Activity> T fromTools(String entry, Class<T> type) {
		ShadowTabHost tabs = Shadow.extract(launch(TableHostMainActivity.class).getTabHost());
		Intent tab = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(tabs.getSpecByTag("tools"))).getContentAsIntent();
		ToolsActivity tools = launch(ToolsActivity.class, tab);
		clickText(tools, entry);
		Intent next = nextStarted(tools);
		Assert.assertEquals(type.getName(), next.getComponent().getClassName());
		return launch(type, next);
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
