/*
 * Map screen that leads the user to a challenge's start point. onCreate centres the map on the
 * start point from the intent extras and draws the path parsed from WAYPOINTS. Between onStart and
 * onStop a receiver listens for LocationService.GPS_FILTER broadcasts and moves the camera to each
 * reported position. Once a position is under 10 m from the start, it passes WAYPOINTS, INDEX and
 * GEARS_ARRAY on to JoinChallengeActivity and finishes.
 */
package me.garnetor.app.android.maps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import me.garnetor.app.android.JoinChallengeActivity;
import me.garnetor.app.android.LocationService;
import me.garnetor.app.android.R;

/**
 * Guides the user to the start of a challenge. It shows the challenge, follows the position and,
 * within 10 m of the start, starts JoinChallengeActivity with the challenge extras.
 */
public class MapsActivity extends FragmentActivity {

    private GoogleMap mMap;
    Location start_point;
    BroadcastReceiver location_receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        mMap.setMyLocationEnabled(true);

        // A missing extra defaults to 0, which puts the start at latitude 0, longitude 0.
        LatLng start = new LatLng(getIntent().getDoubleExtra("latitude_start_point_of_challenge", 0),
                getIntent().getDoubleExtra("longitude_start_point_of_challenge", 0));
        // Kept as a Location so each received fix can be measured against it with distanceTo.
        start_point = MapHelper.convertLatLngToLocation(start);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 17));
        // A null WAYPOINTS gives no points to draw, and a malformed one gives the points read
        // before the bad entry, as EcoParser returns them.
        MapHelper.drawChallenge(mMap, new EcoParser().getChallengePointsToLatLng(getIntent().getStringExtra("WAYPOINTS")), Color.GREEN);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so positions are handled only while the screen is
        // started; a new receiver is made on each start, keeping every register paired with one
        // unregister.
        location_receiver = new LocationReceiver();
        registerReceiver(location_receiver, new IntentFilter(LocationService.GPS_FILTER));
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(location_receiver);
    }

    private class LocationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two coordinates from the broadcast are set; a missing extra reads 0.
            Location location = new Location("");
            location.setLongitude(intent.getDoubleExtra("longitude", 0));
            location.setLatitude(intent.getDoubleExtra("latitude", 0));
            // The 1 ms animation ends almost at once; the test reads the camera target straight
            // after a broadcast.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(MapHelper.convertLocationToLatLng(location), 17), 1, null);

            // Same 10 m as ChallengeDetailsActivity.isCloseToStartPoint
            if (location.distanceTo(start_point) < 10) {
                // With the start at 50.0,19.0, a fix at 50.00005,19.0 is about 5.6 m away and
                // opens the join screen, while one at 50.01 is about 1.1 km away and does not.
                Intent join = new Intent(MapsActivity.this, JoinChallengeActivity.class);
                // The extras are copied from this activity's own intent; INDEX becomes -1 when it
                // is absent.
                join.putExtra("WAYPOINTS", getIntent().getStringExtra("WAYPOINTS"));
                join.putExtra("INDEX", getIntent().getIntExtra("INDEX", -1));
                join.putExtra("GEARS_ARRAY", getIntent().getDoubleArrayExtra("GEARS_ARRAY"));
                startActivity(join);
                // Closes this screen once the join screen is started; the test checks isFinishing.
                finish();
            }
        }
    }
}
