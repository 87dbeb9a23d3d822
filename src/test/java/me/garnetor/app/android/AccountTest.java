/*
 * Robolectric tests of the account screens against the local server that AppTestCase starts for
 * each test: login and the stored flag, registration and its field validation, choosing an engine,
 * and logging out. The helpers build an activity, type into its fields and click. They then either
 * idle the main looper or poll with waitFor until the result of the background task shows. The
 * tests read the same testapp preferences that the app writes, so the logged flag is checked
 * directly.
 */
package me.garnetor.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestCase {

	/**
	 * Same file name and mode as MainActivity, so the tests see the flag the app writes.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("testapp", Activity.MODE_PRIVATE);
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Polls until some activity has been started, then takes it off the queue, so the next call
	 * sees the one after it.
	 */
	private static Intent next(Activity activity) {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void assertOpens(Class<?> cls, Intent intent) {
		// Compares the class name only; the callers check extras themselves.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static CharSequence error(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getError();
	}

	private static Activity register(String login, String email, String password, String confirmation) {
		// setup runs the lifecycle up to resume, so the views exist before typing.
		Activity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(activity, R.id.txtLogin, login);
		type(activity, R.id.txtEmail, email);
		type(activity, R.id.txtPassword, password);
		type(activity, R.id.txtPasswordConfirm, confirmation);
		activity.findViewById(R.id.btnRegister).performClick();
		// One idle runs what the click posted to the main looper, so validation errors show; a
		// request started by the click may still be running.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static Activity login(String name, String password) {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		type(activity, R.id.txtLoginUsername, name);
		type(activity, R.id.txtLoginPassword, password);
		activity.findViewById(R.id.btnLogin).performClick();
		// No idle here: callers wait for the toast or the started activity themselves.
		return activity;
	}

	/** Register opens RegisterActivity; wrong password toasts; right one logs in; the flag skips the form. */
	@Test
	public void startAndLogIn() throws Exception {
		// Registers ann with password1, which leaves her session on the shared client; the logged
		// flag is still unset, so the form is shown.
		signIn("ann");
		Activity form = Robolectric.buildActivity(MainActivity.class).setup().get();
		form.findViewById(R.id.btnGoToRegister).performClick();
		assertOpens(RegisterActivity.class, shadowOf(form).getNextStartedActivity());

		Activity wrong = login("ann", "password2");
		// The toast, not a started activity, shows that the wrong-password request has finished.
		waitFor(() -> string(R.string.login_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(wrong).getNextStartedActivity());
		assertFalse(wrong.isFinishing());
		// Default "false" when the key is absent, so this passes only if the failed login wrote no
		// "true".
		assertEquals("false", prefs().getString("logged", "false"));

		assertOpens(DrawerActivity.class, next(login("ann", "password1")));
		// Default null here, so the check also fails if the key was never written.
		assertEquals("true", prefs().getString("logged", null));

		Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With the flag set, onCreate starts DrawerActivity before setContentView, so no login
		// button exists.
		assertOpens(DrawerActivity.class, shadowOf(again).getNextStartedActivity());
		assertNull(again.findViewById(R.id.btnLogin));
	}

	/** A valid form registers the user and opens ChooseEngineActivity; a taken name toasts and reopens the form. */
	@Test
	public void register() throws Exception {
		Activity ok = register("bob", "bob@example.org", "password1", "password1");
		assertOpens(ChooseEngineActivity.class, next(ok));
		// The server lists users in registration order, and bob is the only one.
		assertEquals(Arrays.asList("bob"), server.users());
		assertEquals(string(R.string.register_registeredOk), ShadowToast.getTextOfLatestToast());
		assertTrue(ok.isFinishing());

		Activity taken = register("bob", "other@example.org", "password2", "password2");
		// A taken name reopens RegisterActivity instead of moving on, and the user count stays at
		// one.
		assertOpens(RegisterActivity.class, next(taken));
		assertEquals(string(R.string.register_registeredNotOk), ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.users().size());
	}

	/** Spinners from engine_params; Save drops the ratios, sends the ids, toasts and opens DrawerActivity; edit mode text; no server: not-saved toast, empty spinners. */
	@Test
	public void chooseEngine() throws Exception {
		signIn("cid");
		// Stores a five-gear row first, so the check after Save shows that Save removed it.
		SQLGearsRatiosDataSource ratios = new SQLGearsRatiosDataSource(RuntimeEnvironment.getApplication());
		ratios.open();
		ratios.createGearRatios(5, 0.01, 0.02, 0.03, 0.04, 0.05, 0.06);
		ratios.close();

		Activity activity = Robolectric.buildActivity(ChooseEngineActivity.class).setup().get();
		Spinner fuel = activity.findViewById(R.id.spinner_fuel), capacity = activity.findViewById(R.id.spinner_capacity);
		waitFor(() -> fuel.getAdapter() != null);
		// The spinner items come from the server on a background task, which the waitFor above
		// covers.
		assertEquals(Arrays.asList("diesel", "gas", "petrol"), items(fuel));
		assertEquals(Arrays.asList("< 1.0", "1.0 - 1.5", "1.6 - 2.0", "2.1 - 2.5", "2.6 - 3.0", "> 3.0"), items(capacity));
		assertEquals(string(R.string.chooseEngine_message), ((TextView) activity.findViewById(R.id.txtViewMessage)).getText().toString());

		// Index 2 is petrol and index 3 is "2.1 - 2.5"; the server then records 3 and 4, each
		// position plus one.
		fuel.setSelection(2);
		capacity.setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.btnSave).performClick();
		assertOpens(DrawerActivity.class, next(activity));
		assertTrue(Arrays.equals(new int[]{3, 4}, server.carType("cid")));
		assertEquals(string(R.string.string_saved), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		ratios.open();
		// getAllRatios comes back empty, so Save cleared the stored ratios.
		assertTrue(ratios.getAllRatios().isEmpty());
		ratios.close();

		Intent edit = new Intent(RuntimeEnvironment.getApplication(), ChooseEngineActivity.class).putExtra("IsEditMode", "true");
		Activity editing = Robolectric.buildActivity(ChooseEngineActivity.class, edit).setup().get();
		assertEquals(string(R.string.chooseEngine_message_edit), ((TextView) editing.findViewById(R.id.txtViewMessage)).getText().toString());
		waitFor(() -> ((Spinner) editing.findViewById(R.id.spinner_fuel)).getAdapter() != null);
		// Points EcoURL at loopback port 1, where the test expects no listener, so this Save fails
		// and shows string_not_saved; AppTestCase clears the property after the test.
		System.setProperty("ecourl.base", "http://127.0.0.1:1/");
		editing.findViewById(R.id.btnSave).performClick();
		waitFor(() -> string(R.string.string_not_saved).equals(ShadowToast.getTextOfLatestToast()));
		// A screen built after the address change gets no parameters and ends with an empty
		// spinner adapter.
		Spinner none = Robolectric.buildActivity(ChooseEngineActivity.class).setup().get().findViewById(R.id.spinner_fuel);
		waitFor(() -> none.getAdapter() != null && none.getAdapter().isEmpty());
	}

	private static List<String> items(Spinner spinner) {
		// Reads the labels through the adapter, so the adapter must already be set.
		String[] items = new String[spinner.getAdapter().getCount()];
		for (int i = 0; i < items.length; i++)
			items[i] = (String) spinner.getAdapter().getItem(i);
		return Arrays.asList(items);
	}

	/** Whoami's name shown; Logout ends the session, clears the flag and opens MainActivity. */
	@Test
	public void logOut() throws Exception {
		signIn("dan");
		// Sets the flag by hand, so Logout can be seen resetting it to "false".
		prefs().edit().putString("logged", "true").commit();
		Activity activity = Robolectric.buildActivity(LogoutActivity.class).setup().get();
		TextView name = activity.findViewById(R.id.txt_username);
		// The name comes from the server's WHOAMI reply for the session that signIn left on the
		// shared client.
		waitFor(() -> name.getText().toString().equals("dan"));

		activity.findViewById(R.id.logout_button).performClick();
		assertOpens(MainActivity.class, next(activity));
		// After Logout the server no longer counts dan as logged in.
		assertFalse(server.loggedIn("dan"));
		assertEquals("false", prefs().getString("logged", null));
	}

	/** Empty, mismatched, short and malformed registration input give the field errors and send nothing. */
	@Test
	public void registrationValidation() throws Exception {
		Activity empty = register("", "", "", "");
		// Empty input gets the empty-field message for login and confirmation, but the length
		// message for password.
		assertEquals(string(R.string.registrationValidation_loginEmpty), error(empty, R.id.txtLogin));
		assertEquals(string(R.string.registrationValidation_passwordConfirmationEmpty), error(empty, R.id.txtPasswordConfirm));
		assertEquals(string(R.string.registrationValidation_passwordAtLeastEightCharacters), error(empty, R.id.txtPassword));
		// Checks only that the email field has an error, whatever its text.
		assertTrue(error(empty, R.id.txtEmail) != null);

		Activity mismatched = register("eve", "eve@example.org", "password1", "password2");
		// Mismatched passwords put the same message on both fields.
		assertEquals(string(R.string.registrationValidation_passwordsNotTheSame), error(mismatched, R.id.txtPassword));
		assertEquals(string(R.string.registrationValidation_passwordsNotTheSame), error(mismatched, R.id.txtPasswordConfirm));

		Activity shortPassword = register("eve", "eve@example.org", "pass1", "pass1");
		assertEquals(string(R.string.registrationValidation_passwordAtLeastEightCharacters), error(shortPassword, R.id.txtPassword));

		Activity malformed = register("eve", "eve.example.org", "password1", "password1");
		assertEquals(string(R.string.registrationValidation_emailFormatIncorrect), error(malformed, R.id.txtEmail));

		// Waits and idles, so any request a rejected form had sent would reach the server before
		// the check that none did.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(server.users().isEmpty());
		for (Activity activity : new Activity[]{empty, mismatched, shortPassword, malformed})
			assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
