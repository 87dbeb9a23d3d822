package me.garnetor.app.android.maps;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the challenge path that the server sends: an array of objects with latitude and
 * longitude.
 */
public class EcoParser {

    /**
     * Returns the points in path order. Entries before a malformed one are kept; no path (a
     * failed request) gives none.
     */
    public ArrayList<LatLng> getChallengePointsToLatLng(String json) {
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        if (json == null)
            return points;
        try {
            JSONArray waypoints = new JSONArray(json);
            for (int i = 0; i < waypoints.length(); i++) {
                JSONObject waypoint = waypoints.getJSONObject(i);
                points.add(new LatLng(waypoint.getDouble("latitude"), waypoint.getDouble("longitude")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return points;
    }
}
