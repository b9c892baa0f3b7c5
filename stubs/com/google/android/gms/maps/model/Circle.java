/*
 * Stand-in for Google Maps (com.google.android.gms.maps), whose renderer can't be had here.
 * A circle kept by the plain map view, which draws it to scale: a fill and an outline.
 */
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.function.Consumer;

public final class Circle {

    private final Runnable onChange;
    private final Consumer<Circle> onRemove;
    private final LatLng center;
    private double radius;
    private int strokeColor = Color.BLACK;
    private float strokeWidth = 10f;
    private int fillColor = Color.TRANSPARENT;

    /**
     * @param onChange run after every change, so that the map redraws
     * @param onRemove takes the circle off the map
     */
    public Circle(CircleOptions options, Runnable onChange, Consumer<Circle> onRemove) {
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.onChange = onChange;
        this.onRemove = onRemove;
    }

    public LatLng getCenter() {
        return center;
    }

    /**
     * @return the radius in meters
     */
    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
        onChange.run();
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
        onChange.run();
    }

    /**
     * @return the outline width in screen pixels
     */
    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
        onChange.run();
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
        onChange.run();
    }

    public void remove() {
        onRemove.accept(this);
        onChange.run();
    }
}
