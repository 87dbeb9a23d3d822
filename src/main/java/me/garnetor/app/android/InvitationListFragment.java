/*
 * Loads the user's challenge invitations from the server and lists them, each row with accept and
 * reject buttons. onCreate starts GetInvitationTask, which fetches a JSON array in the background,
 * turns each entry into a map of five string fields, and on the UI thread wraps that list in a new
 * CustomAdapter. Each row's buttons start a HandleInvitationTask that posts the invitation id to
 * the accept or reject endpoint, then start another GetInvitationTask to reload the list. The host
 * activity must implement OnFragmentInteractionListener, which onAttach enforces.
 */
package me.garnetor.app.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import me.garnetor.app.android.enums.EcoURL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list fragment showing the challenge invitations of the user.
 * Activities that contain this fragment must implement the
 * {@link InvitationListFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class InvitationListFragment extends ListFragment {
    /**
     * Bundle keys under which newInstance stores its two strings and from which onCreate reads
     * them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Copied from the arguments in onCreate; they stay null when the fragment was built with the
     * plain constructor and no arguments were set.
     */
    private String mParam1;
    private String mParam2;

    private ProgressDialog pDialog;
    ListView lv;
    /**
     * Points at the list of the most recently started GetInvitationTask; onCreate gives it an
     * empty list before the first load.
     */
    ArrayList<HashMap<String, String>> invitation_list;

    /**
     * The host activity, set in onAttach and cleared in onDetach, so it is null whenever the
     * fragment is detached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment InvitationListFragment.
     */
    public static InvitationListFragment newInstance(String param1, String param2) {
        // Passing values through setArguments keeps them in the Bundle the framework restores when
        // it recreates the fragment with the no-argument constructor.
        InvitationListFragment fragment = new InvitationListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android recreates fragments through this constructor, so it must stay public and take no
     * parameters.
     */
    public InvitationListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was created without newInstance; both params then
        // remain null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        invitation_list = new ArrayList<>();
        // The load starts before any view exists; its result is applied only in onPostExecute,
        // which first checks isAdded.
        new GetInvitationTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Keeps the default ListFragment view, which supplies the ListView that setListAdapter
        // fills.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at attach time if the host does not implement the interface, and the
            // exception is rethrown with the activity's name in the message.
            mListener = (OnFragmentInteractionListener) activity;
            Log.d("InvitationsTest ", "onAttach3");
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding on to an activity it is no longer
        // attached to.
        mListener = null;
    }

    /**
     * invitation_id is read from the tapped row at click time, so a list reloaded before the task
     * runs does not change which invitation is answered.
     */
    private class HandleInvitationTask extends AsyncTask {
        /**
         * Expected to be "accept" or "reject"; any other value sends no request and leaves jsonStr
         * null.
         */
        String action;
        String invitation_id;

        public HandleInvitationTask(String action, String invitation_id){
            this.action = action;
            this.invitation_id = invitation_id;
        }
        @Override
        protected Object doInBackground(Object[] params) {

            // The request body is a single field, for example {"invitation_id":"42"} for a row
            // whose id is 42.
            JSONObject invitationJson = new JSONObject();
            try {
                invitationJson.put("invitation_id", invitation_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.d("invitation_",invitationJson.toString());

            // Send the answer to the invitation to the server
            ServiceHandler sh = new ServiceHandler();
            // Making a request to url and getting response
            String jsonStr = null;
            // Picks the endpoint from action; both calls POST the same body.
            if(action.equals("reject")){
                jsonStr = sh.makeServiceCall(EcoURL.REJECT_INVITATION.getUrl(), ServiceHandler.POST, invitationJson);
            }else if(action.equals("accept")){
                jsonStr = sh.makeServiceCall(EcoURL.ACCEPT_INVITATION.getUrl(), ServiceHandler.POST, invitationJson);
            }

            // The server's answer is only logged; the list refresh comes from the
            // GetInvitationTask started by the click, not from this result.
            Log.d("invitation_answer", String.valueOf(jsonStr));

            return null;
        }
    }

    /**
     * onAttach casts the host activity to this type, so every activity hosting the fragment must
     * implement it.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String id);
    }

    private class GetInvitationTask extends AsyncTask<Void, Void, String> {
        /**
         * Filled only by this task and handed to the adapter in onPostExecute, so each reload
         * shows a fresh list instead of editing the one on screen.
         */
        ArrayList<HashMap<String, String>> list = new ArrayList<>();

        @Override
        protected String doInBackground(Void... params) {

            // Each task builds its own list instead of clearing the old one, so an adapter still
            // showing an older list is not changed under it while this runs.
            invitation_list = list;

            // Get the invitations from the server
            ServiceHandler sh = new ServiceHandler();
            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(EcoURL.INVITATIONS.getUrl(), ServiceHandler.GET);
            // String.valueOf makes a null response log as the text "null".
            Log.d("JSON_INVITATIONS_ANSWER: ", String.valueOf(jsonStr));

            // A null response leaves list empty, which onPostExecute reports with the
            // no-invitations toast.
            if (jsonStr != null) {
                try {
                    // Expects a top-level array of objects, each with finish_date, created_by,
                    // invitation_id and a nested route object holding beginning and finish; one
                    // such object yields one map with those five keys.
                    JSONArray jsonArray = new JSONArray(jsonStr);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        // A missing key throws JSONException and ends the loop; entries parsed
                        // before it stay in list, later ones are dropped.
                        JSONObject jsonObj = jsonArray.getJSONObject(i);

                        String finish_date = jsonObj.getString("finish_date");
                        String created_by = jsonObj.getString("created_by");
                        String invitation_id = jsonObj.getString("invitation_id");

                        JSONObject route = jsonObj.getJSONObject("route");
                        String beginning = route.getString("beginning");
                        String finish = route.getString("finish");

                        // tmp hash map for single invitation
                        HashMap<String, String> invitation = new HashMap<>();

                        // adding each child node to HashMap
                        invitation.put("finish_date", finish_date);
                        invitation.put("created_by", created_by);
                        invitation.put("beginning", beginning);
                        invitation.put("finish", finish);
                        invitation.put("invitation_id", invitation_id);
                        list.add(invitation);
                    }

                } catch (JSONException e) {e.printStackTrace();}
            }  	// end if jsonStr != null

            // The returned string is not used by onPostExecute, which works from list.
            return jsonStr;
        }

        /**
         * Updating UI
         * */
        @Override
        protected void onPostExecute(String result) {
            // Updating parsed data from server; a fragment left while loading has nothing to show
            if (!isAdded())
                return;
            // An empty list covers no response, malformed JSON and an empty array alike; the
            // adapter is still set afterwards, so any rows from an earlier load are cleared.
            if(list.size() == 0){
                Toast.makeText(getActivity(),getResources().getString(R.string.no_invitations),Toast.LENGTH_LONG).show();
            }
            // A new adapter is built for every load and replaces the previous one.
            CustomAdapter adapter = new CustomAdapter(getActivity(), list);
            setListAdapter(adapter);
        }

    }

    private class CustomAdapter extends BaseAdapter {

        /**
         * The adapter keeps the list reference it was given and reads rows from it directly.
         */
        private ArrayList<HashMap<String, String>> list;
        private Activity activity;

        public CustomAdapter(Activity activity, ArrayList<HashMap<String, String>> list) {
            this.list = list;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows take their data from list by position, so this method is not needed for
            // display.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A fresh row is inflated on every call; convertView is not reused.
            LayoutInflater inflater = (LayoutInflater) activity
                    .getApplicationContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);

            View v = inflater.inflate(R.layout.invitation_list_item, null);

            TextView txt_date = (TextView) v.findViewById(R.id.invitation_list_date);
            TextView txt_created_by = (TextView) v.findViewById(R.id.invitation_list_created_by);
            TextView txt_start = (TextView) v.findViewById(R.id.invitation_list_start);
            TextView txt_finish = (TextView) v.findViewById(R.id.invitation_list_finish);

            // These label views only get their colour set here; their text comes from the layout.
            TextView txt = (TextView) v.findViewById(R.id.invitation_list_textView);
            TextView txt2 = (TextView) v.findViewById(R.id.invitation_list_textView2);
            TextView txt3 = (TextView) v.findViewById(R.id.invitation_list_textView3);
            TextView txt4 = (TextView) v.findViewById(R.id.invitation_list_textView4);
            TextView txt6 = (TextView) v.findViewById(R.id.invitation_list_textView6);

            txt.setTextColor(getResources().getColor(R.color.my_color_dark));
            txt2.setTextColor(getResources().getColor(R.color.my_color_dark));
            txt3.setTextColor(getResources().getColor(R.color.my_color_dark));
            txt4.setTextColor(getResources().getColor(R.color.my_color_dark));
            txt6.setTextColor(getResources().getColor(R.color.my_color_dark));

            // Each field is read with the same keys GetInvitationTask put into the map.
            txt_date.setText(list.get(position).get("finish_date"));
            txt_date.setTextColor(getResources().getColor(R.color.my_color_dark));
            txt_created_by.setText(list.get(position).get("created_by"));
            txt_created_by.setTextColor(getResources().getColor(R.color.my_color_dark));
            txt_start.setText(list.get(position).get("beginning"));
            txt_start.setTextColor(getResources().getColor(R.color.my_color_dark));
            txt_finish.setText(list.get(position).get("finish"));
            txt_finish.setTextColor(getResources().getColor(R.color.my_color_dark));


            Button btn_accept = (Button) v.findViewById(R.id.invitation_btn_accept);
            Button btn_reject = (Button) v.findViewById(R.id.invitation_btn_reject);

            // position is captured per row, so the click reads the id from this adapter's list at
            // the moment of the tap.
            btn_accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new HandleInvitationTask("accept", list.get(position).get("invitation_id")).execute();
                    // The reload is started right after the answer task; both run as separate
                    // AsyncTasks.
                    new GetInvitationTask().execute();
                }
            });

            btn_reject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same as accept, but routed to the reject endpoint by the action string.
                    new HandleInvitationTask("reject", list.get(position).get("invitation_id")).execute();

                    new GetInvitationTask().execute();

                }
            });

            return v;
        }
    }
}
