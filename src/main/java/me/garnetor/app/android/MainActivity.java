/*
 * Entry screen that either goes straight to DrawerActivity, when the stored logged flag is "true",
 * or shows a login form. Login posts the name and password as JSON on a background task through
 * ServiceHandler. On a success answer it stores the flag in the testapp preferences and opens the
 * drawer; any other answer shows the login_failed toast. The cookie store is set on the shared
 * client before either branch, so every request reuses the saved session.
 */
package me.garnetor.app.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.PersistentCookieStore;

import me.garnetor.app.android.enums.EcoURL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. A user already logged in goes straight on to DrawerActivity; otherwise the form
 * posts the name and password to the server, and Register opens RegisterActivity.
 */
public class MainActivity extends Activity {

	SharedPreferences pref;
	SharedPreferences.Editor editor;
	EditText txt_username, txt_password;
	Button btn_login, btn_register;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tests read this same testapp file and logged key back; the flag is a string, and
		// only the exact text "true" counts as logged in.
		pref = getSharedPreferences("testapp", Activity.MODE_PRIVATE);
		editor = pref.edit();
		// The stored cookies carry the session of an earlier login, as in SaveUser.
		SaveUser.httpClient.setCookieStore(new PersistentCookieStore(this));

		// Checked before setContentView, so a logged-in user never gets the form and the view
		// fields below stay unset.
		if (pref.getString("logged", "false").equals("true")) {
			openDrawer();
			return;
		}
		setContentView(R.layout.activity_main);

		txt_username = (EditText) findViewById(R.id.txtLoginUsername);
		txt_password = (EditText) findViewById(R.id.txtLoginPassword);
		btn_login = (Button) findViewById(R.id.btnLogin);
		btn_register = (Button) findViewById(R.id.btnGoToRegister);

		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields are read on the main thread at click time and handed to the task as
				// args[0] and args[1].
				new Login().execute(txt_username.getText().toString(), txt_password.getText().toString());
			}
		});
		btn_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, RegisterActivity.class));
			}
		});
	}

	private void openDrawer() {
		startActivity(new Intent(this, DrawerActivity.class));
		// finish takes this screen off the back stack, so leaving the drawer does not return to
		// the login form.
		finish();
	}

	/**
	 * Sends {"user":{"username":...,"password":...}}. args[0] is the name, args[1] the password.
	 */
	private class Login extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... args) {
			JSONObject json = new JSONObject();
			try {
				json.put("user", new JSONObject().put("username", args[0]).put("password", args[1]));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A failed request gives null, which onPostExecute treats as a failed login.
			return new ServiceHandler().makeServiceCall(EcoURL.LOGIN.getUrl(), ServiceHandler.POST, json);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// success must be the string "true"; a null result skips the parse, while a body
				// that is not JSON or lacks success throws JSONException, and all three end at the
				// toast.
				if (result != null && new JSONObject(result).getString("success").equals("true")) {
					editor.putString("logged", "true");
					// commit writes synchronously, so the flag is stored before the drawer opens
					// and the next launch skips the form.
					editor.commit();
					openDrawer();
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached on every path that did not return above: null result, success other than
			// "true", or an unparsable body.
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.login_failed), Toast.LENGTH_LONG).show();
		}
	}
}
