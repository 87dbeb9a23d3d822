/*
 * Posts a finished challenge, a trip id and a finish date, to the server in the background, then
 * closes the screen held in TripSummaryActivity.fa. The reply is only logged, and onPostExecute
 * adds nothing, so the caller gets no result. The no-argument constructor sends nothing.
 */
package me.garnetor.app.android;

import android.os.AsyncTask;
import android.util.Log;

import me.garnetor.app.android.enums.EcoURL;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveChallenge {

		public SaveChallenge(String tripId, String finishDate) {
				Params params = new Params(tripId, finishDate);
				new Send().execute(params);
		}

		public SaveChallenge() {
		}

		
		/**
		 * Bundles the two strings so the task can take them as one typed parameter; only args[0]
		 * is read.
		 */
		private static class Params{
			String tripId;
			String finishDate;
			
			Params(String tripId, String finishDate)
			{
				this.tripId = tripId;
				this.finishDate = finishDate;
			}
		}
		
		private class Send extends AsyncTask<Params,Void,Void>{ 

			private final static String TAG_tripId = "trip_id";
			private static final String TAG_finish_date = "finish_date";

			@Override
			protected Void doInBackground(Params... args) {  
				
				ServiceHandler sh = new ServiceHandler(); 
				JSONObject challengeJSON = new JSONObject();
				try {
					challengeJSON.put(TAG_tripId,args[0].tripId);
					challengeJSON.put(TAG_finish_date, args[0].finishDate);
				} catch (JSONException e) {
					e.printStackTrace();}
				
				String jsonStr = sh.makeServiceCall(EcoURL.CREATE_CHALLENGE.getUrl(), ServiceHandler.POST, challengeJSON);
				
				Log.d("JSON_SaveChallenge_answer: ",jsonStr);

				
				TripSummaryActivity.fa.finish();
				
				return null;
			}			
		
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}
			
		}
	}
