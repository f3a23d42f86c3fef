// Stand-in for the AMap 2D map SDK so the app builds and runs here, not the vendor's code.
package com.amap.api.maps2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps2d.model.Marker;

/**
 * A plain View in place of the 2D map: no tiles are rendered. It keeps its {@link AMap} (markers and
 * camera) in memory and draws each marker as a dot, placed around the camera's centre by the Web
 * Mercator projection at the camera's zoom. Tapping within 24dp of a dot tells the map's marker click
 * listener. The lifecycle calls do nothing.
 */
public class MapView extends View {

    private final AMap map = new AMap(this);
    private final Paint background = new Paint();
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        background.setColor(0xFFE8EEF2);
        dot.setColor(0xFFFF6A1F);
        setClickable(true);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public AMap getMap() {
        return map;
    }

    /** Where a marker falls in this view, in pixels. */
    private PointF toScreen(Marker m) {
        double scale = 256 * Math.pow(2, map.zoom) * getResources().getDisplayMetrics().density;
        double x = (mercatorX(m.getPosition().longitude) - mercatorX(map.target.longitude)) * scale;
        double y = (mercatorY(m.getPosition().latitude) - mercatorY(map.target.latitude)) * scale;
        return new PointF((float) (getWidth() / 2.0 + x), (float) (getHeight() / 2.0 + y));
    }

    private static double mercatorX(double lng) {
        return (lng + 180) / 360;
    }

    private static double mercatorY(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), background);
        float r = 6 * getResources().getDisplayMetrics().density;
        for (Marker m : map.markers) {
            PointF p = toScreen(m);
            canvas.drawCircle(p.x, p.y, r, dot);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && map.markerClickListener != null) {
            float limit = 24 * getResources().getDisplayMetrics().density;
            Marker nearest = null;
            double best = limit;
            for (Marker m : map.markers) {
                PointF p = toScreen(m);
                double d = Math.hypot(p.x - event.getX(), p.y - event.getY());
                if (d <= best) {
                    best = d;
                    nearest = m;
                }
            }
            if (nearest != null && map.markerClickListener.onMarkerClick(nearest)) {
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
