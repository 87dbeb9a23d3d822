/*
 * Shows the logged-in user's name and logs the user out. On creation, a background task asks the
 * server who is logged in and shows the "data" field of the JSON reply. The logout button sends a
 * DELETE request, then marks "logged" as "false" in the "testapp" preferences and opens
 * MainActivity.
 */
package me.garnetor.app.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import me.garnetor.app.android.enums.EcoURL;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutActivity extends Activity 
{
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	TextView txt_username;
	/**
	 * Holds the raw server reply first, then only its "data" field, or an empty string if parsing
	 * fails.
	 */
	String whoami = "";
	Button logout_button;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logout);
		pref = getSharedPreferences("testapp", MODE_PRIVATE); 
		editor = pref.edit();
		
		logout_button = (Button) findViewById(R.id.logout_button);
		txt_username = (TextView) findViewById(R.id.txt_username);
		new WhoAmI().execute();
		
		logout_button.setOnClickListener(new View.OnClickListener() 
                  {    	  @Override
                          public void onClick(View v)
                        {
                        new Logout().execute();
                        }
                 });
	}
	
	private class WhoAmI extends AsyncTask<Void, Void, Void> 
    {
			@Override
			protected Void doInBackground(Void... arg0) 
			{
				ServiceHandler sh = new ServiceHandler();
				whoami = sh.makeServiceCall(EcoURL.WHOAMI.getUrl(), ServiceHandler.GET);
				try {
					JSONObject jsonObject = new JSONObject(String.valueOf(whoami));
					// Replaces the raw response, so the text view later shows only the user name
					// field.
					whoami = jsonObject.getString("data");
				} 
				catch (JSONException e) {e.printStackTrace(); whoami = "";}
				Log.d("JSON-TEST ANSWEAR WHOAMI: ", "> " + whoami);
					return null;
			}
        	@Override
        	protected void onPostExecute(Void result) 
			{	
				super.onPostExecute(result);
				// onPostExecute runs on the UI thread, so the view is updated here rather than in
				// doInBackground.
				txt_username.setText(whoami);
				
			}
    }
     
     private class Logout extends AsyncTask<Void, Void, Void>
      {
          @Override
          protected Void doInBackground(Void... arg0) 
          {
				ServiceHandler sh = new ServiceHandler();
				// The reply is only logged; the local logout below happens whatever the server
				// answered.
				String answer = sh.makeServiceCall(EcoURL.LOGOUT.getUrl(), ServiceHandler.DELETE);
				Log.d("JSON-TEST ANSWEAR LOGOUT: ", "> " + answer);
				return null;
          }
          @Override
          protected void onPostExecute(Void result)
          {
            		// commit writes the preference synchronously, so the flag is saved before
            		// MainActivity starts; this activity is not finished and stays on the back
            		// stack.
            		editor.putString("logged", "false"); //marks the user as logged out
                    editor.commit(); 
                    
   	   	            Intent intent = new Intent(LogoutActivity.this, MainActivity.class);
   		            startActivity(intent); 
          }
      }
	
}
