package me.garnetor.app.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.garnetor.app.android.enums.EcoURL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main activity of the learning mode.
 * Always requires activation of the OBDService.
 */

public class EcoLearningActivity extends Activity
        implements TextToSpeech.OnInitListener {

    /**
     * Static, so the flags are shared by every instance and stay readable after this activity is
     * gone; onDestroy clears both.
     */
    public static boolean    is_active;
    public static boolean    is_recording;

    public static int        nGears;
    int                      current_speed = 0;
    int                      current_RPM = 0;
    double                   current_consumption = 0;
    ArrayList<String>        latitude_samples;
    ArrayList<String>        longitude_samples;
    List <Integer>           speedSamples;
    List <Integer>           rpmSamples;
    List <Double>            consumptionSamples;
    float                    average_speed = 0;
    float                    average_RPM = 0;
    float                    average_consumption = 0;
    int                      gear_up_min;
    int                      gear_up_max;
    int                      gear_down;
    boolean                  IsGearUpVisible;
    boolean                  IsGearDownVisible;
    boolean                  IsGearUpRed;
    boolean                  is_restart;
    // Reference gear ratios of a car
    double[]                 gearRatios;
    int                      currentGear;
    int                      currentGearCalibrated;
    double                   currentGearRatio;
    EditText                 txt_gear;
    TextView                 txt_rpm;
    ImageView                img_up_gear;
    ImageView                img_down_gear;
    TextView                 txt_gearChange;
    TextToSpeech             engine;
    BroadcastReceiver        receiver;
    boolean                  IsLearningMode;
    double                   current_MAF = 0;
    int                      notificationType = 0;
    Button                   btn_testGears;

    @Override
       protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_eco_learning);

        // Register the broadcast receiver, filter by OBDService
        IntentFilter filter = new IntentFilter("OBDService");
        receiver = new OBDReceiver();
        // Registered without a handler, so onReceive runs on the main thread and can update the
        // views directly.
        registerReceiver(receiver, filter);

        // Calling the TextToSpeech engine
        engine = new TextToSpeech(this, this);

        // Alert-dialog welcome message, ensure that the user is committed to calibration
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.ecoLearning_welcomeTitle));
        alert.setMessage(getResources().getString(R.string.ecoLearning_welcomeMessage));
        alert.setIcon(android.R.drawable.ic_dialog_info);
        // The button only dismisses the dialog. Nothing else waits on the answer.
        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alert.show();

        // Initialize eco-gear parameters for notifications
        gear_up_min = 0;
        gear_up_max = 0;
        gear_down = 0;

        IsGearUpVisible = false;
        IsGearDownVisible = false;
        IsGearUpRed = false;

        // Initialize variables for collecting data from vehicle
        speedSamples        = new ArrayList<>();
        rpmSamples          = new ArrayList<>();
        consumptionSamples  = new ArrayList<>();
        latitude_samples    = new ArrayList<>();
        longitude_samples   = new ArrayList<>();

        // Reference ratios of gears, from gear 1 to N
        gearRatios = getIntent().getExtras().getDoubleArray("GEARS_ARRAY");

        currentGearCalibrated = 1;
        currentGearRatio = 0;
        currentGear = 0;
        is_active = true;
        is_recording = false;
        is_restart = false;

        initViews();

        // On startup do not show neither 'gear-up' nor 'gear-down' messages
        txt_gearChange.setVisibility(View.GONE);
        img_down_gear.setVisibility(View.GONE);
        img_up_gear.setVisibility(View.GONE);

    }

    @Override
    public void onInit(int status) {
        // Until init succeeds, the language is not set from the voice_languageTag resource.
        if (status == TextToSpeech.SUCCESS) {
            engine.setLanguage(Locale.forLanguageTag(getResources().getString(R.string.voice_languageTag)));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        IsLearningMode = true;

        // Active and not being restarted: start an additional task
        if (is_active && !is_restart) {
            new GearTask().execute();
        }

        // Preliminar task
        new GearTask().execute();
        // Cleared after the checks above, so only a flag set between onStart calls affects the
        // next one.
        is_restart = false;
    }

    private void countAverages(){

        for (Integer rpm: rpmSamples)
            average_RPM += rpm;
        for (Integer speed: speedSamples)
            average_speed += speed;
        for (Double consumption: consumptionSamples)
            average_consumption += consumption;

        average_RPM = average_RPM / rpmSamples.size();
        average_speed = average_speed / speedSamples.size();
        average_consumption = average_consumption / consumptionSamples.size();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_eco_learning, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initViews(){
        // Initialize user-interface elements
        txt_gear = (EditText) findViewById(R.id.txtGear);
        txt_rpm = (TextView) findViewById(R.id.txtRPM);
        txt_gearChange = (TextView) findViewById(R.id.txtGearChange);
        img_down_gear = (ImageView) findViewById(R.id.img_down_gear);
        img_up_gear = (ImageView) findViewById(R.id.img_up_gear);
    }

    private class GearTask extends AsyncTask <Void, Double, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // If gearMin, gearMax, and gearDown were not set
            if(gear_up_min == 0 && gear_up_max == 0 && gear_down == 0) {
                // Get the gear parameters from the server
                ServiceHandler sh = new ServiceHandler();
                // Making a request to url and getting response
                String jsonStr = sh.makeServiceCall(EcoURL.GET_GEAR_PARAMS.getUrl(), ServiceHandler.POST);


                try {
                    // If response contains a valid JSON string
                    JSONObject json_response = new JSONObject(String.valueOf(jsonStr));

                    // getInt throws JSONException when a key is missing, or with no response; all
                    // three then go back to 0, so the next start asks again.
                    gear_up_min = json_response.getInt("gear_up_min");
                    gear_up_max = json_response.getInt("gear_up_max");
                    gear_down   = json_response.getInt("gear_down");

                } catch (JSONException e) {e.printStackTrace(); gear_up_min = gear_up_max = gear_down = 0;}
            }

            publishProgress((double)current_RPM, (double)current_speed,
                                            current_MAF, current_consumption);
            return null;
        }

    }

    @Override
    protected void onDestroy() {
        is_active = false;
        is_recording = false;
        unregisterReceiver(receiver);
        engine.shutdown();
        super.onDestroy();
    }

    // Local class that actually listens to the OBDService
    private class OBDReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Current vehicle data as the data arrives
            current_RPM = intent.getIntExtra("OBD_RPM", 0);
            current_speed = intent.getIntExtra("OBD_SPEED", 0);
            current_consumption = intent.getDoubleExtra("OBD_FUEL", 0);
            txt_rpm.setText(String.valueOf(current_RPM));

            // Integer operands are widened to double so the ratio is not truncated to 0. When
            // current_RPM is 0, the result is Infinity or NaN, matches no gear, and currentGear
            // keeps its previous value.
            currentGearRatio = ((double)current_speed / current_RPM);

            // A later match overwrites an earlier one, so if windows overlap the highest matching
            // gear wins. Example: ratio 0.025 falls in the window 0.023..0.031 of a reference
            // 0.027.
            for (int j = 0; j < gearRatios.length; j++) {
                // Check if the current ratio lies within a range of +- 0.004 of one of the ratios
                if (currentGearRatio >= (gearRatios[j] - 0.004) && currentGearRatio <= (gearRatios[j] + 0.004 ))
                    currentGear = j+1;
            }

                // Draw gear-down notification (value selected during calibration or known)
                if (current_RPM < gear_down && currentGear > 1)
                    IsGearDownVisible = true;
                else
                    IsGearDownVisible = false;

                // Draw gear-up notification (value selected during calibration or known)
                // No limits from the server yet: no gear up
                if (gear_up_max == 0)
                    IsGearUpVisible = false;
                // If within the range
                else if ((current_RPM >= gear_up_min) && (current_RPM <= gear_up_max) && (currentGear < gearRatios.length)) {
                    IsGearUpVisible = true;
                    IsGearUpRed = false;
                }
                // below the range
                else if (current_RPM < gear_up_min)
                    IsGearUpVisible = false;
                // over the range
                else if ((current_RPM > gear_up_max) && (currentGear < gearRatios.length)) {
                    IsGearUpVisible = true;
                    IsGearUpRed = true;
                }
                // in the top gear: no gear up
                else
                    IsGearUpVisible = false;


            txt_gear.setText(String.valueOf(currentGear));

            // Create green-colored notification GEAR-UP
            if (IsGearUpVisible && !IsGearUpRed) {
                img_up_gear.setVisibility(View.VISIBLE);
                img_down_gear.setVisibility(View.INVISIBLE);
                txt_gearChange.setText(getResources().getString(R.string.ecoLearning_txtGearUp));
                txt_gearChange.setVisibility(View.VISIBLE);
                txt_gearChange.setTextColor(Color.GREEN);
                // Avoid spamming user with an ongoing recording of the same notification
                if (notificationType != 1) {
                    // QUEUE_FLUSH drops any pending utterance, so only the latest hint is spoken.
                    engine.speak(getResources().getString(R.string.ecoLearning_voiceGearUp), TextToSpeech.QUEUE_FLUSH, null, null);
                }
                notificationType = 1;
            }
            // Create red-colored GEAR-UP notification
            else if (IsGearUpVisible && IsGearUpRed) {
                img_up_gear.setVisibility(View.VISIBLE);
                img_down_gear.setVisibility(View.INVISIBLE);
                txt_gearChange.setText(getResources().getString(R.string.ecoLearning_txtGearUp));
                txt_gearChange.setVisibility(View.VISIBLE);
                txt_gearChange.setTextColor(Color.RED);
                // Avoid spamming user with an ongoing recording of the same notification
                if (notificationType != 2) {
                    engine.speak(getResources().getString(R.string.ecoLearning_voiceGearUp), TextToSpeech.QUEUE_FLUSH, null, null);
                }
                notificationType = 2;
            }

            // Create GEAR-DOWN notification
            if (IsGearDownVisible) {
                img_down_gear.setVisibility(View.VISIBLE);
                img_up_gear.setVisibility(View.INVISIBLE);
                txt_gearChange.setText(getResources().getString(R.string.ecoLearning_txtGearDown));
                txt_gearChange.setVisibility(View.VISIBLE);
                // Avoid spamming user with an ongoing recording of the same notification
                if (notificationType != 3) {
                    engine.speak(getResources().getString(R.string.ecoLearning_voiceGearDown), TextToSpeech.QUEUE_FLUSH, null, null);
                }
                notificationType = 3;
            }

            // If there is no message to show on the display
            if (!IsGearUpVisible && !IsGearDownVisible) {
                notificationType = 4;
                txt_gearChange.setVisibility(View.INVISIBLE);
                img_up_gear.setVisibility(View.INVISIBLE);
                img_down_gear.setVisibility(View.INVISIBLE);
            }


        }
    }



}
