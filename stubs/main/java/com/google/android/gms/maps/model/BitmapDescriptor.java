package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' image handle, which needs Google Play services that this host lacks.
 * It keeps the drawable resource id it was made from.
 */
public class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
