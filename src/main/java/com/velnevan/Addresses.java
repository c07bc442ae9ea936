/*
 * Holds one saved address as latitude, longitude and address strings; the constructor stores the
 * values as given, while setLat and setLon prepend a text label.
 */
package com.velnevan;

public class Addresses {
	
	String lat;
	String address;
	String lon;
	
	public String getLat() {
        return lat;
    }
	 
    public void setLat(String lati) {
       
    	lat = "Latitude: " + lati;
    }
    
        
    public String getLon() {
        return lon;
    }
	 
    public void setLon(String longti) {
           	
    	lon = "Longtitude: " + longti;
    }
    
    public String getAddress() {
        return address;
    }
	 
    public void setAddress(String adrs) {
           	
    	address = adrs;
    }
	
    /**
     * Stores the raw strings, which is the form the list adapter compares with file entries.
     */
    public Addresses(String lati, String longti, String adrs) {
        super();
        lat = lati;
        address = adrs;
        lon = longti;

    }


}
