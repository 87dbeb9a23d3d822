/*
 * Shows live OBD readings and the map, records a trip from GPS broadcasts, and scores how well
 * engine RPM stays within gear-change thresholds. OBDReceiver keeps the latest speed, RPM and
 * consumption and counts good and bad RPM points; LocationReceiver turns each GPS fix more than 5
 * m from the last recorded point into a path entry carrying those latest OBD values. GearTask
 * loads the thresholds and onStart loads gear_ratios, both needed before scoring and gear
 * detection. Stopping passes averages, distance, mark and path to TripSummaryActivity.
 */
package me.garnetor.app.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DecimalFormat;

import me.garnetor.app.android.enums.EcoURL;
import me.garnetor.app.android.maps.MapHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordTripActivity extends FragmentActivity {
	
	private Button btn_startRec;
	private GoogleMap mMap;
	private TextView txt_kmh, txt_rpm, txt_consumption, txt_meters;
	private boolean is_recording;
	double current_consumption, total_consumption;
	/**
	 * Running sums over recorded GPS points; showSummary divides them by number_of_samples to get
	 * averages.
	 */
	int current_speed, current_RPM, total_speed, total_rpm, number_of_samples = 0;
	BroadcastReceiver obd_receiver, location_receiver;
	/**
	 * Trip length in kilometres, summed from GPS steps.
	 */
	float distance;
	Location last_known_location; // zmienna do przechowywania poprzedniej
									// wspolrzednej
	float mark;
	JSONArray path;
	/**
	 * RPM thresholds from GearTask; 0 in any of them turns scoring off in both OBDReceiver and
	 * countEcoDrivingMark.
	 */
	int gear_up_min, gear_up_max, gear_down;
	/**
	 * Score counters: good_rpms gains 2 or 1 per in-range OBD reading, bad_rpms gains 1 per
	 * out-of-range reading.
	 */
	float bad_rpms, good_rpms;
	double currentGearRatio;
	double gear_ratios[];
	int current_gear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_trip);
        
        // Keeps the screen on while this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // The threshold request starts first and runs in the background while the views and
        // receivers are set up.
        new GearTask().execute();
        initViews();
        setOnClickListeners();
        // Receivers are registered here and stay registered until unregisterReceivers, so readings
        // update the views even when not recording.
        registerReceivers();
        last_known_location = null;
        is_recording = false;
    }

	@Override
	protected void onStart() {
		super.onStart();
		// Read again on every onStart; getCurrentGear depends on this array.
		gear_ratios = getIntent().getExtras().getDoubleArray("GEARS_ARRAY");
		setUpMapIfNeeded();
		
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// unregisterReceivers nulls obd_receiver, so this check skips a second unregister after a
		// back press or a finished trip.
		if (obd_receiver != null) {
			unregisterReceivers();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// While recording, back only opens the confirmation dialog; otherwise the receivers are
		// released and the activity closes.
		if (is_recording) {
			showAlert();
		} else {
			unregisterReceivers();
			finish();
			super.onBackPressed();
		}
	}
	
	private void showAlert(){
	     new AlertDialog.Builder(this)
	        .setTitle("Stop Recording")
	        .setMessage("Leaving this screen will stop your recording.")
	        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	              // Confirming discards the trip and stays on this screen; totals and path are
	              // reset on the next start anyway.
	              is_recording = false;
	      		  btn_startRec.setEnabled(true);
	      		  btn_startRec.setText(getResources().getString(R.string.recordTrip_startRecording));
	      		  mMap.clear();
	      		  txt_meters.setText("000.0");
	      		  
	      		  Toast.makeText(RecordTripActivity.this, "Your trip was removed", Toast.LENGTH_SHORT).show();
	            }
	        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                //do nothing
	            }
	        }).setIcon(android.R.drawable.ic_dialog_alert).show();
	  }

	private void setOnClickListeners() {
		btn_startRec.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!is_recording) {
					// Recording needs a first GPS fix, because LocationReceiver draws from
					// last_known_location.
					if (last_known_location != null) {
						// Every total, counter and the path start fresh for each trip.
						total_consumption = 0;
						total_speed = 0;
						total_rpm = 0;
						number_of_samples = 0;
						distance = 0;
						good_rpms = 0;
						bad_rpms = 0;
						path = new JSONArray();
						
						is_recording = true;
						btn_startRec.setText(getResources().getString(R.string.recordTrip_stopRecording));
					} else {
						Toast.makeText(
								RecordTripActivity.this,
								getResources().getString(
										R.string.recordTrip_noGPSsignal),
								Toast.LENGTH_LONG).show();
					}
				} else {
					is_recording = false;
					btn_startRec.setText(getResources().getString(
							R.string.recordTrip_startRecording));
					mMap.clear();
					// showSummary runs while the totals still hold this trip's values.
					showSummary();
					txt_meters.setText("000.0");
					distance = 0;
				}
			}
		});
	}
	
	/**
	 * Scores 0–10 as the share of good points. Example: good_rpms 8 and bad_rpms 2 give 8 / 10 *
	 * 10 = 8. If nothing was scored, the mark is 0.
	 */
	private float countEcoDrivingMark(){
		// The mark is 0 if thresholds are missing or no points were scored, which also keeps the
		// division below away from zero.
		if(gear_up_max == 0 || gear_up_min == 0 || gear_down == 0 || bad_rpms + good_rpms == 0){
			mark = 0;
			return mark;
		}
		
		float all_rpms_checkpoints = bad_rpms + good_rpms;

		mark = (good_rpms / all_rpms_checkpoints) * 10;
		
		return mark;
	}

	private void showSummary() {
		unregisterReceivers();
		// Guards against a trip stopped before any sample was taken
		int samples = Math.max(number_of_samples, 1);
		Intent intent = new Intent(this, TripSummaryActivity.class);
		// Integer division truncates: total_rpm 9001 over 4 samples gives 2250.
		intent.putExtra("RPM", String.valueOf(total_rpm / samples));
		intent.putExtra("SPEED", String.valueOf(total_speed / samples));
		intent.putExtra("CONSUMPTION", String.valueOf(total_consumption / samples));
		intent.putExtra("DISTANCE", String.valueOf(distance));
		intent.putExtra("MARK", String.valueOf(countEcoDrivingMark()));
		intent.putExtra("PATH", String.valueOf(path));
		intent.putExtra("IS_CHALLENGE", "false");
		// The activity finishes before the summary screen starts, so back from the summary does
		// not return here.
		finish();
		startActivity(intent);
	}

	private void registerReceivers() {
		IntentFilter obd_filter = new IntentFilter("OBDService");
		obd_receiver = new OBDReceiver();
		registerReceiver(obd_receiver, obd_filter);
		IntentFilter location_filter = new IntentFilter(
				LocationService.GPS_FILTER);
		location_receiver = new LocationReceiver();
		registerReceiver(location_receiver, location_filter);
	}
	
	private void unregisterReceivers() {
		// Both receivers are unregistered but only obd_receiver is nulled; onDestroy uses it as
		// the sign that unregistering already happened.
		unregisterReceiver(obd_receiver);
		unregisterReceiver(location_receiver);
		obd_receiver = null;
	}
	
	private void initViews() {
		// TextView fields
		txt_kmh = (TextView) findViewById(R.id.txt_kmh);
		txt_rpm = (TextView) findViewById(R.id.txt_rpm);
		txt_meters = (TextView) findViewById(R.id.txt_meters);
		txt_consumption = (TextView) findViewById(R.id.txt_consumption);

		// Button
		btn_startRec = (Button) findViewById(R.id.btnStartRec);
	}

	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fragment)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
			}
		}
		mMap.setMyLocationEnabled(true);
	}
	
	private class OBDReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			current_RPM = intent.getIntExtra("OBD_RPM", 0);
			current_speed = intent.getIntExtra("OBD_SPEED", 0);
			current_consumption = intent.getDoubleExtra("OBD_FUEL", 0);
			// Fixed-width patterns pad with zeros: 850 RPM shows as 00850, speed 7 as 007.
			DecimalFormat formatter_rpms = new DecimalFormat("00000");
			DecimalFormat formatter_speed = new DecimalFormat("000");
			DecimalFormat formatter_consumption = new DecimalFormat("00.00");
			txt_rpm.setText(formatter_rpms.format(current_RPM));
			txt_kmh.setText(formatter_speed.format(current_speed));
			txt_consumption.setText(formatter_consumption.format(current_consumption));
			
			// Scoring needs all three thresholds loaded and an active recording.
			if(gear_down != 0 && gear_up_max != 0 && gear_up_min != 0){
				if(is_recording){
					// Example with gear_down 1500, gear_up_min 2000, gear_up_max 2500: 1800 RPM
					// adds 2 good, 2300 adds 1 good, 3000 or 1200 adds 1 bad.
					if ((current_RPM >= gear_down) && (current_RPM <= gear_up_max)) {
						if ((current_RPM >= gear_down) && (current_RPM <= gear_up_min)) {
							good_rpms = good_rpms + 2;
						} else if ((current_RPM > gear_up_min) && (current_RPM <= gear_up_max)) {
							good_rpms++;
				    	}
					} else {
						bad_rpms++;
				    }
				}
			}
		}
	}

	/**
	 * Takes positions broadcast under "me.garnetor.location"; a missing coordinate extra defaults
	 * to 0.
	 */
	private class LocationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Location location = new Location("");
			location.setLongitude(intent.getDoubleExtra("longitude", 0));
			location.setLatitude(intent.getDoubleExtra("latitude", 0));

			// The first fix becomes the start point and centres the map at zoom 15; the step
			// distance is then 0.
			if (last_known_location == null) {
				last_known_location = location;
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
						MapHelper.convertLocationToLatLng(location), 15));
			}

			LatLng latLng = new LatLng(location.getLatitude(),
					location.getLongitude());
			LatLng lastLatLng = new LatLng(
					last_known_location.getLatitude(),
					last_known_location.getLongitude());
			// Distance in metres from the last recorded point, not from the previous broadcast, so
			// small moves add up until they pass 5 m.
			float part_distance = last_known_location.distanceTo(location);

			CameraPosition cameraPosition = MapHelper
					.cameraPositionBuild(lastLatLng, latLng);
			MapHelper.animateCamera(mMap, cameraPosition);

			if (is_recording) {
				// Only steps longer than 5 m add a sample, distance and a path entry; shorter ones
				// leave last_known_location unchanged.
				if (part_distance > 5) {
					countTotalValues(current_speed, current_RPM, current_consumption);
					// Metres are turned into kilometres: a 120 m step adds 0.12.
					distance = distance + (part_distance / 1000);
					
					current_gear = getCurrentGear(current_speed, current_RPM);
					
					JSONObject reading = new JSONObject();
					
					try {
						reading.put(
								"longitude",
								String.valueOf(location.getLongitude()));
						reading.put(
								"latitude",
								String.valueOf(location.getLatitude()));
						reading.put("gear", current_gear);
						reading.put("speed", current_speed);
						reading.put("rpm", current_RPM);
						reading.put("fuel_consumption",
								current_consumption);
						// recorded_at is the cumulative distance in kilometres at this point.
						reading.put("recorded_at", distance);

						path.put(reading);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					mMap.addPolyline(new PolylineOptions().geodesic(true)
							.add(lastLatLng).add(latLng).color(Color.GREEN)
							.width(20));
					DecimalFormat decim = new DecimalFormat("000.0");

					txt_meters
							.setText(decim
									.format(distance));

					// Advanced only after a recorded step, so the next segment starts where this
					// one ended.
					last_known_location = location;
				}
			} else {
				// Not recording: the start point follows the position.
				last_known_location = location;
			}
		}
	}
	
	private void countTotalValues(int current_speed, int current_rpm, double current_consumption) {
		number_of_samples++;
		total_consumption = total_consumption + current_consumption;
		total_rpm = total_rpm + current_rpm;
		total_speed = total_speed + current_speed;
	}
	
	/**
	 * Matches the speed-to-RPM ratio against each configured ratio within ±0.002 and returns the
	 * 1-based index; with several matches the last one wins, and 0 means none. Example: speed 50
	 * at 2000 RPM gives 0.025, which matches a ratio of 0.026. With RPM 0 the double division
	 * gives Infinity or NaN, which matches nothing.
	 */
	private int getCurrentGear(int current_speed, int current_rpm){
		int gear = 0;
		double current_gear_ratio = (double)current_speed/current_rpm;
		for(int i = 0; i < gear_ratios.length; i++){
			if((current_gear_ratio >= (gear_ratios[i] - 0.002)) && (current_gear_ratio <= (gear_ratios[i] + 0.002))){
				gear = i+1;
			}
		}
		
		return gear;
	}
	
	/**
	 * Loads the gear-change RPM thresholds only while all three are still 0. With no reply or on a
	 * JSONException they stay 0 and scoring stays off.
	 */
	private class GearTask extends AsyncTask<Void, Double, Void> {
		String url = EcoURL.GET_GEAR_PARAMS.getUrl();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The request is skipped once any threshold is non-zero.
			if(gear_up_min == 0 && gear_up_max == 0 && gear_down == 0){
				ServiceHandler sh = new ServiceHandler();

				String jsonStr = sh.makeServiceCall(url, ServiceHandler.POST);
				try {
					// A null reply becomes the text "null", which is not a JSON object, so it ends
					// in the catch and the thresholds stay 0.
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
}
