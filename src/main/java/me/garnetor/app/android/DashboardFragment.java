/*
 * Fills a dashboard screen with figures from a server and launches the app's recording, learning
 * and engine-setup screens. Each time the fragment starts, it checks for a network; if one is
 * present, DashboardTask fetches a JSON object and writes six of its fields into the text views.
 * If there is no network, a toast is shown instead. The record and learn buttons share the same
 * flow: they read stored gear ratios and go to calibration when none exist; otherwise they pass
 * the first row's ratios, cut to its gear count, to the next activity. On first creation, a
 * click-driven showcase tour is posted over the layout, and the host activity must implement
 * OnFragmentInteractionListener.
 */
package me.garnetor.app.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.List;

import me.garnetor.app.android.enums.EcoURL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Einstiegsseite der App. Fragment, welches alle Daten zu dem aktiven Benutzer anzeigt, d.h. 
 * er erfaehrt alle Eckdaten, die für die App relevant sind (Motor, Verbrauch, Geschwindigkeit, etc). 
 * Zusätzlich kann auch hier der Lernprozess gestartet werden.
 * 
 */
public class DashboardFragment extends Fragment {	
	// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
	private static final String ARG_PARAM1 = "param1";
	/**
	 * Bundle keys written by newInstance and read back in onCreate.
	 */
	private static final String ARG_PARAM2 = "param2";

	/**
	 * Set in onAttach and cleared in onDetach, so onButtonPressed checks it for null before
	 * forwarding.
	 */
	private OnFragmentInteractionListener mListener;
	
	/**
	 * Current tour target; each tour step replaces it with the view that step highlights.
	 */
	private ViewTarget viewTarget;
	/**
	 * Assigned inside the runnable posted from onActivityCreated and used by the tour's click
	 * listener.
	 */
	private ShowcaseView showCaseView;

	LinearLayout engine_layout;
	Button btn_learn, btn_record;
	
	private String mParam1;
	private String mParam2;
	
	/**
	 * Created in onCreate and opened and closed around each query in the button handlers.
	 */
	SQLGearsRatiosDataSource ratiosDataSource;
	/**
	 * Overwritten on every record or learn click; only its first element is used.
	 */
	List<SQLGearsRatios> ratios;
	
	/**
	 * Assigned in onCreateView and filled by DashboardTask.onPostExecute.
	 */
	TextView engine, disp, trips_number, avg_fuel, avg_speed, mileage;
	LinearLayout main_layout;

	/**
	 * Storing the parameters as arguments lets the framework hand them back when it recreates the
	 * fragment.
	 */
	public static DashboardFragment newInstance(String param1, String param2) {
		DashboardFragment fragment = new DashboardFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	public DashboardFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getActivity() is available here because onAttach has already run.
		ratiosDataSource = new SQLGearsRatiosDataSource(getActivity());
		
		
		// With the no-argument constructor there are no arguments, so mParam1 and mParam2 stay
		// null.
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		main_layout = (LinearLayout) inflater.inflate(R.layout.fragment_dashboard2, container, false);
		
		//Header
		engine = (TextView)main_layout.findViewById(R.id.dashboard_txt_engine);
		disp = (TextView)main_layout.findViewById(R.id.dashboard_txt_capacity);
		trips_number = (TextView)main_layout.findViewById(R.id.dashboard_txt_number_of_trips);
		mileage = (TextView)main_layout.findViewById(R.id.dashboard_txt_mileage);
		//Content
		avg_fuel = (TextView)main_layout.findViewById(R.id.dashboard_txt_consumption);
		avg_speed = (TextView)main_layout.findViewById(R.id.dashboard_txt_speed);
		//Buttons
		btn_learn = (Button)main_layout.findViewById(R.id.dashboard_btn_learn);
		btn_record = (Button)main_layout.findViewById(R.id.dashboard_btn_record);
		
		//Button -> Einstellungen direkt zur ChooseEngineActivity weiterleiten
		engine_layout = (LinearLayout) main_layout.findViewById(R.id.dashboard_engine_layout);
		engine_layout.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent chooseEngineIntent = new Intent(getActivity(), ChooseEngineActivity.class);
				// The flag is sent as the string "true", not a boolean, so the receiver must read
				// it with a string getter.
				chooseEngineIntent.putExtra("IsEditMode", "true");				
				startActivity(chooseEngineIntent);
			}
		});
		
		//Button -> Fahrt aufzeichnen
		btn_record.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				
				//Get the stored gears ratios
				ratiosDataSource.open();
				// The query runs between open and close so the database is not left open after the
				// click.
				ratios = ratiosDataSource.getAllRatios();
				ratiosDataSource.close();

				// With no stored ratios, the user is sent to calibration with IS_BEFORE_LEARNING
				// set to "false", since recording, not learning, was asked for.
				if(ratios.isEmpty()){
					Intent calibrateIntent = new Intent(getActivity(), CalibrateActivity.class);
					calibrateIntent.putExtra("IS_BEFORE_LEARNING", "false");
					startActivity(calibrateIntent);
				}else{
					// Only the first stored row is used, even if several exist.
					SQLGearsRatios ratio = ratios.get(0);				 
					//check if there are any values stored in the database for gears ratios
					if(ratio != null){
						//one wasn't null, so we'll fill the 'normalGearsRatios' array with the gear ratios values
						double[] normalGearsRatios = {ratio.getFirstGear(), ratio.getSecondGear(), ratio.getThirdGear(),
								ratio.getFourthGear(), ratio.getFifthGear(), ratio.getSixthGear()};

						// getGearsNumber must lie between 0 and the six entries of
						// normalGearsRatios. For example, 5 gears with stored values {3.5, 2.1,
						// 1.4, 1.0, 0.8, 0} yield {3.5, 2.1, 1.4, 1.0, 0.8}, and any zero slot
						// stays 0.0.
						double[] tempGearsRatios = new double[ratio.getGearsNumber()];						
						for(int i = 0; i < tempGearsRatios.length; i++){
							if(normalGearsRatios[i] != 0){
								tempGearsRatios[i] = normalGearsRatios[i];
							}
						}
						//start new activity
						Intent recordTripActivityIntent = new Intent(getActivity(), RecordTripActivity.class);
						// RecordTripActivity receives the trimmed array under GEARS_ARRAY.
						recordTripActivityIntent.putExtra("GEARS_ARRAY" ,tempGearsRatios);
						startActivity(recordTripActivityIntent);	
					}
				}
			}
		});
		
		//Dashboard: Button -> Learning-Mode Starten
		btn_learn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				
				//Get the stored gears ratios
				ratiosDataSource.open();
				ratios = ratiosDataSource.getAllRatios();
				ratiosDataSource.close();	
				
				// Same lookup as the record button, but calibration is told with "true" that
				// learning comes next.
				if(ratios.isEmpty()){
					Intent calibrateIntent = new Intent(getActivity(), CalibrateActivity.class);
					calibrateIntent.putExtra("IS_BEFORE_LEARNING", "true");
					startActivity(calibrateIntent);
				}else{	
					// As in the record handler, only the first row supplies the ratios.
					SQLGearsRatios ratio = ratios.get(0);				 
					//check if there are any values stored in the database for gears ratios
					if(ratio != null){
						//one wasn't null, so we'll fill the 'normalGearsRatios' array with the gear ratios values
						double[] normalGearsRatios = {ratio.getFirstGear(), ratio.getSecondGear(), ratio.getThirdGear(),
								ratio.getFourthGear(), ratio.getFifthGear(), ratio.getSixthGear()};
						//and now create a new array which size is equal to gears number and remove the empty values
						double[] tempGearsRatios = new double[ratio.getGearsNumber()];
						// Same trimming as the record handler: the first getGearsNumber values of
						// the six are kept.
						for(int i = 0; i < tempGearsRatios.length; i++){
							if(normalGearsRatios[i] != 0){
								tempGearsRatios[i] = normalGearsRatios[i];
							}
						}
						//start new activity
						Intent ecoLearningActivity = new Intent(getActivity(), EcoLearningActivity.class);
						// EcoLearningActivity reads the ratios under the same GEARS_ARRAY key as
						// RecordTripActivity.
						ecoLearningActivity.putExtra("GEARS_ARRAY", tempGearsRatios);
						startActivity(ecoLearningActivity);
					}
				}
			}
		});
		return main_layout;
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// The check runs on every onStart, so returning to the fragment refetches the data when a
		// network is present.
		ConnectivityManager cm =(ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as connected, so the request may be sent
		// before the link is fully up.
		boolean isConnected = activeNetwork != null &&
				activeNetwork.isConnectedOrConnecting();
		
		//GET the Data
		if(isConnected){
			// A fresh task is created on each start because an AsyncTask instance can be executed
			// only once.
			new DashboardTask().execute();
		} else {
			Toast.makeText(getActivity(),
					R.string.no_internet_connection,
					Toast.LENGTH_LONG).show();
		}
		
	}

	/**
	 * Forwards a URI to the host activity when it is attached.
	 */
	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A failed cast is rethrown with a message naming the activity, so a host that lacks
			// the interface fails at attach time.
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the reference keeps the detached activity from being called.
		mListener = null;
	}

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	  super.onActivityCreated(savedInstanceState);
	  
		// The bundle is null only on first creation, so a recreation after a configuration change
		// does not restart the tour.
		if(savedInstanceState==null) {
		   
		    final View view = getActivity().findViewById(R.id.dashboard_btn_learn);
		    // Posting defers the tour until the learn button has been laid out, so ViewTarget can
		    // read its position.
		    view.post(new Runnable() {
	            public void run() {
	               
	            	// The fragment may be detached before the runnable runs; without this check
	            	// getActivity() and getResources() would be used without a host.
	            	if(isAdded()) {
	            		viewTarget = new ViewTarget(R.id.dashboard_btn_learn, getActivity());
	            		RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
	            		        RelativeLayout.LayoutParams.WRAP_CONTENT,
	            		        RelativeLayout.LayoutParams.WRAP_CONTENT);

	            		lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	            		lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	            		// Twelve density-independent pixels in screen pixels, e.g. density 2.0
	            		// gives a margin of 24.
	            		int margin = Float.valueOf(getResources().getDisplayMetrics().density * 12).intValue();
	            		lps.setMargins(margin, margin, margin, margin);
		            	// The welcome screen uses Target.NONE so nothing is highlighted, and
		            	// singleShot(42) has the library show this tour only once for that id.
		            	showCaseView = new ShowcaseView.Builder(getActivity(), true)
						    .setTarget(Target.NONE)
		            	    .setStyle(R.style.CustomShowcaseViewTheme)
						    .setContentTitle(getResources().getString(R.string.showCase_initial_welcomeTitle))
						    .setContentText(getResources().getString(R.string.showCase_initial_welcomeMessage))	
		                    .singleShot(42)
		                    .setShowcaseEventListener(new OnShowcaseEventListener() {
		                        @Override public void onShowcaseViewHide(ShowcaseView showcaseView) {
		                        }

		                        @Override public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

		                        }

		                        @Override public void onShowcaseViewShow(ShowcaseView showcaseView) {
		                        }
		                    })
		                    .setOnClickListener(new View.OnClickListener() {
		                        // The counter lives in the listener, so it survives between
		                        // clicks: each click runs the current step, then increments.
		                        int step = 1;

		                        @Override
		                        public void onClick(View v) {
		                            // Steps 1 to 4 retarget the OBD text view, engine layout,
		                            // learn button and record button in turn; step 5 shows the
		                            // drawer; step 6 hides the tour.
		                            switch (step) {

		                                case 1:
		                                	viewTarget = new ViewTarget(R.id.txtViewForShowCase, getActivity());           
		                                	showCaseView.setTarget(viewTarget);
		            	    				showCaseView.setContentTitle(getResources().getString(R.string.showCase_initial_connectOBD_Title));
		            	    				showCaseView.setContentText(getResources().getString(R.string.showCase_initial_connectOBD));	
		                                    break;
		                                case 2:
		                                	viewTarget = new ViewTarget(R.id.dashboard_engine_layout, getActivity());           
		                                	showCaseView.setTarget(viewTarget);
		            	    				showCaseView.setContentTitle(getResources().getString(R.string.showCase_initial_engineParams_Title));
		            	    				showCaseView.setContentText(getResources().getString(R.string.showCase_initial_changeEngineParams));	
		                                    break;
		                                case 3:
		                                	viewTarget = new ViewTarget(R.id.dashboard_btn_learn, getActivity());           
		                                	showCaseView.setTarget(viewTarget);
		            	    				showCaseView.setContentTitle(getResources().getString(R.string.showCase_initial_learningMode_Title));
		            	    				showCaseView.setContentText(getResources().getString(R.string.showCase_initial_learningMode));	
		            	    				break;
		                                case 4:
		                                	viewTarget = new ViewTarget(R.id.dashboard_btn_record, getActivity());           
		                                	showCaseView.setTarget(viewTarget);
		            	    				showCaseView.setContentTitle(getResources().getString(R.string.showCase_initial_recordTrip_Title));
		            	    				showCaseView.setContentText(getResources().getString(R.string.showCase_initial_recordTrip));	
		            	    				break;
		                                case 5:
		                                	((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).openDrawer(getActivity().findViewById(R.id.navigation_drawer), false);
		                                	viewTarget = new ViewTarget(R.id.drawerMenu_LayoutElement, getActivity());           
		                                	showCaseView.setTarget(viewTarget);
		            	    				showCaseView.setContentTitle(getResources().getString(R.string.showCase_initial_drawerMenu_Title));
		            	    				showCaseView.setContentText(getResources().getString(R.string.showCase_initial_drawerMenu));	
		            	    				break;
		                                case 6:
		                                	// After this step the counter passes 6, so any later
		                                	// click matches no case and only increments.
		                                	showCaseView.hide();
		            	    				
		                                    break;
		                            }
		                            step++;
		                        }
		                    }) 
		            	    .build();
		            	    // Applied after build so the tour button sits at the bottom left with
		            	    // the margin computed above.
		            	    showCaseView.setButtonPosition(lps);

		            	}
	               
	            }
	        
	        });
		      
		}

	}
	
	/**
	 * Runs the HTTP request off the main thread and writes the views back on the main thread in
	 * onPostExecute.
	 */
	private class DashboardTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {
			// creating service handler object
			ServiceHandler sh = new ServiceHandler();

			// Making a request to url and getting response
			String url = EcoURL.DASHBOARD.getUrl();
			// The response body is returned unchanged, and parsing is left to onPostExecute.
			String jsonStr = sh.makeServiceCall(url, ServiceHandler.GET);

			Log.d("dashboard_answer", jsonStr);

			//handle the response

			return jsonStr;			
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			JSONObject dashboard;
			
			//now handle the result
			try {
				// Fields are set in order, so a missing key stops the updates at that point. For
				// example, without "avg_fuel", engine, disp and trips_number are updated, while
				// the last three keep their old text.
				dashboard = new JSONObject(result);
				engine.setText(dashboard.getString("engine"));
				disp.setText(dashboard.getString("disp"));
				trips_number.setText(dashboard.getString("trips_number"));
				avg_fuel.setText(dashboard.getString("avg_fuel"));
				avg_speed.setText(dashboard.getString("avg_speed"));
				mileage.setText(dashboard.getString("mileage"));
			} catch (JSONException e) {
				// Parse errors are only printed, so the user sees no message and the remaining
				// views keep their previous text.
				e.printStackTrace();
			}
		}
		
	}

}
