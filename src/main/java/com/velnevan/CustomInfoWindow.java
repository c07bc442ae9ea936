/*
 * Marker popup using the black bubble layout that hides its more-info button each time it opens,
 * after the base class has prepared the bubble.
 */
package com.velnevan;

import android.view.View;
import android.widget.Button;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

public class CustomInfoWindow extends MarkerInfoWindow {
	

	public CustomInfoWindow(MapView mapView) {
		super(R.layout.bonuspack_bubble_black, mapView);
		
	}
	
	@Override 
	public void onOpen(Object item) {

		
		super.onOpen(item);
		
		Button btn =  (Button)(mView.findViewById(R.id.bubble_moreinfo));
		btn.setVisibility(View.INVISIBLE);
		
	}
}
