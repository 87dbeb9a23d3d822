/*
 * Shows the averages of a finished trip and lets the user save it or drop it, optionally marking
 * it as a challenge with a finish date. The figures arrive as intent extras and are shown as text.
 * On save the text views are read back, so the stored or sent values are exactly the shown
 * strings. With a network the trip goes to SendTrip, which later finishes this screen through the
 * static fa. Without one, the trip is written to the local trip and location-sample databases. The
 * checkbox opens a date picker whose fragment writes the static challengeDateString, which the
 * save handler passes on.
 */
package me.garnetor.app.android;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripSummaryActivity extends Activity {

    TextView txt_date;
    TextView txt_distance;
    TextView txt_RPM;
    TextView txt_speed;
    TextView txt_consumption;
    TextView txt_mark;

    Button btn_save;
    Button btn_dontSave;

    CheckBox chk_challenge;

    Context context;

    float average_RPM;
    float average_speed;
    float distance;
    float average_consumption;
    float ecodriving_mark;
    JSONArray path = null;
    String is_challenge;

    /**
     * Set by the checkbox; it decides the challenge flag on both the online and the offline save
     * paths.
     */
    boolean ToBeSavedAsChallenge;

    String str_date;
    /**
     * Stays -1, meaning no challenge id, unless the intent carries INDEX; onStart fills it.
     */
    int challenge_index = -1;

    /**
     * Static so the static nested picker fragment can write it; each onCreate resets it to empty,
     * so a save without a picked date passes "".
     */
    public static String challengeDateString;

    /**
     * Static handle on the current instance, on which SendTrip calls finish after the upload; each
     * new instance overwrites it.
     */
    public static Activity fa;

    private SQLTripDataSource tripsDatasource;
    private SQLLocationSamplesDataSource samplesDatasource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_summary);
        this.context = this;
        fa = this;
        this.ToBeSavedAsChallenge = false;
        challengeDateString = "";
        //to create local databases
        tripsDatasource = new SQLTripDataSource(this);
        samplesDatasource = new SQLLocationSamplesDataSource(this);


        initViews();

        average_RPM = getIntent().getExtras().getFloat("RPM");
        average_speed = getIntent().getExtras().getFloat("SPEED");
        distance = getIntent().getExtras().getFloat("DISTANCE");
        average_consumption = getIntent().getExtras().getFloat("CONSUMPTION");
        ecodriving_mark = getIntent().getExtras().getFloat("MARK");
        // PATH holds a JSON array as text; when it is absent or cannot be parsed, path stays null
        // and saving stores no points.
        String path_string = getIntent().getExtras().getString("PATH");

        try {
            if (path_string != null)
                path = new JSONArray(path_string);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        is_challenge = getIntent().getStringExtra("IS_CHALLENGE");

        // The same keys are read again as strings for the text views; Bundle returns null for a
        // key holding another type, so these extras must be strings for the text to show.
        String str_RPM = getIntent().getExtras().getString("RPM");
        String str_speed = getIntent().getExtras().getString("SPEED");
        String str_distance = getIntent().getExtras().getString("DISTANCE");
        String str_consumption = getIntent().getExtras().getString("CONSUMPTION");
        String str_mark = getIntent().getExtras().getString("MARK");

        TimeZone tz = TimeZone.getTimeZone("UTC");
        // Gives year-month-day, 'T', hour:minute, then Z, formatted in UTC.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        df.setTimeZone(tz);
        // Taken once at creation, so both save paths stamp the trip with the moment the summary
        // opened.
        str_date = df.format(new Date());
        txt_RPM.setText(str_RPM);
        txt_speed.setText(str_speed);
        txt_distance.setText(str_distance);
        txt_date.setText(str_date);
        txt_consumption.setText(str_consumption);
        txt_mark.setText(str_mark);

        setOnClickListeners();
    }

    @Override
    protected void onStart() {
        // Read in onStart, so it is set before any click can pass it on.
        challenge_index = getIntent().getIntExtra("INDEX", -1);
        super.onStart();

    }


    private void setOnClickListeners() {
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The values come from the views, so they are the text of the string extras.
                String s_distance = txt_distance.getText().toString();
                String s_rpm = txt_RPM.getText().toString();
                String s_speed = txt_speed.getText().toString();
                String s_fuel = txt_consumption.getText().toString();
                String s_mark = txt_mark.getText().toString();

                ConnectivityManager cm =
                        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // Only an active network that is connected or connecting counts; otherwise the
                // trip is kept locally.
                boolean isConnected = activeNetwork != null &&
                        activeNetwork.isConnectedOrConnecting();
                if (isConnected) {
                    // fa is this activity, and true asks SendTrip to toast and finish fa once the
                    // upload ends; this screen also finishes itself right after starting
                    // DrawerActivity.
                    new SendTrip(fa, s_distance, s_rpm, s_fuel, str_date, s_speed, s_mark, path, ToBeSavedAsChallenge, challengeDateString, true, challenge_index);
                    Intent intent = new Intent(TripSummaryActivity.this, DrawerActivity.class);
                    startActivity(intent);
                    TripSummaryActivity.this.finish();

                } else {
                    tripsDatasource.open();
                    // The database keeps the challenge flag as an int, 1 for a challenge and 0
                    // otherwise.
                    int isChallenge = 0;
                    if(ToBeSavedAsChallenge) {
                        isChallenge = 1;
                    }
                    // parseFloat throws NumberFormatException on empty or non-numeric text, for
                    // example when a string extra was absent.
                    float f_distance = Float.parseFloat(s_distance);
                    float f_speed = Float.parseFloat(s_speed);
                    float f_rpm = Float.parseFloat(s_rpm);
                    float f_fuel = Float.parseFloat(s_fuel);
                    // The cast drops the fraction, so a speed of 57.9 is stored as 57.
                    int i_speed = (int) f_speed;

                    // Save the new trip to the database
                    SQLTrip trip = tripsDatasource.createTrip(f_distance, i_speed, f_rpm, f_fuel, str_date, isChallenge, challengeDateString);
                    // The row id links each stored path point to this trip.
                    long id = trip.getId();


                    tripsDatasource.close();

                    samplesDatasource.open();
                    // The path points are kept under the trip's id, so DrawerActivity can send them later.
                    for (int i = 0; path != null && i < path.length(); i++) {
                        // Each entry is read as an object with longitude and latitude; optString
                        // gives "" for a missing key.
                        JSONObject point = path.optJSONObject(i);
                        samplesDatasource.createLocationSamples(id, point.optString("longitude"), point.optString("latitude"));
                    }
                    samplesDatasource.close();
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.tripSummary_noInternetConnectionSaveTrip),Toast.LENGTH_LONG).show();

                    // Unlike the online path, this one leaves the summary screen unfinished behind
                    // DrawerActivity.
                    Intent intent = new Intent(TripSummaryActivity.this, DrawerActivity.class);
                    startActivity(intent);
                }
            }
        });

        btn_dontSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    TripSummaryActivity.this.finish();
                    finalize();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
        chk_challenge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The picker opens only when the box is checked; unchecking clears the flag but
                // keeps the last chosen date in challengeDateString.
                if (isChecked) {
                    showDatePickerDialog(getWindow().getDecorView().findViewById(android.R.id.content));
                }
                ToBeSavedAsChallenge = isChecked;
            }
        });
    }

        @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_trip_summary, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        txt_date = (TextView) findViewById(R.id.txtDate);

        txt_distance = (TextView) findViewById(R.id.txtDistance);
        txt_RPM = (TextView) findViewById(R.id.txtRPM);
        txt_speed = (TextView) findViewById(R.id.txtSpeed);
        txt_consumption = (TextView) findViewById(R.id.txtConsumption);
        txt_mark = (TextView) findViewById(R.id.txtMark);


        btn_save = (Button) findViewById(R.id.btnSaveDetails);
        btn_dontSave = (Button) findViewById(R.id.btnDontSave);

        chk_challenge = (CheckBox) findViewById(R.id.chkChallenge);
    }

    /**
     * Shows the picker as a fragment tagged "Finish date"; the result arrives later through
     * onDateSet, not as a return value.
     */
    public void showDatePickerDialog(View v) {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getFragmentManager(), "Finish date");
    }

    /**
     * A static nested class can be rebuilt by the framework; it reaches the activity's state only
     * through the static challengeDateString.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
            dialog.setTitle(getResources().getString(R.string.tripSummary_setFinishDate));
            return dialog;
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Store the chosen date as the challenge finish date
            month++;
            // Each branch adds a leading zero to a single-digit day or month, so month 3 and day 7
            // give "-03-07"; the result always reads year, two-digit month and two-digit day, then
            // "_000000".
            if (day < 10 && month < 10) {
                challengeDateString = year + "-0" + month + "-0" + day + "_000000";
            } else if (day < 10 && month >= 10) {
                challengeDateString = year + "-" + month + "-0" + day + "_000000";
            } else if (day >= 10 && month < 10) {
                challengeDateString = year + "-0" + month + "-" + day + "_000000";
            } else {
                challengeDateString = year + "-" + month + "-" + day + "_000000";
            }
        }
    }
}
