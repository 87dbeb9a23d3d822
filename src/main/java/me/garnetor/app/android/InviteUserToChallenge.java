/*
 * Invites a user to a challenge as soon as the object is constructed and reports the outcome with
 * a toast. The constructor packs the username and challenge id into a Params and starts Send,
 * which posts them as JSON to the invite endpoint in the background. Back on the UI thread, Send
 * shows a success or failure toast based on the response, then finishes the activity held in
 * UsersToInviteActivity.fa in either case.
 */
package me.garnetor.app.android;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import me.garnetor.app.android.enums.EcoURL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class InviteUserToChallenge.
 * Send invitation to a challenge.
 *
 */

public class InviteUserToChallenge {

    /**
     * JSON keys of the request body, e.g. {"user":"ann","challenge":"7"}.
     */
    private static final String TAG_username     = "user";
    private static final String TAG_challenge_id = "challenge";


    boolean  finishActivityAfterSave;
    Activity activity;

    /**
     * activity supplies the context and strings for the result toast.
     */
    public InviteUserToChallenge(Activity activity, String username, String challenge_id){

        this.activity = activity;

        Params params = new Params(username, challenge_id);

        // execute can only be called in main thread
        new Send().execute(params);

    }

    /**
     * Sends nothing and leaves activity null.
     */
    public InviteUserToChallenge() {}

    /**
     * Carries both strings into the AsyncTask; being static it holds no reference to the outer
     * object.
     */
    private static class Params{

        String username;
        String challenge_id;

        Params(String username, String challenge_id) {
            this.username = username;
            this.challenge_id = challenge_id;
        }

    }

    private class Send extends AsyncTask<Params, Void, String> {

        @Override
        protected String doInBackground(Params... params) {
            ServiceHandler sh = new ServiceHandler();
            JSONObject inviteJson = new JSONObject();

            try {
                inviteJson.put(TAG_username, params[0].username);
                inviteJson.put(TAG_challenge_id, params[0].challenge_id);
            } catch (JSONException e) {e.printStackTrace();}

            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(EcoURL.INVITE_USER.getUrl(), ServiceHandler.POST, inviteJson);
            Log.d("JSON_inviteUser_answer: ", jsonStr);
            return jsonStr;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // Only a response that is exactly "true" counts as success; any other text shows the
            // failure toast.
            if(result.equals("true")) {
                Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.user_invited), Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(activity.getApplicationContext(),activity.getResources().getString(R.string.user_not_invited), Toast.LENGTH_SHORT).show();

            }
            // Close the activity
            UsersToInviteActivity.fa.finish();
        }
    }

}
