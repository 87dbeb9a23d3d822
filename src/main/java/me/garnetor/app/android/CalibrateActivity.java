/*
 * Calibrates gear ratios from live OBD data, then saves them and opens the next screen. A
 * non-cancelable dialog asks for the gear count, and pressing Start sets the static calibration
 * flag. While that flag is set, each broadcast above 10 speed records a speed/RPM ratio, and each
 * new gear must beat the previous ratio. Once every gear is recorded, the ratios are stored once
 * and the IS_BEFORE_LEARNING extra picks the activity to launch. The static flags are cleared when
 * the activity is destroyed.
 */
package me.garnetor.app.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;

public class CalibrateActivity extends Activity {

	/**
	 * Latest OBD readings; every broadcast overwrites them, and a missing extra becomes 0.
	 */
	int current_speed = 0;
	int current_RPM = 0;
	double current_consumption = 0.0;

	// Calibration
	private int progressBarStatus;
	/**
	 * Static so it can be read without an instance; it is set by the Start button and cleared in
	 * onCreate and onDestroy.
	 */
	public static boolean is_calibration;
	/**
	 * Static and set only when the dialog is confirmed, so it keeps its last value between
	 * instances.
	 */
	public static int nGears;
	public static boolean is_active;
	/**
	 * Number of gears recorded so far, which is also the index of the next free slot in
	 * gearRatios.
	 */
	int gearsCalibrated;
	double[] gearRatios;

	/**
	 * Makes the save and the navigation run once, even though later broadcasts still reach the
	 * completion check.
	 */
	public boolean EcoLearningOpened;

	Button btn_startCalibration;
	ProgressBar prg_calibration;

	/**
	 * Chooses the screen launched after calibration: "true", "false" or "navigate_to_challenge".
	 */
	private String isBeforeLearning;
	
	SQLGearsRatiosDataSource ratiosDataSource;

	BroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calibrate);
		
		// datasource to save gears in database
		ratiosDataSource = new SQLGearsRatiosDataSource(this);
		
		isBeforeLearning = getIntent().getExtras().getString(
				"IS_BEFORE_LEARNING");

		// receiver for OBD service
		IntentFilter filter = new IntentFilter("OBDService");
		receiver = new OBDReceiver();
		// Stays registered until onDestroy, so readings keep arriving while the activity exists.
		registerReceiver(receiver, filter);

		// create layout of alert dialog
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(
				R.string.calibrate_welcomeTitle));
		alert.setMessage(getResources().getString(
				R.string.calibrate_welcomeMessage));
		// Spinner to get the number of gears from the user
		final Spinner input = new Spinner(this);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.gears_array,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		input.setAdapter(adapter);
		alert.setView(input);
		alert.setIcon(android.R.drawable.ic_dialog_info);
		// The gear count is needed before Start, so the dialog must be answered.
		alert.setCancelable(false);
		alert.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Spinner positions count from zero, so the third entry gives nGears = 3.
						nGears = input.getSelectedItemPosition() + 1;
						// Sized exactly to the gear count, so it can go straight into the
						// GEARS_ARRAY extra.
						gearRatios = new double[nGears];
					}
				});
		alert.show();
		
		InitViews();
		setOnClickListeners();
		progressBarStatus = 0;
		gearsCalibrated = 0;
		prg_calibration.setProgress(progressBarStatus);
		CalibrateActivity.is_active = true;
		// Readings are ignored until Start is pressed.
		CalibrateActivity.is_calibration = false;
		EcoLearningOpened = false;
	}

	private void setOnClickListeners() {
		// calibration button listener
		btn_startCalibration.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CalibrateActivity.is_calibration = true;
				// Disabled so calibration can only be started once per screen.
				btn_startCalibration.setEnabled(false);
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_calibrate, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void InitViews() {
		btn_startCalibration = (Button) findViewById(R.id.btnStartCalibration);
		prg_calibration = (ProgressBar) findViewById(R.id.progressBarCalibration);
	}

	private void UpdateProgressBar(int progressToAdd) {
		// Each step is truncated, so with 3 gears the bar ends at 99 rather than 100.
		if (progressBarStatus < 100) {
			progressBarStatus += progressToAdd;
			prg_calibration.setProgress(progressBarStatus);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Resets the static flags so other code sees no calibration once this screen is gone.
		CalibrateActivity.is_active = false;
		CalibrateActivity.is_calibration = false;
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	// OBD Background service receiver to get the data needed and store it in
	// object variables
	private class OBDReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			current_RPM = intent.getIntExtra("OBD_RPM", 0);
			current_speed = intent.getIntExtra("OBD_SPEED", 0);
			current_consumption = intent.getDoubleExtra("OBD_FUEL", 0.0);

			// Calibration
			if (is_calibration && current_speed > 10
					&& gearsCalibrated < nGears) {
				// Speed per RPM is higher in higher gears; for example 50 / 2000 = 0.025.
				double coefficient = ((double) current_speed / current_RPM);
				// if this is the first ratio point - always write
				if (gearsCalibrated == 0) {
					// The first reading above 10 speed is taken as first gear without a check.
					gearRatios[0] = coefficient;
					gearsCalibrated++;
					// Step is (int)(100 / nGears); with 5 gears each step adds 20.
					UpdateProgressBar((int) ((1.0f / nGears) * 100));
				}
				// every next gear ratio must be greater than gear before -
				// check
				else if (coefficient > gearRatios[gearsCalibrated - 1]
						+ 0.004) {
					// Accepted only if more than 0.004 above the last ratio: after 0.025, it must
					// exceed 0.029. Readings in the same gear are skipped, so gears must be
					// engaged in ascending order.
					gearRatios[gearsCalibrated] = coefficient;
					gearsCalibrated++;
					UpdateProgressBar((int) ((1.0f / nGears) * 100));
				}
			}
			// calibration done
			if (gearsCalibrated == nGears
					&& gearsCalibrated != 0) {
				// Without this guard, every later broadcast would save another row and start
				// another activity.
				if (!EcoLearningOpened) {
					// save gears ratios in database
					ratiosDataSource.open();
					// The table holds six ratio columns, so slots past nGears stay 0.
					double[] allGearsRatios ={ 0, 0, 0, 0, 0, 0 };
					for(int i = 0; i < gearRatios.length; i++)
					{
						allGearsRatios[i] = gearRatios[i];
					}
					ratiosDataSource.createGearRatios(nGears, allGearsRatios[0], 
							allGearsRatios[1], allGearsRatios[2], allGearsRatios[3], 
							allGearsRatios[4], allGearsRatios[5]).getId();
					ratiosDataSource.close();
					EcoLearningOpened = true;
					// Any other value saves the ratios but starts nothing before finishing.
					if(isBeforeLearning.equals("true"))
					{
						Intent intent_learning = new Intent(CalibrateActivity.this, EcoLearningActivity.class);
						intent_learning.putExtra("GEARS_ARRAY", gearRatios);
						startActivity(intent_learning);
					}
					else if(isBeforeLearning.equals("false"))
					{
						Intent intent_record = new Intent(CalibrateActivity.this, RecordTripActivity.class);
						intent_record.putExtra("GEARS_ARRAY", gearRatios);
						startActivity(intent_record);
					}
					else if(isBeforeLearning.equals("navigate_to_challenge"))
					{
						// Challenge extras are passed back unchanged so the details screen reopens
						// the same challenge.
						String date = getIntent().getStringExtra("CHALLENGE_FINISH_DATE");
						String index = getIntent().getStringExtra("CHALLENGE_INDEX");
						Intent intent_navigate = new Intent(CalibrateActivity.this, ChallengeDetailsActivity.class);
						intent_navigate.putExtra("CHALLENGE_INDEX", index);
						intent_navigate.putExtra("CHALLENGE_FINISH_DATE", date);
						startActivity(intent_navigate);
					}
				}
				// Runs on every broadcast once all gears are recorded, not only the first time.
				finish();
			}
		}

	}

}
