/*
 * Fetches usernames from the USERS URL on a background task and lists them. Tapping a name passes
 * it, with the challenge id from the intent, to InviteUserToChallenge. The static fa holds the
 * latest created instance, which the class comment names as the way that call closes this screen.
 */
package me.garnetor.app.android;

import android.app.Activity;
import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import me.garnetor.app.android.enums.EcoURL;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the users who can be invited to the challenge in CHALLENGE_ID. Choosing one sends the
 * invitation; InviteUserToChallenge then finishes this screen through fa.
 */
public class UsersToInviteActivity extends ListActivity {

	/**
	 * Reassigned in each onCreate, so it refers to the most recently created instance.
	 */
	public static Activity fa;
	int challenge_id;
	ArrayList<String> users;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fa = this;
		// -1 when the intent has no CHALLENGE_ID; it is sent on as text, so 1 becomes "1".
		challenge_id = getIntent().getIntExtra("CHALLENGE_ID", -1);
		users = new ArrayList<String>();
		new GetUsers().execute();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// users keeps the order of the server's array, the same as the rows, so position picks the
		// tapped name.
		new InviteUserToChallenge(fa, users.get(position), String.valueOf(challenge_id));
	}

	private class GetUsers extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			String jsonStr = new ServiceHandler().makeServiceCall(EcoURL.USERS.getUrl(), ServiceHandler.GET);
			try {
				JSONArray jsonArray = new JSONArray(jsonStr);
				for (int i = 0; i < jsonArray.length(); i++) {
					// getString throws on an entry without username, which ends the loop with the
					// names before it kept.
					users.add(jsonArray.getJSONObject(i).getString("username"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			setListAdapter(new ArrayAdapter<String>(UsersToInviteActivity.this, android.R.layout.simple_list_item_1, users));
		}
	}
}
