/*
 * Streams GPS fixes to the rest of the app: once started, it asks the location manager for GPS
 * updates on every fix, with no time or distance limit. It rebroadcasts each fix's latitude and
 * longitude under GPS_FILTER, which JoinChallengeActivity2 listens for.
 */
package me.garnetor.app.android;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

public class LocationService extends Service {

    /**
     * Action string shared with the receiver's IntentFilter; both sides must use this same value.
     */
    public static final String GPS_FILTER = "me.garnetor.location";
    public LocationManager locationManager;
    public MyLocationListener listener;
    Intent intent;
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // One intent is reused for every broadcast, and each fix overwrites its latitude and
        // longitude extras.
        intent = new Intent(GPS_FILTER);
    }

    @Override
    public void onStart(Intent intent, int startId) 
    {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Reusing the listener keeps repeated start requests from registering a second listener
        // with the location manager.
        if (listener == null)
            listener = new MyLocationListener();
        locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, listener);
    }

    @Override
    public IBinder onBind(Intent intent) 
    {
        // Returning null means the service cannot be bound; it runs only through start requests.
        return null;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();               
        Log.v("STOP_SERVICE", "DONE");
        // Stops the GPS updates requested in onStart so no broadcasts follow the service's
        // destruction.
        locationManager.removeUpdates(listener);
    }
    
    public class MyLocationListener implements LocationListener
    {
    	@Override
		public void onLocationChanged(Location loc) 
    	{
		intent.putExtra("latitude", loc.getLatitude());
		intent.putExtra("longitude",loc.getLongitude());
		sendBroadcast(intent); //send all broadcasts (listened by ActivityJoin..)
			
		}

		@Override
		public void onProviderDisabled(String provider) 
		{
			Toast.makeText( getApplicationContext(),"Gps Disabled",Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onProviderEnabled(String provider) 
		{
			Toast.makeText( getApplicationContext(),"Gps Enabled",Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) 
		{
		}

    }
}
