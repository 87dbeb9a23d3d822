package me.garnetor.app.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.garnetor.app.android.enums.EcoURL;
import me.garnetor.app.android.maps.MapHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinChallengeActivity extends FragmentActivity {

    private GoogleMap mMap;
    TextView txt_rpm, txt_kmh, txt_fuel, txt_consumption, txt_meters, txt_MAF;
    public static boolean is_active;
    int current_speed = 0, current_RPM = 0;
    float bad_rpms, good_rpms, mark, average_speed = 0, average_RPM = 0, average_consumption = 0;
    int gear_up_min, gear_up_max, gear_down;
    public static boolean is_recording;
    private String url = EcoURL.GET_GEAR_PARAMS.getUrl();
    double      current_MAF = 0, current_consumption = 0, currentGearRatio;
    List<Integer> rpmSamples, speedSamples;
    List<Double>  consumptionSamples;
    ArrayList<String> latitude_samples, longitude_samples;
    BroadcastReceiver receiver, location_receiver;
    List<HashMap<String, String>> points_list;
    public static Location last_known_location;
    LocationManager lm;
    JSONArray path;
    public static float distance = 0;
    Polyline polyline;
    Location end_point;
    Double lat, lng;
    String waypoints_string_json;
    boolean is_restart;
    double[] gearRatios;
    int currentGear = 0;

    int challenge_index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_join_challenge);
        path = new JSONArray();

        /** Get gearRatios from Intent. */
        gearRatios = getIntent().getExtras().getDoubleArray("GEARS_ARRAY");
        Log.d("RATIOS_GEAR JoinAC: ", String.valueOf(gearRatios.length));
        for(int i = 0; i < gearRatios.length; i++){
            Log.d("RATIOS_GEAR JoinAC: ", String.valueOf(gearRatios[i]));
        }


        /** Recording starts as soon as the screen is created. */
        is_recording = true;
        setUpMapIfNeeded();

        /** Set that we show our location on map */
        mMap.setMyLocationEnabled(true);

        /** Initialize variables */
        bad_rpms = 0.0f;
        good_rpms = 0.0f;
        mark = 0.0f;

        gear_up_min = 0;
        gear_up_max = 0;
        gear_down   = 0;

        speedSamples         = new ArrayList<Integer>();
        rpmSamples           = new ArrayList<Integer>();
        consumptionSamples   = new ArrayList<Double>();

        latitude_samples  = new ArrayList<String>();
        longitude_samples = new ArrayList<String>();

        currentGearRatio    = 0;
        currentGear         = 0;

        /** Initialize views */
        initViews();

        /** Set state of challenge: active */
        is_active = true;

        /** is_restart is set in onRestart() so onStart() can tell a restart from a first start. */
        is_restart = false;

        /** Execute AsyncTask */
        new GearTask().execute();
    }

    @Override
    protected void onRestart() {

        setUpMapIfNeeded();

        IntentFilter location_filter = new IntentFilter(LocationService.GPS_FILTER);
        location_receiver            = new LocationReceiver();
        registerReceiver(location_receiver, location_filter);

        is_restart = true;

        super.onRestart();
    }

    private void setUpMapIfNeeded() {

        if (mMap == null) {
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.join_challenge_fragment)).getMap();
            if (mMap != null) {

            }
        }
    }

    /** AsyncTask that get gear_conditions that depends on vehicle type. */
    private class GearTask extends AsyncTask<Void, Double, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            if(gear_up_min == 0 && gear_up_max == 0 && gear_down == 0) {

                // Creating service handler class instance
                ServiceHandler sh = new ServiceHandler();

                // Making a request to url and getting response
                String jsonStr = sh.makeServiceCall(url, ServiceHandler.POST);

                try {
                    // Creating JSONObject from String
                    JSONObject json_response = new JSONObject(String.valueOf(jsonStr));

                    gear_up_min = json_response.getInt("gear_up_min");
                    gear_up_max = json_response.getInt("gear_up_max");
                    gear_down = json_response.getInt("gear_down");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }
    }

    /** onStart register receiver */
    @Override
    protected void onStart() {
        super.onStart();

        challenge_index = getIntent().getIntExtra("INDEX", -1);
        /** Registration of receiver that get parameters from OBDService */
        IntentFilter filter = new IntentFilter("OBDService");
        receiver            = new OBDReceiver();
        registerReceiver(receiver, filter);

        is_recording = true;

        if(!is_restart) {

            last_known_location = null;

            Log.d("OOPPOO ", "onStart");
            waypoints_string_json = getIntent().getStringExtra("WAYPOINTS");

            Log.d("OOPPOO ", "onStart2");
            /** Parse the waypoints passed in the Intent and draw the route. */

            new PointsTask().execute();
        }

        is_restart = false;

    }

    @Override
    public void onBackPressed() {

        if(is_recording) {
            /** If we are during recording we want to show AlertDialog that warns user that recording will stop. */
            showAlert();
        }else{
            is_active = false;

            super.onBackPressed();
        }
    }

    /** Function that shows alert dialog if user is during recording and want to stop recording. */
    private void showAlert() {
        new AlertDialog.Builder(this).setTitle("Stop Recording").setMessage("Leaving this screen will stop your recording.").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    is_recording = false;
                    distance = 0;
                    bad_rpms = 0.0f;
                    good_rpms = 0.0f;
                    path = new JSONArray();
                    rpmSamples.clear();
                    speedSamples.clear();
                    consumptionSamples.clear();

                    txt_meters.setText("000.0");

                    Toast.makeText(JoinChallengeActivity.this, "Your trip was removed", Toast.LENGTH_SHORT).show();
                }
            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /** Function that check if location is correct. Currently every location is accepted. */
    private boolean isLocationCorrect(Location location) {

        if(last_known_location.distanceTo(location) < 5) {
        }

        return true;
    }

    /** Function that count average parameters. */
    private void countAverages() {

        for(Integer rpm : rpmSamples)
            average_RPM += rpm;

        for(Integer speed : speedSamples)
            average_speed += speed;

        for(Double consumption : consumptionSamples)
            average_consumption += consumption;

        average_RPM         /= rpmSamples.size();
        average_speed       /= speedSamples.size();
        average_consumption /= consumptionSamples.size();
    }

    private float countEcoDrivingMark() {

        if(gear_up_max == 0 || gear_up_min == 0 || gear_down == 0 || bad_rpms + good_rpms == 0)
            mark = 0;
        else {
            float all_checkpoints = bad_rpms + good_rpms;
            mark = 10 * (good_rpms / all_checkpoints);
        }

        return mark;
    }

    /** Function that initialize views. */
    private void initViews() {
        txt_kmh              = (TextView)findViewById(R.id.join_challenge_txt_kmh);
        txt_rpm              = (TextView)findViewById(R.id.join_challenge_txt_rpm);
        txt_meters           = (TextView)findViewById(R.id.join_challenge_txt_meters);
        txt_consumption      = (TextView)findViewById(R.id.join_challenge_txt_consumption);
    }

    /** AsyncTask that parses the waypoints JSON string passed in the Intent. */
    private class PointsTask extends AsyncTask<String, Void, List<HashMap<String, String>>> {

        @Override
        protected List<HashMap<String, String>> doInBackground(String... params) {

            List<HashMap<String, String>> points = new ArrayList<HashMap<String, String>>();

            if(waypoints_string_json != null) {
                try {
                    JSONArray waypoints_array = new JSONArray(waypoints_string_json);

                    for (int i = 0; i < waypoints_array.length(); i++) {

                        // Getting json item object
                        JSONObject waypoint = waypoints_array.getJSONObject(i);

                        // Temporary variables that hold parameters
                        String longitude  = waypoint.getString("longitude");
                        String latitude   = waypoint.getString("latitude");

                        // Create new HashMap and put parameters to indicate item
                        HashMap<String, String> points_map = new HashMap<String, String>();
                        points_map.put("lat", latitude);
                        points_map.put("lng", longitude);

                        // Add HashMap to points List
                        points.add(points_map);
                    }

                    /** Set needed last known location as first point from points, if there is one. */
                    if(!points.isEmpty()) {
                        last_known_location = new Location("");
                        last_known_location.setLatitude(Double.parseDouble(points.get(0).get("lat")));
                        last_known_location.setLongitude(Double.parseDouble(points.get(0).get("lng")));

                        Log.d("Location_my_test: ", "PointsTask: " + last_known_location.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return points;
        }

        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {

            points_list = result;

            /** With no waypoints there is no route to draw and no end point to reach. */
            if(result.isEmpty())
                return;

            ArrayList<LatLng> points = new ArrayList<LatLng>();
            PolylineOptions lineOptions = new PolylineOptions();

            /** We need the last point, which is the end point of travel. */
            lat = Double.parseDouble(result.get(result.size() - 1).get("lat"));
            lng = Double.parseDouble(result.get(result.size() - 1).get("lng"));

            /** Convert last point coordinates to LatLng, so we can use this point to create Location for further using. */
            LatLng endLatLng = new LatLng(lat, lng);
            end_point = MapHelper.convertLatLngToLocation(endLatLng);

            Log.d("Location_my_test: ", "End point: " + end_point.toString());

            for (int i = 0; i < result.size(); i++) {

                double lat = Double.parseDouble(result.get(i).get("lat"));
                double lng = Double.parseDouble(result.get(i).get("lng"));

                LatLng position = new LatLng(lat, lng);
                points.add(position);
            }

            /** Adding all the points in the route to LineOptions. */
            lineOptions.addAll(points);
            lineOptions.width(10);
            lineOptions.color(Color.GREEN);

            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(points.get(0), 10));
            polyline = mMap.addPolyline(lineOptions);

            /** Registration of receiver that get location from our service.
             * It is registered here so that the end point is already known when locations arrive. */
            IntentFilter location_filter = new IntentFilter(LocationService.GPS_FILTER);
            location_receiver            = new LocationReceiver();
            registerReceiver(location_receiver, location_filter);
        }
    }

    @Override
    protected void onDestroy() {
        is_active = false;
        is_recording = false;
        super.onDestroy();
    }

    /** On stop we unregister receivers. */
    @Override
    protected void onStop() {
        super.onStop();

        unregisterReceiver(receiver);
        /** The location receiver is registered only once the waypoints are parsed. */
        if(location_receiver != null)
            unregisterReceiver(location_receiver);
    }

    /**
     * RECEIVER that gets location from LocationService.
     * Now we check if we can add sample that will be used in analyze.
     */
    private class LocationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Location location = new Location("");

            /** Build current Location object that holds current location latitude and longitude */
            location.setLongitude(intent.getDoubleExtra("longitude", 0));
            location.setLatitude(intent.getDoubleExtra("latitude", 0));

            if(last_known_location == null) {
                last_known_location = location;
            }

            /** Create 2 LatLng objects: first lastLatLng for last known location and second for current location. */
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            LatLng lastLatLng = new LatLng(last_known_location.getLatitude(), last_known_location.getLongitude());

            /** Build CameraPosition and animate camera to new position */
            CameraPosition cameraPosition = MapHelper.cameraPositionBuild(lastLatLng, latLng);
            MapHelper.animateCamera(mMap, cameraPosition);

            /** Count the distance between last known location and current location */
            float part_distance = last_known_location.distanceTo(location);

            currentGearRatio = (double) current_speed / current_RPM;

            /** Determine current gear according to current_speed/current_RPM. */
            for(int i = 0; i<gearRatios.length; i++){
                if((currentGearRatio >= gearRatios[i] - 0.002) && (currentGearRatio <= gearRatios[i] + 0.002)){
                    currentGear = i + 1;
                }
            }

            /** Samples are taken only when we moved over 15 meters while recording. */
            if(part_distance > 15 && is_recording) {

                /** If location is correct we can add sample to all samples */
                if(isLocationCorrect(location)) {

                    rpmSamples.add(current_RPM);
                    speedSamples.add(current_speed);
                    consumptionSamples.add(current_consumption);

                    /** Sum all distances */
                    distance += part_distance / 1000;

                    JSONObject gps_entry = new JSONObject();
                    try {
                        gps_entry.put("longitude", String.valueOf(location.getLongitude()));
                        gps_entry.put("latitude", String.valueOf(location.getLatitude()));

                        gps_entry.put("gear", currentGear);
                        gps_entry.put("speed", current_speed);
                        gps_entry.put("rpm", current_RPM);
                        gps_entry.put("fuel_consumption", current_consumption);
                        gps_entry.put("recorded_at", distance);

                        path.put(gps_entry);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    /** Draw polyline part from last known location to current location */
                    mMap.addPolyline(new PolylineOptions().geodesic(true)
                            .add(lastLatLng)
                            .add(latLng)
                            .color(Color.BLUE).width(20));

                    Log.d("Sample: ", String.valueOf(distance));

                    DecimalFormat df = new DecimalFormat("000.0");
                    txt_meters.setText(df.format(distance));

                    last_known_location = location;
                }

                /** If distance between end point and current location is less than 10 meters the recording is over. */
                if (location.distanceTo(end_point) < 10) {
                    is_recording = false;

                    /** At the end we can count average rpm, speed and consumptions of whole travel. */
                    countEcoDrivingMark();
                    countAverages();

                    Intent intent_summary = new Intent(JoinChallengeActivity.this, TripSummaryActivity.class);

                    intent_summary.putExtra("RPM", String.valueOf(average_RPM));
                    intent_summary.putExtra("SPEED", String.valueOf(average_speed));
                    intent_summary.putExtra("CONSUMPTION", String.valueOf(average_consumption));
                    intent_summary.putExtra("DISTANCE", String.valueOf(distance));
                    intent_summary.putExtra("MARK", String.valueOf(mark));
                    intent_summary.putExtra("PATH", String.valueOf(path));

                    intent_summary.putExtra("IS_CHALLENGE", "true");
                    intent_summary.putExtra("INDEX", challenge_index);

                    txt_meters.setText("000.0");
                    finish();

                    distance = 0;

                    startActivity(intent_summary);
                }
            }

            Log.d("Test_Loc_: ", "5:  loc: " + location.toString() + "end_point: " + end_point.toString());
        }
    }

    /**
     *      RECEIVER that get parameters from OBDService using intent with params.
     */
    private class OBDReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            current_RPM             = intent.getIntExtra("OBD_RPM", 0);
            current_speed           = intent.getIntExtra("OBD_SPEED", 0);
            current_consumption     = intent.getDoubleExtra("OBD_FUEL", 0);

            /** Formatting of values. */
            DecimalFormat df = new DecimalFormat("00000");
            DecimalFormat df1 = new DecimalFormat("000");
            DecimalFormat df2 = new DecimalFormat("00.00");

            /** Setting texts to TextViews. */
            txt_rpm.setText(df.format(current_RPM));
            txt_kmh.setText(df1.format(current_speed));
            txt_consumption.setText(df2.format(current_consumption));

            /** IF range of RPM is correct:
             * IF range is beetwen minimal and maximal RPM = 2 points (GOOD)
             * ELSE range is between maximal RPM and maximal RANGE RPM = 1 point (NOT BAD)
             *
             * IF range of RPM is NOT correct = 1 bad point (BAD)
             *
             * Nothing is counted while the RPM ranges for this car type are not defined.
             */
            if(gear_down != 0 && gear_up_max != 0 && gear_up_min != 0 && is_recording) {

                if(current_RPM >= gear_down && current_RPM <= gear_up_max) {

                    if(current_RPM >= gear_down && current_RPM <= gear_up_min) {

                        good_rpms += 2;

                    }else if(current_RPM > gear_up_min && current_RPM <= gear_up_max) {

                        good_rpms += 1;

                    }

                }else {

                    bad_rpms += 1;
                }

            }
        }
    }
}
