/*
 * Shows a challenge's route on a map and lets the user join it or invite others. On its first
 * start the screen reads the challenge index and finish date, fetches the waypoint JSON in the
 * background, draws the route and stores the first waypoint as the start point. A receiver keeps
 * the current location while the screen is visible. Join first checks the database for gear ratios
 * and sends the user to calibration if there are none. Otherwise it needs a location and a loaded
 * start point: within 10 m it opens the join screen, and farther away it opens the map to drive
 * there.
 */
package me.garnetor.app.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import me.garnetor.app.android.enums.EcoURL;
import me.garnetor.app.android.maps.EcoParser;
import me.garnetor.app.android.maps.MapHelper;
import me.garnetor.app.android.maps.MapsActivity;

public class ChallengeDetailsActivity extends FragmentActivity {

	/**
	 * Taken from the map fragment once; it stays null if the fragment returns no map.
	 */
	private GoogleMap mMap;

	TextView txt_finish_date;

	Button btn_join;
	Button btn_invite;

	BroadcastReceiver location_receiver;
    /**
     * Null until the first location broadcast, which the Join button checks for.
     */
    Location current_location;

    // Challenge
	String waypoints;
	/**
	 * Parsed in onStart; used in the waypoint URL and passed on as INDEX and CHALLENGE_ID.
	 */
	int index;
    /**
     * Boxed so null can mean the route has not loaded yet; both are set together from the first
     * waypoint.
     */
    Double lat;
    Double lng;
    String finish_date;
    
	// Calibration
	double[] gearRatios;
	/**
	 * Lets onStart tell a first start from one after onRestart, so the fetch and field setup run
	 * only once.
	 */
	boolean is_restart;
	SQLGearsRatiosDataSource ratiosDataSource;
	List<SQLGearsRatios> ratios;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_challenge_details);

		current_location = null;

		setUpMapIfNeeded();

		initViews();

		lat = null;
		lng = null;

		btn_join.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Also fills gearRatios, which the later branches pass on as GEARS_ARRAY.
				if(!checkForGearRatio())
				{
					Intent intent = new Intent(ChallengeDetailsActivity.this, CalibrateActivity.class);
					String date = getIntent().getStringExtra("CHALLENGE_FINISH_DATE");
					String index = getIntent().getStringExtra("CHALLENGE_INDEX");
					intent.putExtra("CHALLENGE_INDEX", index);
					intent.putExtra("CHALLENGE_FINISH_DATE", date);
					// Tells CalibrateActivity to return to this screen when calibration finishes.
					intent.putExtra("IS_BEFORE_LEARNING", "navigate_to_challenge");
					startActivity(intent);
				}
				else if(current_location == null)
				{
					Toast.makeText(ChallengeDetailsActivity.this, R.string.recordTrip_noGPSsignal, Toast.LENGTH_SHORT).show();
				}
				else if(lat == null && lng == null)
				{
					// Location is known but the route has not loaded yet; the same message is
					// shown.
					Toast.makeText(ChallengeDetailsActivity.this, R.string.recordTrip_noGPSsignal, Toast.LENGTH_SHORT).show();
				}
				else
				{
					if(isCloseToStartPoint())
					{
						Intent intent = new Intent(ChallengeDetailsActivity.this, JoinChallengeActivity.class);
						intent.putExtra("WAYPOINTS", waypoints);
						intent.putExtra("INDEX", index);
						intent.putExtra("GEARS_ARRAY", gearRatios);
						startActivity(intent);
					}
					else
					{
						// Too far from the start, so the map screen receives the start point to
						// guide the driver there.
						Intent intent = new Intent(ChallengeDetailsActivity.this, MapsActivity.class);
						intent.putExtra("latitude_start_point_of_challenge", lat);
						intent.putExtra("longitude_start_point_of_challenge", lng);
						intent.putExtra("WAYPOINTS", waypoints);
						intent.putExtra("INDEX", index);
						intent.putExtra("GEARS_ARRAY", gearRatios);
						startActivity(intent);
					}
				}
			}

		});

		btn_invite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChallengeDetailsActivity.this, UsersToInviteActivity.class);
				// Sent as an int under CHALLENGE_ID, while CHALLENGE_INDEX arrives as a string.
				intent.putExtra("CHALLENGE_ID", index);
				startActivity(intent);
				
			}

		});

		
		is_restart = false;
	}

	private boolean isCloseToStartPoint() {
		Location first_point_of_challenge = new Location("");
		first_point_of_challenge.setLongitude(lng);
		first_point_of_challenge.setLatitude(lat);
		// Location.distanceTo returns metres.
		float distance = current_location
				.distanceTo(first_point_of_challenge);
		// Strictly under 10 m; exactly 10 m counts as too far.
		if (distance < 10) {
			return true;
		}
		return false;
	}
	
	// get last ratios inserted to the database
	private boolean checkForGearRatio()
	{
		boolean result = false;
		ratiosDataSource.open();
		ratios = ratiosDataSource.getAllRatios();
		ratiosDataSource.close();
		if(!ratios.isEmpty())
		{
			// Uses whichever row getAllRatios returns first.
			SQLGearsRatios ratios_row = ratios.get(0);
			if(ratios_row != null)
			{
				double[] allGearsRatios = {ratios_row.getFirstGear(),
						ratios_row.getSecondGear(),
						ratios_row.getThirdGear(),
						ratios_row.getFourthGear(),
						ratios_row.getFifthGear(),
						ratios_row.getSixthGear()
				};
				// Only the stored gear count is kept: with count 4, the two padded zero slots are
				// dropped.
				gearRatios = new double[ratios_row.getGearsNumber()];
				for(int i = 0; i < gearRatios.length; i++)
				{
					if(allGearsRatios[i] != 0)
					{
						gearRatios[i] = allGearsRatios[i];
					}
				}
			}
			// True whenever any row exists, even if the first row is null and gearRatios stays
			// unchanged.
			result = true;
		}
		return result;
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		setUpMapIfNeeded();
		// Set after super.onRestart, so the onStart that follows skips the fetch.
		is_restart = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// A new data source is created on every start; checkForGearRatio opens and closes it for
		// each read.
		ratiosDataSource = new SQLGearsRatiosDataSource(this);

		// location receiver and register to me.garnetor.location intent
		IntentFilter location_filter = new IntentFilter(LocationService.GPS_FILTER);
		location_receiver = new LocationReceiver();
		// Registered here and unregistered in onStop, so locations arrive only while the screen is
		// visible.
		registerReceiver(location_receiver, location_filter);

		if (!is_restart) {
			finish_date = getIntent().getStringExtra("CHALLENGE_FINISH_DATE");
			// Throws NumberFormatException if the extra is not numeric.
			index = Integer.parseInt(getIntent().getStringExtra("CHALLENGE_INDEX"));
			txt_finish_date.setText(finish_date);
			new PointsTask().execute();
		}
	}

	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
			}
		}
	}

	private void initViews() {
		txt_finish_date = (TextView) findViewById(R.id.txt_challenge_detail_finish_date);
		btn_join = (Button) findViewById(R.id.button_challenge_details_join);
		btn_invite = (Button) findViewById(R.id.btnInviteToChallenge);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(location_receiver);
	}

	// get all challenge waypoints
	private class PointsTask extends AsyncTask<String, Void, ArrayList<LatLng>> {

		@Override
		protected ArrayList<LatLng> doInBackground(String... params) {
			// url requesting waypoints from the server - response in JSON
			String url = EcoURL.CHALLENGE_DETAILS.getUrl()
					+ index
					+ ".json";
			ServiceHandler serviceHandler = new ServiceHandler();
			String jsonStr = serviceHandler.makeServiceCall(url, ServiceHandler.GET);
			// The raw JSON, written on the background thread, is later passed on unparsed as
			// WAYPOINTS.
			waypoints = jsonStr;

			EcoParser ecoParser = new EcoParser();
			// getChallengePointsToLatLng interprets the JSON structure from the
			// server to list of coordinates
			return ecoParser.getChallengePointsToLatLng(jsonStr);
		}

		@Override
		protected void onPostExecute(ArrayList<LatLng> result) {
			// draw the challenge path; with none, lat and lng stay null and Join says so
			if (result.isEmpty())
				return;
			// The first waypoint becomes the start point used by the 10 m check.
			lat = result.get(0).latitude;
			lng = result.get(0).longitude;
			// Zoom level 17 centred on the start point.
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(result.get(0), 17));
			MapHelper.drawChallenge(mMap, result, Color.GREEN);
		}

	}

	// location receiver - stores the broadcast coordinates as the current
	// location
	private class LocationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Location location = new Location("");
			// A missing coordinate extra defaults to 0.0.
			location.setLongitude(intent.getDoubleExtra("longitude", 0.0));
			location.setLatitude(intent.getDoubleExtra("latitude", 0.0));
			current_location = location;
		}

	}

}
