/*
 * Map marker that draws its own label in red 40-pixel text above its icon and, when tapped, asks
 * Main to update the location while leaving the tap unconsumed.
 */
package com.velnevan;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import org.osmdroid.bonuspack.overlays.MarkerLabeled;
import org.osmdroid.views.MapView;

public class CustomMarker extends MarkerLabeled{
	
	Paint textPaint = null;
	
	String mLabel;
	
	public CustomMarker(MapView mapView, String label) {
		super(mapView);
		mLabel = label;
		
		textPaint = new Paint();
		textPaint.setColor(Color.RED);
		textPaint.setTextSize(40.0f);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.LEFT);
		
	}

	@Override
    public void draw(Canvas canvas, MapView osmv, boolean offlineMode) {
        draw(canvas, osmv);
    }

	public void draw(Canvas canvas, MapView mapView) {
		super.draw(canvas, mapView, false);
		// Shifts the label left by ten pixels per character plus five, and up by 35; a four-letter
		// label starts 45 pixels left of the marker point.
		Point pos = mPositionPixels;
		// label is drawn above the marker, shifted left by its length
	    canvas.drawText(mLabel, pos.x-((mLabel.length()*10)+5), pos.y-35, textPaint);
		
	}

	@Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        // Returns false whether or not the marker was hit, so the map's other overlays still see
        // the event.
        if (event.getAction() == MotionEvent.ACTION_UP) {
        	if (hitTest(event, mapView)){
                
              
               Main.updateLocation();
        		
        			
               
        		return false;	
        		
        	}
        }
        return false;

    }
		
	
	
	
}
