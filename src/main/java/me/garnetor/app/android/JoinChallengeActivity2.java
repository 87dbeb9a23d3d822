/*
 * Runs a recorded challenge drive: it draws the challenge's checkpoints on a map, records a sample
 * each time the GPS position moves more than 5 m, and scores engine RPM against gear thresholds
 * fetched from the server. Two broadcast receivers share the activity's fields. OBDReceiver keeps
 * the latest RPM, speed and consumption, and LocationReceiver turns those latest values into path
 * samples, counts checkpoints reached and detects arrival at the last waypoint. On arrival,
 * showSummary unregisters both receivers and hands averages, distance, mark and the JSON path to
 * TripSummaryActivity.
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
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.util.ArrayList;

import me.garnetor.app.android.enums.EcoURL;
import me.garnetor.app.android.maps.EcoParser;
import me.garnetor.app.android.maps.MapHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinChallengeActivity2 extends FragmentActivity {
	private GoogleMap mMap;
	/**
	 * True from creation until the end point is reached or the user confirms leaving; while false,
	 * no samples, checkpoints or RPM points are counted.
	 */
	private boolean is_recording;
	private TextView txt_kmh, txt_rpm, txt_meters, txt_consumption, txt_percent;
	/**
	 * distance is kept in kilometres (metres divided by 1000); good_rpms and bad_rpms are the
	 * point tallies that countEcoDrivingMark turns into a 0–10 mark.
	 */
	float distance, mark, good_rpms, bad_rpms;
	double total_consumption,currentGearRatio, current_consumption;
	/**
	 * Indexed from gear 1, so entry i is the expected speed/RPM ratio of gear i+1.
	 */
	double[] gear_ratios;
	Location last_known_location, end_point;
	/**
	 * check_point_index is the next waypoint to reach; the number_of_samples and total_* fields
	 * are running sums that showSummary divides into averages.
	 */
	int gear_up_min, gear_up_max, gear_down, current_RPM, current_speed, current_gear,
	    check_point_index, number_of_samples = 0, total_rpm, total_speed;
	String waypoints_string_json;
	/**
	 * One JSON object per accepted location sample, sent whole as the PATH extra.
	 */
	JSONArray path;
	LatLng nearest_check_point;
	ArrayList<LatLng> check_points;
	BroadcastReceiver obd_receiver, location_receiver;
	int challenge_index;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_join_challenge);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //do not turn off the screen
		// Started first so the thresholds can arrive while the map loads; until they do, all three
		// stay 0 and OBD readings earn no points.
		new GearTask().execute();
		initViews();
		path = new JSONArray();
		registerReceivers(); //Registers receivers for location and OBD data will receive broadcasts
		last_known_location = null;
		is_recording = true;
		gear_ratios = getIntent().getExtras().getDoubleArray("GEARS_ARRAY");
		waypoints_string_json = getIntent().getStringExtra("WAYPOINTS");
		Log.d("punkciki: ",waypoints_string_json);
		// Starts at 1 because waypoint 0 is the start point and is not counted as a reached
		// checkpoint.
		check_point_index = 1;
		setUpMapIfNeeded(); //sets up the map
		
		
		
		check_points = new EcoParser().getChallengePointsToLatLng(waypoints_string_json);
		nearest_check_point = check_points.get(0);
		// The last waypoint is the finish; LocationReceiver ends the recording when a fix lands
		// within 5 m of it.
		end_point = MapHelper.convertLatLngToLocation(check_points.get(check_points.size()-1));
		MapHelper.drawCheckPoints(mMap, check_points, Color.RED);
		
	}
	@Override
	protected void onStart() 
	{
		super.onStart();
		
	}
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	@Override
	public void onBackPressed() 
	{
		// While recording, leaving needs confirmation; once stopped, receivers are unregistered
		// here so onDestroy finds location_receiver null and does not unregister twice.
		if(is_recording){
			showAlert();
		}
		else{
			unregisterReceivers();
    		finish();	
			super.onBackPressed();
		}
	}
	
	private class GearTask extends AsyncTask<Void, Double, Void>
	{
		String url = EcoURL.GET_GEAR_PARAMS.getUrl();
		
		@Override
		protected void onPreExecute() 
		{
		    super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) 
		{
			// Fetches only while all three thresholds are still 0; a parse failure leaves them at
			// 0, which keeps RPM scoring off and forces a mark of 0.
			if(gear_up_min == 0 && gear_up_max == 0 && gear_down == 0){
				ServiceHandler sh = new ServiceHandler();
				String jsonStr = sh.makeServiceCall(url, ServiceHandler.POST);
				try 
				{
					JSONObject json_response = new JSONObject(String.valueOf(jsonStr));
					gear_up_min = json_response.getInt("gear_up_min");
					gear_up_max = json_response.getInt("gear_up_max");
					gear_down = json_response.getInt("gear_down");
				} 
				catch (JSONException e) {e.printStackTrace();}
			}
			return null;
			}
	}
	 
	private class LocationReceiver extends BroadcastReceiver 
	{
			@Override
			public void onReceive(Context arg0, Intent intent) 
			{
				Location location = new Location("");
				location.setLongitude(intent.getDoubleExtra("longitude", 0));
				location.setLatitude(intent.getDoubleExtra("latitude", 0));
				
			//First location received after starting the receiver. Sets the camera to current position.	
			if(last_known_location == null) 
			{
				last_known_location = location;
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MapHelper.convertLocationToLatLng(location), 17.0f));
			}
			
			LatLng curr_latlng = new LatLng(location.getLatitude(), location.getLongitude());
			LatLng last_latlng = new LatLng(last_known_location.getLatitude(),last_known_location.getLongitude());
			// Measured from the last accepted sample, not from the previous fix, because
			// last_known_location only moves when a step over 5 m is recorded, so small jitters
			// add up until they pass the limit.
			float part_distance = last_known_location.distanceTo(location);
			CameraPosition cameraPosition = MapHelper.cameraPositionBuild(last_latlng, curr_latlng);
			MapHelper.animateCamera(mMap, cameraPosition);

			if(is_recording)
			{	//If user moves more than 5 meters. Resolves Android device imperfection (moves -> 2,5m - 3m)
				if(part_distance > 5) 
				{
	        	countTotalValues(current_speed, current_RPM, current_consumption);
	        	// The formatted distance is therefore in kilometres: 1250 m of accepted steps
	        	// shows as "001.3".
	        	distance += part_distance/1000; //counting distance
	        	current_gear = getCurrentGear(current_speed, current_RPM); //count gear ratio base on the LAST received RPM
	        	// Combines this fix with the latest OBD values; recorded_at holds the cumulative
	        	// distance, not a time.
	        	JSONObject object = new JSONObject();
	        
	            try {
					object.put("longitude", String.valueOf(location.getLongitude()));
					object.put("latitude", String.valueOf(location.getLatitude()));
					object.put("gear", current_gear);
					object.put("speed", current_speed);
					object.put("rpm", current_RPM);
					object.put("fuel_consumption", current_consumption);
					object.put("recorded_at", distance);
					path.put(object);
				} 
	            catch (JSONException e) 
				{e.printStackTrace();}
	            
	            // Only the next unreached waypoint is tested, so checkpoints must be passed in
	            // order; after the last one the distance is Float.MAX_VALUE and the index stops
	            // growing.
	            float distance_to_checkpoint = check_point_index < check_points.size()
	            		? MapHelper.distanceToLatLng(curr_latlng, check_points.get(check_point_index)) : Float.MAX_VALUE;
	            if(distance_to_checkpoint < 5)
	            {
	            	CircleOptions circleOptions = new CircleOptions();
					circleOptions.fillColor(Color.GREEN);
					circleOptions.strokeColor(Color.GREEN);
					circleOptions.radius(2);
					circleOptions.center(check_points.get(check_point_index));
					mMap.addCircle(circleOptions);
					check_point_index++;
					// The percent pattern multiplies by 100: reaching index 3 of 5 waypoints gives
					// 0.6, shown as "060%".
					DecimalFormat df2 = new DecimalFormat("000%");
					txt_percent.setText(df2.format((float) check_point_index/check_points.size()));
					txt_percent.setVisibility(View.VISIBLE);
				
	            }
	            
	            DecimalFormat df = new DecimalFormat("000.0");
	            txt_meters.setText(df.format(distance)); //show meters travelled 
	            last_known_location = location;
				}
			}
			// Checked on every fix, even ones under 5 m that were not recorded, so arriving at the
			// finish needs no extra movement.
			if(is_recording && location.distanceTo(end_point) < 5)
			{	
				is_recording = false;
				mMap.clear();
				showSummary();
				txt_meters.setText("000.0");
				distance = 0.0f;
			}
		}
	}
	
	private class OBDReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context arg0, Intent intent) 
		{
			// Missing extras default to 0, and these fields are read by LocationReceiver when it
			// records its next sample.
			current_RPM = intent.getIntExtra("OBD_RPM", 0); //save recieved RPN
	        current_speed = intent.getIntExtra("OBD_SPEED", 0); //save recieved SPEED
	        current_consumption = intent.getDoubleExtra("OBD_FUEL", 0.0);
	        
	        DecimalFormat rpm_format = new DecimalFormat("00000");							   //Show values in formated TextViews
	        DecimalFormat speed_format = new DecimalFormat("000");
	        DecimalFormat consumption_format = new DecimalFormat("00.00");
	        
	        txt_rpm.setText(rpm_format.format(current_RPM));
	        txt_kmh.setText(speed_format.format(current_speed));
	        txt_consumption.setText(consumption_format.format(current_consumption));
	        // Scoring runs only once all three thresholds have been fetched and only while
	        // recording.
	        if(gear_down != 0 && gear_up_max != 0 && gear_up_min != 0 && is_recording)
	        {
		        // For example, with gear_down 1200, gear_up_min 2000 and gear_up_max 2500, a
		        // reading of 1800 earns 2 points, 2300 earns 1, and 900 or 2700 count one bad
		        // reading.
		        if(current_RPM < gear_down || current_RPM > gear_up_max) //not working on correct RPM -> needs to schift gear
		        {
		        	bad_rpms++;
		        }
		        else if(current_RPM >= gear_down && current_RPM <= gear_up_min) 
		        {
		        	good_rpms = good_rpms + 2; //more points in the lower range
		        }
		        else if(current_RPM > gear_up_min && current_RPM <= gear_up_max) 
		        {
		        	good_rpms++;
		        }
	        }
		}
	}
		
	 private void showAlert() 
	 {
		        new AlertDialog.Builder(JoinChallengeActivity2.this)
		        .setTitle("Stop Recording")
		        .setMessage("Leaving this screen will stop your recording.")
		        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	// Receivers stay registered here; they are removed by a later back press
		            	// or by onDestroy.
		            	is_recording = false;
		            	txt_meters.setText("000.0");
		            	Toast.makeText(JoinChallengeActivity2.this,"Your trip was removed",Toast.LENGTH_SHORT).show();
		            	
		            }
		        })
		        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		               // do nothing
		            }
		        })
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .show();
			  }
	 private float countEcoDrivingMark()
		{
			// Returns 0 when thresholds are missing or no reading was scored, which also avoids
			// dividing by zero.
			if(gear_up_max == 0 || gear_up_min ==0 || gear_down == 0 || bad_rpms + good_rpms == 0)
			{
				mark = 0.0f;
			}
			else
			{
				float allRpmsCheckpoints = bad_rpms + good_rpms;
				// Example: 6 good points and 2 bad give 6/8*10 = 7.5.
				mark = (good_rpms/allRpmsCheckpoints)*10;
			}
			return mark;
		}
	 
	 private void showSummary()
	 {
		 unregisterReceivers();
		 Intent intent = new Intent(JoinChallengeActivity2.this, TripSummaryActivity.class);
			 int samples = Math.max(number_of_samples, 1); //a first fix at the end point counts no sample
			 // total_rpm and total_speed are ints, so these averages truncate: 5000 RPM over 3
			 // samples gives 1666.
			 intent.putExtra("RPM", String.valueOf((total_rpm/samples))); 	//As intent Extra send data 
			 intent.putExtra("SPEED", String.valueOf((total_speed/samples)));
			 intent.putExtra("CONSUMPTION", String.valueOf(total_consumption/samples));
			 intent.putExtra("DISTANCE", String.valueOf(distance));
			 intent.putExtra("MARK", String.valueOf(countEcoDrivingMark()));
			 intent.putExtra("PATH", String.valueOf(path));
			 intent.putExtra("IS_CHALLENGE", "true");
			 // finish only schedules the close, so the summary is still started from this
			 // activity's context.
			 finish();
			 startActivity(intent); //start aktywnosci summary
	 }
	
	private void registerReceivers()
	{
		IntentFilter obd_filter = new IntentFilter("OBDService"); //filter for OBD service
        obd_receiver = new OBDReceiver();
        registerReceiver(obd_receiver, obd_filter);
        IntentFilter location_filter = new IntentFilter(LocationService.GPS_FILTER);
        location_receiver = new LocationReceiver();
        registerReceiver(location_receiver, location_filter);
	}
	
	private void unregisterReceivers()
	{
		unregisterReceiver(obd_receiver);
        unregisterReceiver(location_receiver);
        // location_receiver doubles as the flag for whether the receivers are registered;
        // obd_receiver is not cleared.
        location_receiver = null;
	}
	
	@Override
	protected void onDestroy()
	{
		if(location_receiver != null) //closed without the summary or back: receivers still registered
			unregisterReceivers();
		super.onDestroy();
	}
	
	
	private void initViews()
	{
		txt_kmh = (TextView)findViewById(R.id.join_challenge_txt_kmh);
		txt_rpm = (TextView)findViewById(R.id.join_challenge_txt_rpm);
		txt_meters = (TextView)findViewById(R.id.join_challenge_txt_meters);
		txt_consumption = (TextView)findViewById(R.id.join_challenge_txt_consumption);
		txt_percent = (TextView)findViewById(R.id.join_challenge_percent);
		txt_percent.setVisibility(View.INVISIBLE);
	}
	
	private void setUpMapIfNeeded() 
	{
		if (mMap == null) {
			// getMap can return null, and setMyLocationEnabled on the next line needs a map.
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.join_challenge_fragment)).getMap();
			if (mMap != null) 
			{
		}	
	}
		mMap.setMyLocationEnabled(true);
	}
	
	private void countTotalValues(int current_speed, int current_rpm, double current_consumption)
	{
		// Called only for accepted location steps, so averages weight each recorded sample
		// equally, not each OBD broadcast.
		this.number_of_samples++;
		this.total_consumption += current_consumption;
		this.total_rpm += current_rpm;
		this.total_speed += current_speed;
	}
	
	private int getCurrentGear(int current_speed, int current_rpm)
	{
		// Speed per RPM identifies the gear: 50 km/h at 2000 RPM gives 0.025, which matches a
		// stored ratio of 0.0245 within the 0.002 tolerance. With 0 RPM the ratio is infinite or
		// NaN and matches nothing.
		double currentGearRatio = (double) current_speed / current_rpm;
		int current_gear = 0;
        // Every entry is checked and the last match wins; 0 means no gear matched.
        for(int i = 0; i<this.gear_ratios.length; i++)
        {
        	//ratio +-0.002 because of imperfection of RPM sending by Android Device
        	if(currentGearRatio >= this.gear_ratios[i] - 0.002 && currentGearRatio <= this.gear_ratios[i] + 0.002)
        		current_gear = i + 1;
        }
        return current_gear;
	}
}
