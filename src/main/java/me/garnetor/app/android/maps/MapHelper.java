package me.garnetor.app.android.maps;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;

import me.garnetor.app.android.R;

/**
 * Helper class with all the methods related to the Google Maps or location
 */
public class MapHelper {

    /**
     * Converts LatLng object to Location object
     *
     * @param latLng to convert
     * @return resulting Location object
     */
    public static Location convertLatLngToLocation(LatLng latLng) {
        // The provider string is only a label. Only latitude and longitude are set; time, accuracy
        // and other fields keep their defaults.
        Location location = new Location("someLoc");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    /**
     * Converts Location object to LatLng
     *
     * @param location to convert
     * @return resulting LatLng object
     */
    public static LatLng convertLocationToLatLng(Location location) {
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        LatLng latLng = new LatLng(lat, lng);
        return latLng;
    }

    /**
     * Calculates bearing between two LatLong objects
     *
     * @param beginLatLng Begin point
     * @param endLatLng   End point
     * @return bearing in degrees
     */
    public static float bearingBetweenLatLngs(LatLng beginLatLng, LatLng endLatLng) {
        Location beginLocation = convertLatLngToLocation(beginLatLng);
        Location endLocation = convertLatLngToLocation(endLatLng);
        // Location.bearingTo gives degrees east of true north, in the range -180 to 180.
        return beginLocation.bearingTo(endLocation);
    }

    /**
     * Builds a CameraPosition object to create the camera animation
     *
     * @param last_location Last user's location
     * @param new_location  Actual user's location
     * @return CameraPosition
     */
    public static CameraPosition cameraPositionBuild(Location last_location, Location new_location) {
        LatLng newLatLng = new LatLng(new_location.getLatitude(), new_location.getLongitude());
        LatLng lastLatLng = new LatLng(last_location.getLatitude(), last_location.getLongitude());
        // The camera centres on the new point and turns to face the direction of travel from the
        // last point. The 15 zoom and 67.5 degree tilt give a close, angled view ahead.
        CameraPosition cameraPosition = CameraPosition
                .builder()
                .target(newLatLng)
                .zoom(15f)
                .bearing(bearingBetweenLatLngs(lastLatLng, newLatLng))
                .tilt(67.5f)
                .build();
        return cameraPosition;
    }

    /**
     * Builds a CameraPosition object to create the camera animation
     * uses LatLong returns CameraPosition
     *
     * @param lastLatLng Last user's location
     * @param newLatLng  Actual user's location
     * @return CameraPosition
     */
    public static CameraPosition cameraPositionBuild(LatLng lastLatLng, LatLng newLatLng) {
        CameraPosition cameraPosition = CameraPosition
                .builder()
                .target(newLatLng)
                .zoom(15f)
                .bearing(bearingBetweenLatLngs(lastLatLng, newLatLng))
                .tilt(67.5f)
                .build();
        return cameraPosition;
    }

    /**
     * Animates GoogleMaps camera position
     *
     * @param googleMap      GoogleMapObject that will be animated
     * @param cameraPosition Needs a CameraPosition
     */
    public static void animateCamera(GoogleMap googleMap, CameraPosition cameraPosition) {

        // A duration of 1 ms makes the move almost instant. Null means no callback on finish or
        // cancel.
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),
                1, null);
    }

    /**
     * Creates a location object from HashMap
     *
     * @param hm map with "lat" and "lng" entries
     * @return resulting Location object
     */
    public static Location hashMapToLocation(HashMap<String, String> hm) {

        // Both keys must hold decimal strings. A missing key gives null, and parseDouble then
        // throws NullPointerException. Non-numeric text throws NumberFormatException.
        String lat = hm.get("lat");
        String lng = hm.get("lng");
        Log.d("next_location: lat: ", lat);

        Location location = new Location("");
        location.setLatitude(Double.parseDouble(lat));
        location.setLongitude(Double.parseDouble(lng));
        return location;
    }

    /**
     * Draws the Challenge
     *
     * @param googleMap GoogleMaps object
     * @param points    ArrayList with LatLng points to draw the challenge
     * @param color     Color of the path
     */
    public static void drawChallenge(GoogleMap googleMap, ArrayList<LatLng> points, int color) {
        PolylineOptions lineOptions = new PolylineOptions();
        lineOptions.addAll(points);
        // The width is in screen pixels.
        lineOptions.width(10);
        lineOptions.color(color);

        googleMap.addPolyline(lineOptions);
        // start marker
        double startLat = points.get(0).latitude;
        double startLng = points.get(0).longitude;
        googleMap.addMarker(new MarkerOptions().position(new LatLng(startLat, startLng)).icon(BitmapDescriptorFactory.fromResource(R.drawable.start)));
        // finish marker
        double finishLat = points.get(points.size() - 1).latitude;
        double finishLng = points.get(points.size() - 1).longitude;
        googleMap.addMarker(new MarkerOptions().position(new LatLng(finishLat, finishLng)).icon(BitmapDescriptorFactory.fromResource(R.drawable.finish)));
    }

    /**
     * Draws checkpoints as a Circle around destination
     *
     * @param googleMap GoogleMaps object
     * @param points    ArrayList with LatLng points to draw checkpoints
     * @param color     Color of the path
     */
    public static void drawCheckPoints(GoogleMap googleMap, ArrayList<LatLng> points, int color) {
        // One options object is reused for every circle. Each addCircle call takes the center as
        // it is at that call, so each point gets its own circle with a 1.5 metre radius.
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.strokeColor(color);
        circleOptions.radius(1.5);
        for (LatLng point : points) {
            circleOptions.center(point);
            googleMap.addCircle(circleOptions);
        }
        // finish marker
        double finishLat = points.get(points.size() - 1).latitude;
        double finishLng = points.get(points.size() - 1).longitude;
        googleMap.addMarker(new MarkerOptions().position(new LatLng(finishLat, finishLng)).icon(BitmapDescriptorFactory.fromResource(R.drawable.finish)));
    }

    /**
     * Calculates distance between two locations
     * @param old_location oldLocation
     * @param new_location newLocation
     * @return distanceBetween
     */
    public static float distanceToLatLng(LatLng old_location, LatLng new_location) {
        Location old_loc = new Location("");
        old_loc.setLatitude(old_location.latitude);
        old_loc.setLongitude(old_location.longitude);

        Location new_loc = new Location("");
        new_loc.setLatitude(new_location.latitude);
        new_loc.setLongitude(new_location.longitude);
        // Location.distanceTo returns metres on the WGS84 ellipsoid. Only latitude and longitude
        // were set, so altitude plays no part.
        return old_loc.distanceTo(new_loc);
    }
}
