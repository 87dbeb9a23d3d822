/*
 * Posts one driving trip to the save-trip service. When the trip is flagged as a challenge, it
 * follows with a second post that creates a challenge tied to the saved trip's id. Each
 * constructor packs its arguments into a Params holder and starts a Send task at once, so building
 * the object is what sends it and no further call is needed. The background step builds a {"trip":
 * {...}} body, waits for each reply and returns the last one it got. onPostExecute, on the UI
 * thread, turns that reply into a saved or not-saved toast, reading the outer fields that the
 * constructors and the task share.
 */
package me.garnetor.app.android;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import me.garnetor.app.android.enums.EcoURL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendTrip {
    /**
     * Keys of the JSON request bodies: the first six fill the trip object and the last two fill
     * the challenge object; "path" and "challenge_id" are written as literals in doInBackground.
     */
    private static final String TAG_distance = "distance";
    private static final String TAG_avg_rpm = "avg_rpm";
    private static final String TAG_avg_fuel = "avg_fuel";
    private static final String TAG_date = "date";
    private static final String TAG_avg_speed = "avg_speed";
    private static final String TAG_mark = "mark";
    private static final String TAG_tripId = "trip_id";
    private static final String TAG_finish_date = "finish_date";
    /**
     * -1 means no challenge id, and any other value is sent as challenge_id with the trip; only
     * the twelve-argument constructor changes it.
     */
    int challenge_index = -1;
    /**
     * Read only in onPostExecute, for the toast context and strings; the no-argument constructor
     * leaves it null.
     */
    Activity activity;
    /**
     * Copied from Params inside doInBackground, so it is set on the background thread before
     * onPostExecute reads it.
     */
    boolean finishActivityAfterSave;

    /**
     * Builds an instance that sends nothing and has no activity.
     */
    public SendTrip() {
    }

    /**
     * Starts the upload as soon as it is built; challenge_index stays -1, so the trip carries no
     * challenge_id.
     */
    public SendTrip(Activity activity, String distance, String rpm, String fuel, String date, String speed, String mark, JSONArray path, boolean isChallenge, String finishDate, boolean finishActivityAfterSave) {
        Params params = new Params(distance, rpm, fuel, date, speed, mark, path, isChallenge, finishDate, finishActivityAfterSave);
        this.activity = activity;
        new Send().execute(params);
    }

    public SendTrip(Activity activity, String distance, String rpm, String fuel, String date, String speed, String mark, JSONArray path, boolean isChallenge, String finishDate, boolean finishActivityAfterSave, int challenge_index) {
        Params params = new Params(distance, rpm, fuel, date, speed, mark, path, isChallenge, finishDate, finishActivityAfterSave);
        this.activity = activity;
        // Must be assigned before execute, because doInBackground reads this field when it builds
        // the trip body.
        this.challenge_index = challenge_index;
        new Send().execute(params);
    }

    /**
     * Runs the trip request and the optional challenge request off the UI thread; the returned
     * string is handed to onPostExecute.
     */
    private class Send extends AsyncTask<Params, Void, String> {
        @Override
        protected String doInBackground(Params... params) {
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();
            boolean isChallenge = params[0].IsChallenge;
            // Sets the shared outer field so onPostExecute, which receives only the result string,
            // can still tell whether to toast.
            finishActivityAfterSave =  params[0].finishActivityAfterSave;
            JSONArray path = params[0].path;

            JSONObject trip = new JSONObject();
            JSONObject tripJson = new JSONObject();

            // A JSONException here is only printed; the request is still sent with whatever keys
            // were put before the failure.
            try {
                trip.put(TAG_distance, params[0].distance);
                trip.put(TAG_avg_rpm, params[0].rpm);
                trip.put(TAG_avg_fuel, params[0].fuel);
                trip.put(TAG_date, params[0].date);
                trip.put(TAG_avg_speed, params[0].speed);
                trip.put(TAG_mark, params[0].mark);
                // For example, challenge_index 3 adds "challenge_id": 3, while the default -1
                // leaves the key out.
                if(challenge_index != -1){
                    trip.put("challenge_id", challenge_index);
                }
                trip.put("path", path);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                tripJson.put("trip", trip);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.d("JSON_senTrip_JSON: ", tripJson.toString());

            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(EcoURL.SAVE_TRIP.getUrl(), ServiceHandler.POST, tripJson);

            Log.d("JSON_senTrip_answear: ", "> " + jsonStr);



            // The challenge step runs only when the trip post returned a body; a null reply skips
            // it and is returned unchanged.
            if (isChallenge && jsonStr != null) {
                // If the response cannot be parsed or has no data.id, tripId stays 0 and no
                // challenge is created.
                int tripId = 0;
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    JSONObject tripObject = jsonObj.getJSONObject("data");
                    tripId = tripObject.getInt("id");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The body takes the form {"challenge": {"trip_id": ..., "finish_date": ...}},
                // with finishDate passed on exactly as the caller gave it.
                JSONObject challengeJsonFinal = new JSONObject();
                JSONObject challengeJson = new JSONObject();
                try {
                    challengeJson.put(TAG_tripId, tripId);
                    challengeJson.put(TAG_finish_date, params[0].finishDate);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    challengeJsonFinal.put("challenge", challengeJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // jsonStr is overwritten, so for created challenges the caller and onPostExecute
                // see the challenge response, not the trip-save response.
                if (tripId != 0) {
                    jsonStr = sh.makeServiceCall(EcoURL.CREATE_CHALLENGE.getUrl(), ServiceHandler.POST, challengeJsonFinal);
                    Log.d("JSON_SaveChallenge_answer: ", "> " + jsonStr);
                }
            }
            // Finishes the activity held in the static TripSummaryActivity.fa, and only after both
            // requests have returned.
            if(finishActivityAfterSave){
                TripSummaryActivity.fa.finish();
            }
            // This is the trip reply, the challenge reply when one was made, or null when the trip
            // post gave nothing.
            return jsonStr;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A toast is shown only when the caller asked for it. "success" must read as the text
            // "true". A response that cannot be parsed, or none, shows no toast.
            if(finishActivityAfterSave && result != null){
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    // getString throws when "success" is missing; that lands in the catch, and no
                    // toast is shown.
                    if (jsonObj.getString("success").equals("true")){
                        Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.string_saved),Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.string_not_saved),Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Carries one trip's values from the constructor to the task; a null path is dropped by
     * JSONObject.put, so the key is then left out of the body.
     */
    private static class Params {
        String distance;
        String rpm;
        String fuel;
        String date;
        String speed;
        JSONArray path;
        /**
         * Decides whether the challenge request follows the trip save.
         */
        boolean IsChallenge;
        String finishDate;
        boolean finishActivityAfterSave;
        String mark;


        Params(String distance, String rpm, String fuel, String date, String speed, String mark, JSONArray path, boolean isChallenge, String finishDate, boolean finishActivityAfterSave) {
            this.distance = distance;
            this.rpm = rpm;
            this.fuel = fuel;
            this.date = date;
            this.speed = speed;
            this.path = path;
            this.IsChallenge = isChallenge;
            this.finishDate = finishDate;
            this.finishActivityAfterSave = finishActivityAfterSave;
            this.mark = mark;
        }
    }
}
