package com.almelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.almelin.android.field.basic.TokenField;
import com.almelin.android.manager.APIManager;
import com.almelin.android.manager.PageManager;
import com.almelin.android.manager.ProtocolManager;
import com.almelin.android.page.NavigationPage;
import com.almelin.android.page.SplashPage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;

/**
 * Runs the app under Robolectric against the server stand-in, which is started once in each
 * Robolectric sandbox of this JVM on free ports; the app reaches it through the Consts setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	private static final AtomicInteger MOBILE = new AtomicInteger((int) (System.nanoTime() % 10000000));
	protected static StandInServer server;
	private static final List<ActivityController<?>> BUILT = new ArrayList<ActivityController<?>>();

	@Before
	public void startServer() {
		if (server == null) {
			server = StandInServer.start(0, 0);
		}
		System.setProperty("almelin.api.url", "http://127.0.0.1:" + server.httpPort() + "/api/");
		System.setProperty("almelin.chat.host", "127.0.0.1");
		System.setProperty("almelin.chat.port", String.valueOf(server.mqttPort()));
		PageManager.activityStack.clear();
	}

	/**
	 * Destroys the activities a test built, once their chat connections have settled, so that the
	 * connections end with the test.
	 */
	@After
	public void destroyActivities() throws InterruptedException {
		ShadowLooper.idleMainLooper();
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		for (int i = BUILT.size() - 1; i >= 0; i--) {
			if (!BUILT.get(i).get().isDestroyed()) {
				BUILT.get(i).destroy();
			}
		}
		BUILT.clear();
	}

	/** Builds an activity with the intent, as Android would, and takes it to resumed. */
	protected static <T extends Activity> T build(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		BUILT.add(controller);
		return controller.get();
	}

	/** Idles the main looper until the condition holds, while HTTP and MQTT answers arrive. */
	protected static void waitUntil(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (true) {
				ShadowLooper.idleMainLooper();
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					fail("timed out waiting for " + what);
				}
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
	}

	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Builds the activity the app started last, as Android would, and takes it to resumed. */
	protected static <T extends Activity> T startedActivity(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity was started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return build(type, intent);
	}

	/** Starts the app from its launcher and returns the navigation page it opens. */
	protected static NavigationPage launch() {
		build(SplashPage.class, null);
		idle(SplashPage.SPLASH_TIME);
		return startedActivity(NavigationPage.class);
	}

	protected static void click(View view) {
		assertNotNull(view);
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	protected static String mobile() {
		return "139" + String.format("%08d", MOBILE.incrementAndGet() % 100000000);
	}

	/** Registers an account on the server and logs it in as LoginFragment does. */
	protected static TokenField signIn(String nickname) {
		String mobile = mobile();
		call(cb -> APIManager.getInstance().sendVerfyCode(mobile, "register", cb));
		String code = server.sentCode(mobile, "register");
		call(cb -> APIManager.getInstance().processRegister(mobile, "secret1", code, cb));
		TokenField token = (TokenField) call(cb -> APIManager.getInstance().processLogin(mobile, "secret1", cb));
		SinhaApplication.sharedPrefManager.setLogin(true, mobile);
		SinhaApplication.sharedPrefManager.setAccountToken(token);
		SinhaApplication.sharedPrefManager.setAccountConfig(token.data);
		if (nickname != null) {
			call(cb -> APIManager.getInstance().submitProfile(nickname, "F", "北京", cb));
			token.data.nickname = nickname;
			SinhaApplication.sharedPrefManager.setAccountConfig(token.data);
		}
		return token;
	}

	protected interface Call {
		void send(ProtocolManager.ProtocolCallback callback);
	}

	/** Sends one APIManager call and waits for its success. */
	protected static Object call(Call call) {
		Object[] result = new Object[1];
		String[] failure = new String[1];
		call.send(new ProtocolManager.ProtocolCallback() {
			public void onStart() {
			}

			public void onSuccess(Object object) {
				result[0] = object;
			}

			public void onFailure(String message) {
				failure[0] = message;
			}

			public void goLogin() {
				failure[0] = "goLogin";
			}
		});
		waitUntil("an answer", () -> result[0] != null || failure[0] != null);
		if (failure[0] != null) {
			fail(failure[0]);
		}
		return result[0];
	}
}
