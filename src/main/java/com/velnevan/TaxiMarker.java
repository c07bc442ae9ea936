/*
 * A map marker that draws its number as text above the icon. On tap, it hands the number to
 * Main.showInfo instead of opening an info window. The text paint is set up once in the
 * constructor, and mPanToView is turned off.
 */
package com.velnevan;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import org.osmdroid.bonuspack.overlays.MarkerLabeled;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

public class TaxiMarker extends MarkerLabeled {

    String mNumber;
    Paint textPaint = null;

    public TaxiMarker(MapView mapView, String number) {
        super(mapView);
        mNumber = number;

        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(30);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);

        mPanToView = false;
    }

    /**
     * The shadow flag is ignored, so every draw pass renders the full marker and label.
     */
    @Override
    public void draw(Canvas c, MapView osmv, boolean shadow) {
        draw(c, osmv);
    }

    public void draw(Canvas c, MapView osmv) {
        // super.draw runs first because it fills mPositionPixels for the current projection. The
        // text is drawn after it, on top of the icon.
        super.draw(c, osmv, false);
        Point screenPoint = mPositionPixels;
        // The text is left-aligned and shifted left by 10 px per character, less 3. For example,
        // "12" starts 17 px left of the marker point, and the text sits 65 px above it.
        c.drawText(mNumber, screenPoint.x - (mNumber.length() * 10 - 3), screenPoint.y - 65, textPaint);
    }

    @Override
    public void setInfoWindow(MarkerInfoWindow infoWindow) {
        // Taxi markers never show an info window
    }

    /**
     * Always returns false, so the touch still reaches other overlays and the map. Info is shown
     * only on ACTION_UP over the marker.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            if (hitTest(event, mapView))
            {
                Main.showInfo(mNumber, false);
            }
        }

        return false;
    }
}
