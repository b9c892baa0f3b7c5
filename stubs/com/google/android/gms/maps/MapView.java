/*
 * Stand-in for Google Maps (com.google.android.gms.maps), whose renderer can't be had here.
 * The plain map view: no tiles, a grid in a Web Mercator projection of the camera's viewport,
 * with the map's circles, markers and my-location dot drawn to scale on it. A long press reports
 * the pressed point as a LatLng, a drag pans, a tap on a marker shows its title.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garvidex.garvidex.free.R;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Unlike the SDK's MapView, which is public and needs its lifecycle methods such as onCreate and
 * onResume forwarded to it, this one is package-private, is built only through its Context
 * constructor, and draws as soon as it has a map.
 */
class MapView extends FrameLayout {

    /** Size of the whole world at zoom 0, in dp. */
    private static final float WORLD_DP = 256f;
    private static final double EARTH_RADIUS_M = 6378137.0;

    private static final int COLOR_LAND = Color.rgb(0xEE, 0xEB, 0xE3);
    private static final int COLOR_GRID = Color.rgb(0xC8, 0xC4, 0xB8);
    private static final int COLOR_MARKER = Color.rgb(0xD3, 0x2F, 0x2F);
    private static final int COLOR_MY_LOCATION = Color.rgb(0x19, 0x76, 0xD2);

    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private final LinearLayout zoomControls;
    private final Button myLocationButton;
    private GoogleMap map;

    MapView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        setWillNotDraw(false);

        zoomControls = new LinearLayout(context);
        zoomControls.setOrientation(LinearLayout.VERTICAL);
        zoomControls.addView(button(R.string.stub_maps_zoom_in, v -> zoomBy(1)));
        zoomControls.addView(button(R.string.stub_maps_zoom_out, v -> zoomBy(-1)));
        addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END));

        myLocationButton = button(R.string.stub_maps_my_location, v -> map.onMyLocationButtonClick());
        myLocationButton.setVisibility(GONE);
        addView(myLocationButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END));

        // Only long press, drag and tap are handled here: unlike the SDK, a pinch or a double tap
        // does not zoom, and the map never rotates or tilts.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (map.longClickListener != null) {
                    map.longClickListener.onMapLongClick(fromScreen(e.getX(), e.getY()));
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                PointF center = toScreen(map.cameraTarget);
                map.moveCamera(fromScreen(center.x + distanceX, center.y + distanceY), null);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Unlike the SDK's default marker click, which also centers the camera on the
                // marker, a tap here only shows or hides info windows, and no marker or map click
                // listener is called.
                Marker tapped = markerAt(e.getX(), e.getY());
                for (Marker marker : map.markers) {
                    if (marker != tapped && marker.isInfoWindowShown()) {
                        marker.hideInfoWindow();
                    }
                }
                if (tapped != null && tapped.getTitle() != null && !tapped.getTitle().isEmpty()) {
                    tapped.showInfoWindow();
                }
                return true;
            }
        });
    }

    void setMap(GoogleMap map) {
        this.map = map;
    }

    void setZoomControlsShown(boolean shown) {
        zoomControls.setVisibility(shown ? VISIBLE : GONE);
    }

    void setMyLocationButtonShown(boolean shown) {
        myLocationButton.setVisibility(shown ? VISIBLE : GONE);
    }

    private Button button(int text, OnClickListener onClick) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(onClick);
        return button;
    }

    private void zoomBy(int levels) {
        map.moveCamera(null, map.cameraZoom + levels);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    // region Projection

    private double worldSize() {
        return WORLD_DP * density * Math.pow(2, map.cameraZoom);
    }

    private static double worldX(LatLng point, double size) {
        return (point.longitude + 180.0) / 360.0 * size;
    }

    private static double worldY(LatLng point, double size) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(point.latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
    }

    PointF toScreen(LatLng point) {
        double size = worldSize();
        double dx = worldX(point, size) - worldX(map.cameraTarget, size);
        // The shorter way round the world, so that points across the 180th meridian show.
        if (dx > size / 2) {
            dx -= size;
        } else if (dx < -size / 2) {
            dx += size;
        }
        double dy = worldY(point, size) - worldY(map.cameraTarget, size);
        return new PointF((float) (getWidth() / 2.0 + dx), (float) (getHeight() / 2.0 + dy));
    }

    LatLng fromScreen(float x, float y) {
        double size = worldSize();
        double wx = worldX(map.cameraTarget, size) + (x - getWidth() / 2.0);
        double wy = worldY(map.cameraTarget, size) + (y - getHeight() / 2.0);
        double longitude = wx / size * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
        return new LatLng(latitude, longitude);
    }

    /**
     * Screen pixels per meter at the latitude.
     */
    private double pixelsPerMeter(double latitude) {
        return worldSize() / (2 * Math.PI * EARTH_RADIUS_M * Math.cos(Math.toRadians(latitude)));
    }

    // endregion

    private Marker markerAt(float x, float y) {
        float reach = 24 * density;
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            Marker marker = map.markers.get(i);
            PointF head = toScreen(marker.getPosition());
            head.y -= 24 * density;
            if (Math.abs(x - head.x) <= reach && Math.abs(y - head.y) <= reach) {
                return marker;
            }
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null) {
            return;
        }
        // A flat fill and a grid at tile edges take the place of the SDK's map tiles, so no roads,
        // labels or terrain appear.
        canvas.drawColor(COLOR_LAND);
        drawGrid(canvas);

        for (Circle circle : map.circles) {
            PointF center = toScreen(circle.getCenter());
            float radius = (float) (circle.getRadius() * pixelsPerMeter(circle.getCenter().latitude));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.getFillColor());
            canvas.drawCircle(center.x, center.y, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(circle.getStrokeWidth());
            paint.setColor(circle.getStrokeColor());
            canvas.drawCircle(center.x, center.y, radius, paint);
        }

        if (map.myLocationEnabled && map.myLocation != null) {
            PointF me = toScreen(map.myLocation);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(me.x, me.y, 9 * density, paint);
            paint.setColor(COLOR_MY_LOCATION);
            canvas.drawCircle(me.x, me.y, 7 * density, paint);
        }

        for (Marker marker : map.markers) {
            drawMarker(canvas, marker);
        }
    }

    /**
     * Lines at the edges of the tiles a tiled map would show at this zoom.
     */
    private void drawGrid(Canvas canvas) {
        float tile = WORLD_DP * density;
        PointF origin = toScreen(new LatLng(0, 0));
        float startX = origin.x % tile;
        float startY = origin.y % tile;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(COLOR_GRID);
        for (float x = startX < 0 ? startX + tile : startX; x < getWidth(); x += tile) {
            canvas.drawLine(x, 0, x, getHeight(), paint);
        }
        for (float y = startY < 0 ? startY + tile : startY; y < getHeight(); y += tile) {
            canvas.drawLine(0, y, getWidth(), y, paint);
        }
    }

    /**
     * A pin whose point is at the marker's position, with the title above it while the info
     * window is shown.
     */
    private void drawMarker(Canvas canvas, Marker marker) {
        PointF point = toScreen(marker.getPosition());
        float headY = point.y - 24 * density;
        paint.setColor(COLOR_MARKER);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * density);
        canvas.drawLine(point.x, point.y, point.x, headY, paint);
        paint.setStyle(Paint.Style.FILL);
        // The pin is a red line with a round head, not the SDK's default marker icon.
        canvas.drawCircle(point.x, headY, 10 * density, paint);

        String title = marker.getTitle();
        if (marker.isInfoWindowShown() && title != null && !title.isEmpty()) {
            paint.setTextSize(14 * density);
            float width = paint.measureText(title);
            float pad = 8 * density;
            float bottom = headY - 14 * density;
            RectF box = new RectF(point.x - width / 2 - pad, bottom - 14 * density - 2 * pad,
                    point.x + width / 2 + pad, bottom);
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(box, 4 * density, 4 * density, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(title, box.left + pad, box.bottom - pad, paint);
        }
    }
}
