package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' point, which needs Google Play services that this host lacks.
 */
public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
