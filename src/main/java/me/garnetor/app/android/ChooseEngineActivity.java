/*
 * Lets the user pick an engine fuel type and displacement from two spinners, whose items are
 * loaded from the server, and saves the choice. onCreate starts EngineParamsTask, which fills
 * engineTypes and engineDisplacements on a worker thread and then builds the spinner adapters on
 * the UI thread through publishProgress. The spinner listeners keep the selected positions in fuel
 * and capacity. The save button deletes the first stored gears-ratios row and hands both
 * positions, as 1-based strings, to SaveCarType.
 */
package me.garnetor.app.android;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;

import java.util.ArrayList;
import java.util.List;

import me.garnetor.app.android.enums.EcoURL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseEngineActivity extends Activity {

    /**
     * This is true only when the launching intent carries an IsEditMode extra equal to "true".
     * Within this class it only selects the edit message.
     */
    public boolean IsEditMode;
    Button btn_save;
    TextView txt_message;
    List<String> engineTypes;
    List<String> engineDisplacements;
    Spinner spinner_capacity;
    Spinner spinner_fuel;
    SQLGearsRatiosDataSource ratiosDataSource;
    List<SQLGearsRatios> ratios; //SQL underlying rows
    /**
     * These hold the 0-based positions of the selected capacity and fuel items, updated by the
     * spinner listeners, and are turned into 1-based codes on save.
     */
    int capacity = 1;
    int fuel = 1;
    /**
     * A static reference to the current instance, set in onCreate and passed to SaveCarType.
     */
    public static Activity fa;
    private ShowcaseView showCaseView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_engine);
        ratiosDataSource = new SQLGearsRatiosDataSource(this);
        fa = this;
        spinner_capacity = (Spinner) findViewById(R.id.spinner_capacity);
        spinner_fuel = (Spinner) findViewById(R.id.spinner_fuel);
        engineTypes = new ArrayList<String>();
        engineDisplacements = new ArrayList<String>();
        // The spinners get no items until this task finishes and SetSpinnersValues runs.
        new EngineParamsTask().execute();
        btn_save = (Button) findViewById(R.id.btnSave);
        txt_message = (TextView) findViewById(R.id.txtViewMessage);

        if (getIntent().getExtras() != null)
            if (getIntent().getExtras().getString("IsEditMode").equals("true"))
                IsEditMode = true;
            else
                IsEditMode = false;
        else
            IsEditMode = false;

        if (IsEditMode)
            txt_message.setText(getResources().getString(R.string.chooseEngine_message_edit));
        setOnClickListeners();
        setOnItemSelectedListeners();
    }

    private void setOnClickListeners() {
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The database is opened just for this lookup and closed before SaveCarType is
                // created. Only the row at index 0 is deleted, and an empty table has nothing
                // removed.
                ratiosDataSource.open();
                ratios = ratiosDataSource.getAllRatios();
                if (!ratios.isEmpty()) {
                    SQLGearsRatios ratiosRow = ratios.get(0); // get the current row of Gears Ratios
                    ratiosDataSource.deleteRatios(ratiosRow);
                }

                ratiosDataSource.close();
                // Spinner positions start at 0, so position 2 is saved as "3".
                String s_capacity = String.valueOf(capacity + 1);
                String s_fuel = String.valueOf(fuel + 1);

                new SaveCarType(fa, s_fuel, s_capacity);

            }
        });
    }

    private void setOnItemSelectedListeners() {
        spinner_capacity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                capacity = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });
        spinner_fuel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                fuel = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only action_settings is consumed, and it does nothing; other items fall through to the
        // default handling.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The request runs on a worker thread. publishProgress is called with no values only to get
     * back onto the UI thread once both lists are filled.
     */
    private class EngineParamsTask extends AsyncTask<Void, Double, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            ServiceHandler sh = new ServiceHandler();
            String jsonStr = sh.makeServiceCall(EcoURL.GET_ENGINE_PARAMS.getUrl(), ServiceHandler.GET);

            JSONArray typesArray = new JSONArray();
            JSONArray displacementsArray = new JSONArray();

            String type;
            String displacement;

            try {
                // A null response becomes the text "null", which fails to parse as an object. The
                // arrays then stay empty and both spinners end up with no items.
                JSONObject json_response = new JSONObject(String.valueOf(jsonStr));
                typesArray = json_response.getJSONArray("types");
                displacementsArray = json_response.getJSONArray("displacements");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Each list is parsed in its own try, so a bad types entry does not stop the
            // displacements from loading. Entries read before a bad one are kept.
            try {
                for (int i = 0; i < typesArray.length(); i++) {
                    type = typesArray.getJSONObject(i).getString("eng_type");
                    engineTypes.add(type);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                for (int i = 0; i < displacementsArray.length(); i++) {
                    displacement = displacementsArray.getJSONObject(i).getString("disp");
                    engineDisplacements.add(displacement);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This triggers onProgressUpdate on the UI thread, where the spinners may be changed,
            // and by this point both lists are complete.
            publishProgress();
            return null;
        }

        @Override
        protected void onProgressUpdate(Double... values) {
            super.onProgressUpdate(values);
            SetSpinnersValues();
        }
    }

    /**
     * The fuel spinner shows the engine types and the capacity spinner shows the displacements.
     * The adapters wrap the lists filled by EngineParamsTask.
     */
    private void SetSpinnersValues() {
        ArrayAdapter<String> spinnerTypesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, engineTypes);
        ArrayAdapter<String> spinnerDisplacementsArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, engineDisplacements);
        spinnerTypesArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDisplacementsArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_fuel.setAdapter(spinnerTypesArrayAdapter);
        spinner_capacity.setAdapter(spinnerDisplacementsArrayAdapter);
    }


}
