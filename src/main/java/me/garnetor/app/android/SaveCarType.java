/*
 * Sends the chosen engine type and displacement to the server on a background thread, then reports
 * the outcome on the UI thread. The two-argument constructor starts the task at once.
 * doInBackground posts the values as JSON, logs the reply and finishes the screen held in
 * ChooseEngineActivity.fa. onPostExecute parses the reply, shows a toast and, on success, opens
 * DrawerActivity from the stored activity.
 */
package me.garnetor.app.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import me.garnetor.app.android.enums.EcoURL;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveCarType {

	Activity activity; 
	
	public SaveCarType(Activity activity,String engineType, String engineDisplacement) {//konstruktor inicjalizujacy activity z ktorego zostalo wywolane 
		this.activity = activity;
		new Send().execute(new String[]{engineType,engineDisplacement});
	}

	/**
	 * Leaves activity null and starts no request.
	 */
	public SaveCarType() {
	}
	private class Send extends AsyncTask<String,Void,String>{ 
		/**
		 * JSON keys the server receives, giving a body like {"engine_type_id": ...,
		 * "engine_displacement_id": ...}.
		 */
		private static final String TAG_engine_type = "engine_type_id";
		private static final String TAG_engine_displacement = "engine_displacement_id";

		@Override
		protected String doInBackground(String... args) {  //args[] przypisywane w kolejnosci jak przy konstruktorze klasy
			String jsonStr="";
			ServiceHandler sh = new ServiceHandler(); 
			JSONObject carTypeJSON = new JSONObject();
			try {
				carTypeJSON.put(TAG_engine_type,args[0]);
				carTypeJSON.put(TAG_engine_displacement, args[1]);
			} catch (JSONException e) {
				// If building the JSON fails, the request is still sent with whatever keys were
				// already added.
				e.printStackTrace();
			}
			jsonStr = sh.makeServiceCall(EcoURL.UPDATE_CAR_TYPE.getUrl(), ServiceHandler.POST, carTypeJSON);
			Log.d("JSON-TEST SAVE_CAR_TYPE: ", "> " + jsonStr);
			
			// The engine screen is closed as soon as the call returns, before onPostExecute runs.
			ChooseEngineActivity.fa.finish();
				
			return jsonStr;
		
		}



		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			JSONObject jObject;
			try {
				// Only a "success" value of exactly the string "true" counts as saved. A response
				// that is not JSON, or none, also gets the not-saved toast.
				jObject = new JSONObject(String.valueOf(result));
				
				
			// A reply without a success key makes getString throw, which lands in the catch below.
			if( jObject.getString("success").equals("true")){
				
				Toast.makeText(activity.getApplicationContext(),activity.getResources().getString(R.string.string_saved), Toast.LENGTH_SHORT).show();
				Intent mainActivity = new Intent(activity,DrawerActivity.class);
				activity.startActivity(mainActivity);
							
			}else {
				
				Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.string_not_saved), Toast.LENGTH_SHORT).show();		
				}
			
			
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.string_not_saved), Toast.LENGTH_SHORT).show();
			}
			
		} 
			
		
	}
}
