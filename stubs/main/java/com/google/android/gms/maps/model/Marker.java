package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' marker, which needs Google Play services that this host lacks.
 * It keeps the position and icon its options held when it was added.
 */
public class Marker {

    private final LatLng position;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
