/*
 * Lists every trip in the local trip database and lets two layout buttons add a fixed sample trip
 * or delete the first listed one, changing the database and the list together. The data source is
 * opened in onCreate and again in onResume and closed in onPause, so it is open while the screen
 * is in front.
 */
package me.garnetor.app.android;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.List;

public class TestDatabaseActivity extends ListActivity {

    private SQLTripDataSource datasource;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sql_test);

        datasource = new SQLTripDataSource(this);
        datasource.open();

        // Read only once; later changes reach the list through the click handler updating the
        // adapter, not through a reload.
        List<SQLTrip> values = datasource.getAllTrips();

        // Use an ArrayAdapter to show the
        // trips in the ListView
        ArrayAdapter<SQLTrip> adapter = new ArrayAdapter<SQLTrip>(this, android.R.layout.simple_list_item_1, values);
        setListAdapter(adapter);
    }

    // Will be called via the onClick attribute
    // of the buttons in the layout
    public void onClick(View view) {
        @SuppressWarnings("unchecked")
        ArrayAdapter<SQLTrip> adapter = (ArrayAdapter<SQLTrip>) getListAdapter();
        SQLTrip trip = null;
        switch (view.getId()) {
            case R.id.add:
                // Save the new trip to the database
                trip = datasource.createTrip(7, 88, 1200, 5.5f, "20150401", 0, "");
                adapter.add(trip);
                break;
            case R.id.delete:
                // The count check makes delete do nothing on an empty list instead of asking for
                // item 0.
                if (getListAdapter().getCount() > 0) {
                    trip = (SQLTrip) getListAdapter().getItem(0);
                    datasource.deleteTrip(trip);
                    adapter.remove(trip);
                }
                break;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        datasource.open();
        super.onResume();
    }

    @Override
    protected void onPause() {
        datasource.close();
        super.onPause();
    }

}
