/*
 * Fetches a JSON array of trips from the MY_TRIPS URL on a background task and shows it as a list,
 * one row per trip. doInBackground turns each object into a map holding the six TAGS keys.
 * onPostExecute binds those maps to trip_list_item views through a SimpleAdapter, which pairs each
 * key with the view id at the same index.
 */
package me.garnetor.app.android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import me.garnetor.app.android.enums.EcoURL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment listing the user's trips, one row each, with the values SendTrip saved.
 */
public class TripsListFragment extends ListFragment {

    // JSON keys of a trip, as SendTrip sends them
    private static final String[] TAGS = {"date", "distance", "avg_rpm", "avg_fuel", "avg_speed", "mark"};

    /**
     * Filled on the background thread and handed to the adapter only in onPostExecute, after the
     * loop has ended.
     */
    ArrayList<HashMap<String, String>> trip_list;

    public TripsListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the task starts, so doInBackground always has a list to add to.
        trip_list = new ArrayList<HashMap<String, String>>();
        // One request per fragment creation; rows appear only once it completes.
        new GetTrips().execute();
    }

    private class GetTrips extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            String jsonStr = new ServiceHandler().makeServiceCall(EcoURL.MY_TRIPS.getUrl(), ServiceHandler.GET);
            Log.d("Response_Trips: ", "> " + jsonStr);

            // A failed request gives null and leaves the list empty; an empty adapter is still
            // set.
            if (jsonStr != null) {
                try {
                    JSONArray jsonArray = new JSONArray(jsonStr);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        HashMap<String, String> trip = new HashMap<String, String>();
                        for (String tag : TAGS) {
                            // optString gives an empty string for a missing key, so a trip
                            // lacking, say, mark still gets a row with that cell blank.
                            trip.put(tag, jsonObj.optString(tag));
                        }
                        trip_list.add(trip);
                    }
                } catch (JSONException e) {
                    // A parse error stops the loop; trips added before it stay and are shown.
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Ids of views in trip_list_item, in the order of TAGS
            int[] to = new int[]{R.id.trip_list_date, R.id.trip_list_distance, R.id.trip_list_avg_rpm,
                    R.id.trip_list_avg_fuel, R.id.trip_list_avg_speed, R.id.trip_list_mark};
            // TAGS and to must keep the same length and order, since SimpleAdapter pairs them by
            // index.
            setListAdapter(new SimpleAdapter(getActivity(), trip_list, R.layout.trip_list_item, TAGS, to));
        }
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String id);
    }
}
