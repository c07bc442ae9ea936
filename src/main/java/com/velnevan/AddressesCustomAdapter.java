/*
 * Backs the saved-addresses list: each row shows an address and a delete button, and the entries
 * are kept as a JSON object with an "addresses" array in the app-private file addresses.dat.
 * Deleting goes through a confirmation dialog, rewrites the file without the chosen coordinates,
 * then re-reads it to refill Main.addrArray. It then builds a fresh adapter for Main.addressesList
 * and attaches a click listener that moves the map to the chosen entry. ReadSettings and
 * WriteSettings do all file access through Main.getContext(), so Main must hold a live context
 * whenever a row is drawn or clicked.
 */
package com.velnevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class AddressesCustomAdapter extends ArrayAdapter<Addresses> {

	 Context context; 
     int layoutResourceId;    
	 /**
	  * Holds the same list passed to the super constructor, so positions here match the adapter's
	  * items.
	  */
	 ArrayList<Addresses> data = new ArrayList<Addresses>();
     
	 /* Create Constructor */
	 public AddressesCustomAdapter(Context context, int layoutResourceId, ArrayList<Addresses> data) {
		 
	   super(context, layoutResourceId, data);
	   this.layoutResourceId = layoutResourceId;
	   this.context = context;
	   this.data = data;
	   
	 }
		
	 /* View Holder*/
   static class AddressHolder {
	   TextView textLat;  
	   TextView textLon;  
	   TextView textAddress;
	   BootstrapButton btnDelete;
	

      }

	
   /**
    * Reuses recycled rows through the holder stored as the view tag, so findViewById runs only
    * when a row is first inflated; only the address text and delete button are looked up, leaving
    * textLat and textLon unset.
    */
   @Override  
   public View getView(final int position, View convertView, ViewGroup parent) {
       View row = convertView;  
       AddressHolder addHold = null;
       
	       if(row == null) {  
	          
	        // The cast requires the adapter to be built with an Activity context.
	        LayoutInflater inflater = ((Activity)context).getLayoutInflater();  
	        row = inflater.inflate(layoutResourceId, parent, false);  
	        
	        addHold = new AddressHolder();  
	        addHold.textAddress = (TextView)row.findViewById(R.id.textView1);
	        addHold.btnDelete = (BootstrapButton)row.findViewById(R.id.button2);  
	        	        
	        
	        row.setTag(addHold);  
	        
	       } else {  
	        
	          addHold = (AddressHolder) row.getTag();
	        }  
	       
	       /* Start adding data to the rows.*/    
	        final Addresses address = data.get(position);  
	        addHold.textAddress.setText(address.getAddress());
	        
	        // A new listener is set each time the row is bound, so a recycled row deletes the
	        // address now at its position, as captured in address above.
	        addHold.btnDelete.setOnClickListener(new View.OnClickListener() {
			 
			       @Override
			       public void onClick(View v) {
				   		 
			    	   		
				   		// The dialog lives in Main's static fields, so each click replaces
				   		// whatever builder and alert were there before.
				   		Main.builder = new AlertDialog.Builder(Main.getContext());		
							
						Main.builder.setCancelable(true);
						Main.builder.setTitle(Main.translate("m22_"));
						Main.builder.setMessage(Main.translate("m23_"));
						Main.builder.setInverseBackgroundForced(true);
					 
						  
				    	Main.builder.setPositiveButton(Main.translate("yes_"), new DialogInterface.OnClickListener() {
								
							 public void onClick(DialogInterface dialog, int which) {
									
									String loaded_addresses = "";
									
									// A missing file gives an empty string, which the JSONObject
									// constructor rejects, so the handler returns before writing
									// anything.
									loaded_addresses = ReadSettings("addresses.dat");
									
									JSONArray addr = new JSONArray();
																	
									try 
									{
										JSONObject root = new JSONObject(loaded_addresses);
										JSONArray entries = root.getJSONArray("addresses");
							
										for (int i = 0; i < entries.length(); i++) {
											 
											
								            JSONObject entry = entries.getJSONObject(i);
								            
								            // Keeps an entry unless both its lat and lon match the
								            // deleted address, so every entry sharing those
								            // coordinates is removed; for example, deleting (1, 2)
								            // keeps an entry at (1, 3) because lon differs.
								            if(!(entry.getString("lat").equals(address.getLat())) || !(entry.getString("lon").equals(address.getLon())))
								            {
								            	// Copies only the lat, lon and address keys into a
								            	// fresh object, so any other keys in an entry are
								            	// not written back.
								            	JSONObject loc = new JSONObject();
												try {
												
													loc.put("lat", entry.getString("lat"));
													loc.put("lon", entry.getString("lon"));
													loc.put("address", entry.getString("address"));
														
													
												} catch (JSONException e) {
													
												}
												
												addr.put(loc);
												
								            }
								          
								            
										}
							
									} 
									catch (JSONException e) {
										// An unreadable file is left as it is rather than written back empty.
										return;
									}
									
									JSONObject saved = new JSONObject();
									try {
										saved.put("addresses", addr);
									} catch (JSONException e) {
										
									}
									
									try {
										// A write failure leaves the list and adapter untouched
										// and shows no toast.
										WriteSettings(saved, "addresses.dat");
									} catch (IOException e) {
										return;
									}
									
									// Reloads from disk instead of reusing addr, so the list shows
									// exactly what was saved.
									loaded_addresses = ReadSettings("addresses.dat");
									
									// Main.addrArray is cleared and refilled in place; if the
									// reread fails to parse, the list stays empty.
									Main.addrArray.clear();
									
									try 
									{
										JSONObject root = new JSONObject(loaded_addresses);
										JSONArray entries = root.getJSONArray("addresses");
							
										for (int i = 0; i < entries.length(); i++) {
								            JSONObject entry = entries.getJSONObject(i);
								            
								            Main.addrArray.add(new Addresses(entry.getString("lat"), entry.getString("lon"), entry.getString("address")));		                      
								         	                    				           
										}
							
									} 
									catch (JSONException e) {
										
									}
								
									// A new adapter replaces the old one, and the item-click
									// listener is attached again on every deletion.
									Main.addressesAdapter = new AddressesCustomAdapter(Main.getContext(), R.layout.row, Main.addrArray);
									Main.addressesList.setItemsCanFocus(false);
					
									Main.addressesList.setAdapter(Main.addressesAdapter);
									Main.addressesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

										@Override
										public void onItemClick(AdapterView<?> a, View v, int i, long id) {
											 
											
											String loaded_addresses = "";
											loaded_addresses = ReadSettings("addresses.dat");
											
											try 
											{
												JSONObject root = new JSONObject(loaded_addresses);
												JSONArray entries = root.getJSONArray("addresses");
										
												for (int d = 0; d < entries.length(); d++) {
													
													JSONObject entry = entries.getJSONObject(d);
													
													// Matches the clicked list position against the
													// file's array index, which relies on the list being
													// built from the file in the same order, as done
													// just above.
													if(d == i)
													{
														Main.lat = Double.parseDouble(entry.getString("lat"));
														Main.lon = Double.parseDouble(entry.getString("lon"));
														
														Main.location = new GeoPoint(Main.lat, Main.lon);
														Main.mapController.animateTo(Main.location);
														
														// The chosen point is also stored as the start
														// coordinates before Main.updateLocation runs.
														Main.slat = Main.lat;
														Main.slon = Main.lon;
														
														Main.startText.setText(entry.getString("address"));
														Main.sendBtn.setEnabled(true);
														Main.updateLocation();
														Main.endBtn.setEnabled(true);
													
														
													}
													
													
												}
						
											} 
											catch (JSONException e) {
												
											}
											
											// Redraws the map now, and postInvalidate queues one
											// more redraw through the UI thread's message loop.
											Main.mapView.invalidate();
											Main.mapView.postInvalidate();
											
											// Closes the addresses dialog once a choice is made,
											// if it is still open.
											if(Main.dialog.isShowing())
											{
												
												Main.dialog.dismiss();										               	
												
											}
											
											
										}
									});
									
									
									// Reached only after the write succeeded, since a failed write
									// returns earlier.
									Toast.makeText(context, Main.translate("m24_"), Toast.LENGTH_LONG).show();
									
								 }
						});
						 
							 
						// Cancelling just closes the dialog; the file and the list are not
						// touched.
						Main.builder.setNegativeButton(Main.translate("no_"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							
								dialog.dismiss();
		   					
								}
							});
									    
							 
						Main.alert = Main.builder.create();

						Main.alert.show();
					
		 			
				 }
		    });
	        
	       return row;  
	 }
   /** Reading file from internal storage */
	public String ReadSettings(String file){
		
		// Returns the file's text, or an empty string when the file does not exist or closing the
		// streams fails.
		String loaded = "";
		
		File fl = null;
		fl = Main.getContext().getFileStreamPath(file);
		
		FileInputStream inputStream = null;
    	InputStreamReader inputStreamReader = null;
    	
    	if (fl.exists()) {
    		
    	    // Sizes the char buffer from the file's length in bytes and fills it with one read
    	    // call.
    	    char[] buffer = new char[(int) fl.length()];

    	    try {
    	    	inputStream = Main.getContext().openFileInput(file);
    	    	inputStreamReader = new InputStreamReader(inputStream);
    	    	inputStreamReader.read(buffer);
    	    	loaded = new String(buffer);
    	    	
    	    } catch (Exception e) {
    	    	
		    } finally {
		        try {
		        	inputStreamReader.close();
		        	inputStream.close();
		        	
		        } catch (IOException ioe) {
		        	
		        	return "";
		           
		        }
		    }
    	    
    	    // The escaped slashes that JSONObject writes are unescaped before parsing; other
    	    // escapes, such as a quote or a backslash in an address, stay for the parser.
    	    if(loaded.contains("\\"))
    	    {
    	    	loaded = loaded.replace("\\/", "/");
    	    }
    	    
    	} else
    	{
    		return "";
    	}
		
		
		return loaded;
	}
	
	/** Save settings file (Data storage) */
	public void WriteSettings(JSONObject data, String file) throws IOException{
	      
		 // Replaces the file's contents in private mode with the object's JSON text; any failure
		 // while opening or writing is rethrown as an IOException wrapping the cause, and errors
		 // while closing are ignored.
		 FileOutputStream output = null;
		 OutputStreamWriter myOutWriter = null;
	        
	    try
	    {
		    output = Main.getContext().openFileOutput(file, Context.MODE_PRIVATE);
		    myOutWriter =  new OutputStreamWriter(output);
		    
	        myOutWriter.write(data.toString());
	       
	        
	        myOutWriter.flush();
	        
	     } catch (Exception e) {
	    	 throw new IOException(e);
	     } finally
	     {
	    		try {
					myOutWriter.close();
					output.close();
				} catch (IOException e) {
					 
				}
	     }
	       
	}

}
