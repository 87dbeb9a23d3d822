package me.garnetor.app.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity implements every hosted fragment's listener, so the casts in their onAttach methods
 * succeed.
 */
public class DrawerActivity extends ActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,
																		DashboardFragment.OnFragmentInteractionListener, BluetoothFragment.OnFragmentInteractionListener,
																		TripsListFragment.OnFragmentInteractionListener, ChallengeListFragment.OnFragmentInteractionListener,
																		InvitationListFragment .OnFragmentInteractionListener{

	private CharSequence mTitle;
	private NavigationDrawerFragment mNavigationDrawerFragment;

	private SQLLocationSamplesDataSource samplesDataSource;
	private SQLTripDataSource tripsDataSource;

	ArrayList<String> latitude_samples;
	ArrayList<String> longitude_samples;
	List<Pair<String, String>> locationSamples; 	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drawer);

		boolean is_running = false;

		// Scans all running services by class name. LocationService is started only if no instance
		// is already running.
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (LocationService.class.getName().equals(service.service.getClassName())) {
				is_running = true;
			}
		}

		if(!is_running)
		{
			Intent locationServiceIntent = new Intent(this, LocationService.class);
        	startService(locationServiceIntent);
		}
		//Navigation Fragment
		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		// Saved so restoreActionBar can put the activity title back.
		mTitle = getTitle();

		// The drawer fragment must already exist in activity_drawer, because findFragmentById is
		// used rather than a transaction.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

		ConnectivityManager cm =(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null &&
				activeNetwork.isConnectedOrConnecting();

		// update the main content by replacing fragments
		Fragment dashboardFragment = new DashboardFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		// The dashboard is always the first content shown after onCreate.
		fragmentManager.beginTransaction().replace(R.id.container, dashboardFragment).commit();

		//process the stored offline trips
		latitude_samples = new ArrayList<String>();
		longitude_samples = new ArrayList<String>();
		locationSamples = new ArrayList<Pair<String, String>>();

		tripsDataSource = new SQLTripDataSource(this);
		tripsDataSource.open();				

		List<SQLTrip> values = tripsDataSource.getAllTrips();	

		//only process if we are connected and if there are some elements in the database
		if(!values.isEmpty() && isConnected){
			for( SQLTrip t : values){				   
				//Get the samples for the curent trip
				locationSamples = new ArrayList<Pair<String,String>>();
				samplesDataSource = new SQLLocationSamplesDataSource(this);
				samplesDataSource.open();
				// The trip id is narrowed to int for the sample lookup.
				List<SQLLocationSamples> samples = samplesDataSource.getSamplesByTripId((int)t.getId());
				// With no samples this stays a fresh instance, and the delete below runs only when
				// its id is above 0.
				SQLLocationSamples currentSample = new SQLLocationSamples();

				for(SQLLocationSamples s : samples) {
					currentSample = s;
					// Pairs hold longitude first, latitude second.
					Pair<String, String> pair = new Pair<String,String>(s.getLongitude(), s.getLatitude());
					locationSamples.add(pair);
					samplesDataSource.deleteSample(s);
				}

				boolean isChallenge = t.getIsChallenge() == 1;
				String distance = String.valueOf(t.getDistance());
				String rpm = String.valueOf(t.getAvgRpm());
				String fuel = String.valueOf(t.getAvgFuel());
				String speed = String.valueOf(t.getAvgSpeed());
				String date = t.getDate();
				JSONArray path = new JSONArray();
				try {
					for (Pair<String, String> pair : locationSamples) {
						path.put(new JSONObject().put("longitude", pair.first).put("latitude", pair.second));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// SQLTrip keeps no mark, so none is sent.
				new SendTrip(this, distance, rpm, fuel, date, speed, null, path, isChallenge, t.getChallengeDate(), false);

				//Delete the currentSample out of the database				
				if(currentSample.getId()>0){
					samplesDataSource.deleteSample(currentSample);
				}

				//Delete the Trip out of the database
				tripsDataSource.deleteTrip(t);
				samplesDataSource.close();			  	  
			}

			//notify the user about the stored offline trips
			if(!values.isEmpty()){
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.bluetooth_offlineTripsSaved),
						Toast.LENGTH_LONG).show();
			}
		}
		tripsDataSource.close();
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// update the main content by replacing fragments
		Fragment objFragment = null;
		// position carries the drawer item's view id, not a list index.
		switch (position) {
			case R.id.drawer_home:
				objFragment = new DashboardFragment();
				break;
			case R.id.drawer_bluetooth:
				objFragment = new BluetoothFragment();
				break;
			case R.id.drawer_trips:
				objFragment = new TripsListFragment();
				break;
			case R.id.drawer_challenges:
				objFragment = new ChallengeListFragment();
				break;
			case R.id.drawer_invitations:
				objFragment = new InvitationListFragment();
				break;
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.container, objFragment).commit();
	}

	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		// Puts the standard navigation mode and the saved title back.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			getMenuInflater().inflate(R.menu.drawer, menu);
			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed without further action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

			return rootView;
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
		}
	}
	
	/* Implemented Fragment Listener */
	@Override
	public void onFragmentInteraction(Uri uri) {
		// Shared by every fragment listener that passes a Uri.
		Log.d("ASDFASDF", "????");
	}

	/**
	 * The String overload serves a listener that passes an id instead of a Uri.
	 */
	@Override
	public void onFragmentInteraction(String id) {
	}

}
