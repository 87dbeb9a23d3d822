package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' image factory, which needs Google Play services that this host lacks.
 */
public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
