/*
 * Shows a list of challenges fetched from the server. onCreate starts the GetChallenges task,
 * which shows a progress dialog and downloads a JSON array on a worker thread. It flattens each
 * entry and its nested route object into a string map in challenge_list, then binds that list to
 * the ListView through a SimpleAdapter. Tapping a row opens ChallengeDetailsActivity with that
 * row's challenge id and finish date. The host activity must implement
 * OnFragmentInteractionListener, which onAttach checks, and pDialog is shared between the task and
 * onDetach.
 */
package me.garnetor.app.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import me.garnetor.app.android.dummy.DummyContent;
import me.garnetor.app.android.enums.EcoURL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of challenges.
 */
public class ChallengeListFragment extends ListFragment {

    // JSON keys of a challenge entry
    private static final String TAG_user_id = "user_id";
    private static final String TAG_beginning = "beginning";
    private static final String TAG_finish = "finish";
    private static final String TAG_date = "date";
    private static final String TAG_engine_type = "engine_type_id";
    private static final String TAG_engine_displacement = "engine_displacement_id";
    private static final String TAG_speed = "avg_speed";
    private static final String TAG_rpm = "avg_rpm";
    private static final String TAG_fuel = "avg_fuel";
    private static final String TAG_mark = "mark";
    private static final String TAG_distance = "distance";
    private static final String TAG_challenge_id = "challenge_id";
    /**
     * This key is read from the nested route object, not from the challenge entry, so each row map
     * stores the route's id under it.
     */
    private static final String TAG_id = "id";
    private static final String TAG_created_by = "created_by";
    private static final String TAG_is_joined = "is_joined";
    private static final String TAG_finish_date = "finish_date";
    private static final String TAG_route = "route";
    /**
     * Holds one map per challenge, in the order the server sent them. It is filled on the worker
     * thread and then wrapped by the adapter, so a list position is also an index into this list.
     */
    ArrayList<HashMap<String, String>> challenge_list;
    /**
     * The first fragment argument.
     */
    private static final String ARG_PARAM1 = "param1";
    /**
     * The second fragment argument.
     */
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private ProgressDialog pDialog;

    /**
     * Returns a new instance of this fragment with the given parameters.
     */
    public static ChallengeListFragment newInstance(String param1, String param2) {
        // The parameters travel in the arguments bundle, so they are restored when the system
        // recreates the fragment through the empty constructor.
        ChallengeListFragment fragment = new ChallengeListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ChallengeListFragment() {
    }

    /**
     * Builds a display label from two numeric codes compared as strings: the fuel name, three
     * spaces, then the displacement range. An unknown code adds nothing for its part, so type "1"
     * with displacement "3" gives "diesel   1.6 - 2.0", while "9" with "3" gives "   1.6 - 2.0".
     */
    private String decodeEngineType(String engine_type, String engine_displacement){
        String engine = "";
        if (engine_type.equals("1"))
            engine += "diesel";
        else if (engine_type.equals("2"))
            engine += "gas";
        else if (engine_type.equals("3"))
            engine += "petrol";

        // The separator is added even when one or both codes are unknown.
        engine += "   ";

        if (engine_displacement.equals("1"))
            engine += "< 1.0";
        else if (engine_displacement.equals("2"))
            engine += "1.0 - 1.5";
        else if (engine_displacement.equals("3"))
            engine += "1.6 - 2.0";
        else if (engine_displacement.equals("4"))
            engine += "2.1 - 2.5";
        else if (engine_displacement.equals("5"))
            engine += "2.6 - 3.0";
        else if (engine_displacement.equals("6"))
            engine += "> 3.0";

        return engine;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // The list is created before the task starts because doInBackground appends to it.
        challenge_list = new ArrayList<HashMap<String, String>>();
        // execute runs onPreExecute at once on this thread, so pDialog is set from here on, and
        // the request and parsing then continue in the background.
        new GetChallenges().execute();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener. A failed cast is rethrown with a
            // message that names the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // A dialog still loading is closed with the fragment, not left on a destroyed activity.
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // mListener is null after onDetach, so a click while detached notifies no one.
        if (null != mListener) {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            mListener.onFragmentInteraction(DummyContent.ITEMS.get(position).id);
        }
    }


    /**
     * onPreExecute and onPostExecute run on the UI thread around doInBackground, which runs on a
     * worker thread. The task returns nothing and passes its result only through challenge_list.
     */
    private class GetChallenges extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Showing progress dialog
            Log.d("Response_Challenge: ", "onPreExecute::");
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Please wait...");
            // Back can close the dialog, but that only hides it and does not stop the task.
            pDialog.setCancelable(true);
            pDialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();

            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(EcoURL.ALL_CHALLENGES.getUrl(), ServiceHandler.GET);



            Log.d("Response_Challenge: ", "> " + jsonStr);


            // A null response leaves the list empty, and onPostExecute still binds it, so no rows
            // are shown.
            if (jsonStr != null) {
                // The catch sits outside the loop, so the first entry with a missing key or a
                // route that is not an object ends parsing. Entries added before it stay in the
                // list.
                try {

                    // The response must be a top-level JSON array of challenge objects.
                    JSONArray jsonArray = new JSONArray(jsonStr);


                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        String finish_date = jsonObj.getString(TAG_finish_date);
                        String created_by = jsonObj.getString(TAG_created_by);
                        String is_joined = jsonObj.getString(TAG_is_joined);
                        // Route node is JSON Object
                        JSONObject route = jsonObj.getJSONObject(TAG_route);

                        // From here on every field comes from the nested route object rather than
                        // the challenge entry.
                        String route_id = route.getString(TAG_id);
                        String distance = route.getString(TAG_distance);
                        String rpm = route.getString(TAG_rpm);
                        String fuel = route.getString(TAG_fuel);
                        String route_date = route.getString(TAG_date);
                        String user_id = route.getString(TAG_user_id);
                        String speed = route.getString(TAG_speed);
                        String beginning = route.getString(TAG_beginning);
                        String finish = route.getString(TAG_finish);
                        String challenge_id = route.getString(TAG_challenge_id);
                        String engine_type = route.getString(TAG_engine_type);
                        String engine_displacement = route.getString(TAG_engine_displacement);
                        String mark = route.getString(TAG_mark);
                        // The two codes are combined into one label here, so a row needs only one
                        // view for the engine.
                        String engine = decodeEngineType(engine_type, engine_displacement);

                        // tmp hash map for single challenge
                        HashMap<String, String> challenge = new HashMap<String, String>();

                        // adding each child node to HashMap key => value
                        challenge.put(TAG_finish_date, finish_date);
                        challenge.put(TAG_created_by, created_by);
                        challenge.put(TAG_is_joined, is_joined);
                        challenge.put(TAG_id, route_id);
                        challenge.put(TAG_distance, distance);
                        challenge.put(TAG_rpm, rpm);
                        challenge.put(TAG_fuel, fuel);
                        challenge.put(TAG_date, route_date);
                        challenge.put(TAG_user_id, user_id);
                        challenge.put(TAG_speed, speed);
                        challenge.put(TAG_beginning, beginning);
                        challenge.put(TAG_finish, finish);
                        challenge.put(TAG_challenge_id, challenge_id);
                        // This value is stored under a plain key rather than a TAG constant, and
                        // onPostExecute binds the same literal "engine".
                        challenge.put("engine", engine);
                        challenge.put(TAG_mark, mark);
                        // adding challenge to challenge list
                        challenge_list.add(challenge);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismiss the progress dialog
            if (pDialog.isShowing())
                pDialog.dismiss();
            // A fragment left while loading has no activity or list to fill.
            if (!isAdded())
                return;
            /**
             * Updating parsed JSON data into ListView
             * */
            String[] from = new String[]{TAG_finish_date, "engine", TAG_distance,
                    TAG_rpm, TAG_fuel, TAG_speed};

            // Ids of views in challenge_list_item
            int[] to = new int[]{R.id.challenge_list_date, R.id.challenge_list_engine, R.id.challenge_list_distance,
                    R.id.challenge_list_avg_rpm, R.id.challenge_list_avg_fuel, R.id.challenge_list_avg_speed};
            // Instantiating an adapter to store each items
            // R.layout.challenge_list_item defines the layout of each item
            ListAdapter adapter = new SimpleAdapter(getActivity(), challenge_list,
                    R.layout.challenge_list_item, from, to);

            // The from and to arrays are paired by index, so the third key, distance, fills
            // challenge_list_distance. Keys such as created_by stay in the map but are not shown.
            setListAdapter(adapter);


            ListView lv = getListView();
            Log.d("Response_Challenge: ", "getListView::");
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Intent intent = new Intent(getActivity(), ChallengeDetailsActivity.class);

                    // position indexes challenge_list directly because the adapter shows that same
                    // list in the same order.
                    String challenge_id = challenge_list.get(position).get(TAG_challenge_id);
                    String date = challenge_list.get(position).get(TAG_finish_date);
                    // CHALLENGE_INDEX carries the challenge_id read from the route object, not the
                    // list position.
                    intent.putExtra("CHALLENGE_INDEX", challenge_id);
                    intent.putExtra("CHALLENGE_FINISH_DATE", date);
                    startActivity(intent);
                }
            });
        }
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the id of the item that onListItemClick selected.
         */
        public void onFragmentInteraction(String id);
    }

}
