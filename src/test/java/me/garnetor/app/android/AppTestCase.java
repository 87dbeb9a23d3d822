package me.garnetor.app.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import me.garnetor.app.android.enums.EcoURL;
import me.garnetor.app.android.standin.ServerStandIn;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs each test against a fresh server stand-in on loopback, with EcoURL's setting pointed at it
 * and a fresh shared HTTP client.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected ServerStandIn server;

	@Before
	public void startServer() throws Exception {
		server = ServerStandIn.start();
		System.setProperty("ecourl.base", server.baseUrl());
		SaveUser.httpClient = new DefaultHttpClient();
	}

	/** Lets the AsyncTasks still queued finish against this test's server before it stops. */
	@After
	public void stopServer() throws Exception {
		drain();
		server.stop();
		System.clearProperty("ecourl.base");
	}

	/** Lets the queued AsyncTasks finish, then runs their results on the main looper. */
	protected static void drain() throws InterruptedException {
		CountDownLatch drained = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
		drained.await(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, while AsyncTasks work on their own threads, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("condition not met within 10 s");
	}

	/** Registers the user on the stand-in through the shared client, which then holds the session. */
	protected static void signIn(String username) throws Exception {
		JSONObject user = new JSONObject().put("username", username).put("email", username + "@example.org")
				.put("password", "password1").put("password_confirmation", "password1");
		new ServiceHandler().makeServiceCall(EcoURL.REGISTER.getUrl(), ServiceHandler.POST, new JSONObject().put("user", user));
	}
}
