/*
 * Registers a new account with the server. The constructor opens the "testapp" preferences,
 * attaches a persistent cookie store to the shared static httpClient and starts Send. Send nests
 * the four fields under a "user" object, posts it, logs the reply and finishes
 * RegisterActivity.fa. Then onPostExecute, if success is "true", records logged="true" and opens
 * ChooseEngineActivity; otherwise, or on an unparsable reply, it shows a long toast and reopens
 * RegisterActivity.
 */
package me.garnetor.app.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.PersistentCookieStore;

import me.garnetor.app.android.enums.EcoURL;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveUser {
	
	Activity activity;
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	/**
	 * Static, so one client is shared by all instances, and each constructor call replaces its
	 * cookie store.
	 */
	public static DefaultHttpClient httpClient=new DefaultHttpClient();
	
	
	PersistentCookieStore cookieStore;
	
	
	public SaveUser(Activity activity,String username, String email, String password, String password_confirmation) {//konstruktor inicjalizujacy activity z ktorego zostalo wywolane 
		this.activity = activity;
		
		pref = activity.getSharedPreferences("testapp", Activity.MODE_PRIVATE);
		editor = pref.edit();
		cookieStore = new PersistentCookieStore(activity);
		httpClient.setCookieStore(cookieStore);
		new Send().execute(new String[]{username,email,password,password_confirmation});
	}
	/**
	 * Leaves all fields null and sends nothing.
	 */
	public SaveUser() {
	}
	private class Send extends AsyncTask<String,Void,String>{ 
		/**
		 * The body takes the shape {"user": {"username", "email", "password",
		 * "password_confirmation"}}.
		 */
		private static final String TAG_holder = "user";
		private static final String TAG_username = "username";
		private static final String TAG_password = "password";
		private static final String TAG_password_confirmation = "password_confirmation";
		private static final String TAG_email = "email";
		

		@Override
		protected String doInBackground(String... args) {  //args[] przypisywane w kolejnosci jak przy konstruktorze klasy
			String jsonStr="";
			ServiceHandler sh = new ServiceHandler(); 
			JSONObject json = new JSONObject();
			JSONObject holder = new JSONObject();
			try {
				holder.put(TAG_username,args[0]);
				holder.put(TAG_email,args[1]);
				holder.put(TAG_password,args[2]);
				holder.put(TAG_password_confirmation,args[3]);
				json.put(TAG_holder,holder);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			jsonStr=sh.makeServiceCall(EcoURL.REGISTER.getUrl(), ServiceHandler.POST, json);
			Log.d("ANSWEAR SAVE_USER: ",jsonStr);
			
			RegisterActivity.fa.finish();
			
			return jsonStr;
		
		}



		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			JSONObject jObject;
			try {
				jObject = new JSONObject(result);
				
			if( jObject.getString("success").equals("true")){
				
				// The "logged" flag in the testapp preferences is set only here; commit writes it
				// before returning.
				editor.putString("logged", "true");
				editor.commit();
								
				Toast.makeText(activity.getApplicationContext(),activity.getResources().getString(R.string.register_registeredOk), Toast.LENGTH_SHORT).show();
				
				Intent account = new Intent(activity,ChooseEngineActivity.class);
				activity.startActivity(account);
				
							
			}else {
				
				Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.register_registeredNotOk), Toast.LENGTH_LONG).show();		
				// RegisterActivity is restarted because doInBackground has already finished the
				// registration screen.
				Intent account = new Intent(activity,RegisterActivity.class);
				activity.startActivity(account);
				}
			
			
			} catch (JSONException e) {
				Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.register_registeredNotOk), Toast.LENGTH_LONG).show();		
				Intent account = new Intent(activity,RegisterActivity.class);
				activity.startActivity(account);
				
				e.printStackTrace();
			}
			
		}
			
		
	}
}
