/*
 * Collects a circle's center, radius and colours for GoogleMap.addCircle; the stroke defaults to
 * black, as in Google Maps.
 */
package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' circle options, which need Google Play services that this host lacks.
 */
public class CircleOptions {

    private LatLng center;
    private double radius;
    private int strokeColor = 0xFF000000;
    private int fillColor;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }
}
