/*
 * Draws a pin at Main.location and, when a touch ends, rebuilds the map's overlays from shared
 * state in Main: this overlay, then start, end and taxi markers when set. A red route between
 * start and end is reused when unchanged or requested from MapRoute, whose callback later adds the
 * path to Main.mapView itself.
 */
package com.velnevan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

public class MapOverlay extends Overlay
{
	public ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
	public double lat, lon;
	
	public MapOverlay(Context context)
	{
		super(context);
		
	}
	
	public void addPoint(GeoPoint point)
	{
		points.add(point);
	}
	
	@Override
    public void draw(Canvas canvas, MapView mapv, boolean shadow) 
    {
        Point point = new Point();
        
        // Projects the shared location, not this overlay's points, and draws the pin, decoded on
        // every draw, with its top-left corner 50 pixels above that point.
        Main.mapView.getProjection().toPixels(Main.location, point);
        Bitmap bmp = BitmapFactory.decodeResource(Main.instance.getResources(), R.drawable.pushpin);
        
        canvas.drawBitmap(bmp, point.x, point.y-50, null);
        
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapv) 
	{
		if (e.getAction() == MotionEvent.ACTION_UP)
		{
			// The map centre when the gesture ends becomes the location, copied into Main.lat and
			// Main.lon.
			Main.location = (GeoPoint)Main.mapView.getMapCenter();
			double lat = Main.location.getLatitude();
			double lon = Main.location.getLongitude();
			Main.lat = lat;
			Main.lon = lon;
			
			Main.listOfOverlays = mapv.getOverlays();
	        // Clearing drops every overlay, an earlier route included; this overlay is added back
	        // first.
	        Main.listOfOverlays.clear();
	        Main.listOfOverlays.add(this);
	        
	        // A coordinate of 0 means unset, so a marker needs both values nonzero; each marker
	        // gets its own HelloItemizedOverlay, leaving Main.itemizedOverlay at the last one.
	        if (Main.slat != 0 && Main.slon != 0)
	        {
	        	Main.itemizedOverlay = new HelloItemizedOverlay(Main.startposition, Main.getContext());
	        	GeoPoint apoint = new GeoPoint(Main.slat, Main.slon);
	        	OverlayItem overlayItem = new OverlayItem("", "", "", apoint);
	        	Main.itemizedOverlay.addOverlay(overlayItem);
	        	Main.listOfOverlays.add(Main.itemizedOverlay);
	        	
	        	
	        }
	        
	        if (Main.elat != 0 && Main.elon != 0)
	        {
	        	Main.itemizedOverlay = new HelloItemizedOverlay(Main.endposition, Main.getContext());
	        	GeoPoint apoint = new GeoPoint(Main.elat, Main.elon);
	        	OverlayItem overlayItem = new OverlayItem("", "", "", apoint);
	        	Main.itemizedOverlay.addOverlay(overlayItem);
	        	Main.listOfOverlays.add(Main.itemizedOverlay);
	        	
	        	
	        }
	        
	        if (Main.havetaxi)
	        {
	        	Main.itemizedOverlay = new HelloItemizedOverlay(Main.taxiicon, Main.getContext());
	        	GeoPoint apoint = new GeoPoint(Main.taxilat, Main.taxilon);
	        	OverlayItem overlayItem = new OverlayItem("", "", "", apoint);
	        	Main.itemizedOverlay.addOverlay(overlayItem);
	        	Main.listOfOverlays.add(Main.itemizedOverlay);
	        	
	        	
	        }
	        
	        
	        
	        Main.mapView.invalidate();
	        Main.mapView.postInvalidate();
	        
	    	
	    	
	    	// A route needs all four coordinates; when they equal Main.lastslat, lastslon,
	    	// lastelat and lastelon, the stored Main.myPath is re-added instead of asking MapRoute
	    	// again.
	    	if (Main.slat != 0 && Main.slon != 0 && Main.elat != 0 && Main.elon != 0)
	    	{
	    		if (Main.slat == Main.lastslat && Main.slon == Main.lastslon && Main.elat == Main.lastelat && Main.elon == Main.lastelon)
	    		{
	    			mapv.getOverlays().add(Main.myPath);
	    			mapv.invalidate();
	    	        mapv.postInvalidate();
	    	        
	    		}
	    		else
	    		{
	    			
	    			
	    	    	GeoPoint apos = new GeoPoint(Main.slat, Main.slon);
		            GeoPoint dpos = new GeoPoint(Main.elat, Main.elon);
		            
		            MapRoute mapRoute = new MapRoute(apos, dpos);
		            
		            mapRoute.getPoints(new MapRoute.RouteListener() {
		                
		                @Override
		                public void onDetermined(ArrayList<GeoPoint> points) 
		                {
		                   
		                	// Runs after onTouchEvent has returned; each point is copied into a
		                	// new red Main.myPath, added only if the map and its overlay list
		                	// still exist.
		                	Main.myPath = new PathOverlay(Color.RED, Main.getContext());
		                    for (int i = 0 ; i < points.size(); i++)
		                    {
		                        GeoPoint point = new GeoPoint(points.get(i));
		                        Main.myPath.addPoint(point);
		                    }
		                    
		                    if (Main.mapView != null && Main.mapView.getOverlays() != null)
		                    {
			                    Main.mapView.getOverlays().add(Main.myPath); 
			                    Main.mapView.invalidate();
			                    Main.mapView.postInvalidate();
		                    }
		                }
		                
		                @Override
		                public void onError() 
		                {
		                    
		                }
		                
		            });
	    			
	    			
	    		}
	    		
	    				
	    	}
		}
		
		// Returning false leaves the event unconsumed, so the map still handles it.
		return false;
	}

	
	
}
