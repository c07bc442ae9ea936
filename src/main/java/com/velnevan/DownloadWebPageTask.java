/*
 * Polls the server for the current order and applies the reply to views and static state in Main.
 * doInBackground only posts a Runnable to Main.handler, so encryption, the blocking HTTP GET,
 * decryption, JSON parsing and all view updates run on that handler's thread. Reply fields rewrite
 * addresses, button states, taxi and end positions, chat, alerts and dialogs, and Main.laststatus
 * goes back out with the next poll.
 */
package com.velnevan;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

class DownloadWebPageTask extends AsyncTask<String, Void, String>
{
	
	@Override
	protected void onPostExecute(String result) 
	{
		
		
	}
	
	
	/**
	 * The urls argument is not read; the address comes from Main.domain. Returning "" right after
	 * posting ends the task, and calls onPostExecute, without waiting for the request.
	 */
	@Override
	protected String doInBackground(String... urls) 
	{
			
		Main.handler.post(new Runnable() 
		{
			public void run() 
			{
				Main.processAudioMessages();
				String ordertext = "";
				try
				{
				
					 // Start coordinates are sent only when both are nonzero and the start field
					 // is not empty; otherwise the payload carries just key, language and status.
					 // An exception while building it leaves ordertext empty.
					 if (Main.slat != 0 && Main.slon != 0 && !Main.startText.getText().equals(""))
					 {
						 
						 ordertext = Main.mcrypt.bytesToHex( Main.mcrypt.encrypt("{\"key\":\"" + Main.simSerialNumber + "\",\"lang\":\"" + Main.language + "\",\"status\":\"" + 
					    		 Main.laststatus +  "\",\"lat\":\"" + String.valueOf(Main.slat) + "\",\"lon\":\"" + String.valueOf(Main.slon) + "\"}"));
					    
					 }
					 else 
					 {					 		
						 ordertext = Main.mcrypt.bytesToHex( Main.mcrypt.encrypt("{\"key\":\"" + Main.simSerialNumber + "\",\"lang\":\"" + Main.language + "\",\"status\":\"" + Main.laststatus +  "\"}"));
						 
					 }
										
				}
				catch(Exception ex)
				{
				    
				}
									
				HttpClient httpClient = new DefaultHttpClient();
				String content = "";
				try
				{
					// The encrypted payload travels as hex in the last path segment of a plain
					// GET; a network or read failure leaves content empty.
					String url = "http://" + Main.domain + "/clients/mobileorder/order/" + ordertext;
					HttpResponse response = httpClient.execute(new HttpGet(url));
			        InputStream in = response.getEntity().getContent(); //Get the data in the entity
		
			        BufferedInputStream buf = new BufferedInputStream(in);
		
		            ByteArrayBuffer baf = new ByteArrayBuffer(50);
		            for (int current = 0; (current = buf.read()) != -1; ) 
		            {
		                baf.append((byte) current);
		            }
		
		            content = new String(baf.toByteArray());
		            
	            }
				catch(Exception ex) { content = ""; }
				httpClient.getConnectionManager().shutdown();

			    

			    String decrypted = "";
		        try {

		            // On a failed fetch content is empty, decrypt throws, decrypted stays empty,
		            // JSONObject rejects it and jso stays null, so the poll changes nothing.
		            decrypted = new String(Main.mcrypt.decrypt(content));

		        } 
		        catch (Exception e) 
		        {

		        }
		        
		        JSONObject jso = null;
		        
		        try
		        {
		        	
		        	jso = new JSONObject(decrypted);
		        	
		        }
	        
		        catch(Throwable ex)
		        {
		            
		        }
	        
		        // Replies without key are ignored whole; the progress dialog is dismissed only on
		        // an accepted reply.
		        if (jso != null && jso.has("key"))
			    {
				        if (Main.progressDialog.isShowing())
				        {
				        	Main.progressDialog.dismiss();
				        }
				        				        
						Main.serverTime = 0;
						
						// Each optional field has its own try so a bad value skips just that
						// field; order, taxilat and a present vl are read outside such guards, and
						// a JSONException there skips every later step, updateLocation included.
						try
						{
						    
							if (jso.has("saddr"))
							{
								try {
								// Text fields change only for a nonempty value that differs from
								// the view, so an empty saddr never clears the field.
								if (!jso.getString("saddr").equals("") && !Main.startText.getText().equals(jso.getString("saddr")))
								{
									Main.startText.setText(jso.getString("saddr")); 
									
								} } catch (JSONException je) {}
							} 
							if (jso.has("eaddr"))
							{
								try {
								if (!jso.getString("eaddr").equals("") && !Main.endText.getText().equals(jso.getString("eaddr")))
									Main.endText.setText(jso.getString("eaddr")); } catch (JSONException je) {}
							} 
							
							if (jso.has("msg"))
							{
								try {
								if (!jso.getString("msg").equals("") && !Main.sendText.getText().equals(jso.getString("msg")))
									Main.sendText.setText(jso.getString("msg")); } catch (JSONException je) {}
							} 
							// For b1s, b2s, bds and bss, "1" enables the button, any other value
							// disables it, and an absent key leaves it unchanged.
							if (jso.has("b1s"))
							{
								try {
								if (jso.getString("b1s").equals("1"))
								{
									Main.startBtn.setEnabled(true);
								}
								else 
									Main.startBtn.setEnabled(false); } catch (JSONException je) {}
							} 
							if (jso.has("b2s"))
							{
								try {
								if (jso.getString("b2s").equals("1"))
								{
									Main.endBtn.setEnabled(true);
									
								}
								else 
									Main.endBtn.setEnabled(false); } catch (JSONException je) {}
							} 
							if (jso.has("bds"))
							{
								try {
								if (jso.getString("bds").equals("1"))
								{
									Main.detailsBtn.setEnabled(true);
									
								}
								else 
									Main.detailsBtn.setEnabled(false); } catch (JSONException je) {}
							} 
							if (jso.has("bss"))
							{
								try {
								if (jso.getString("bss").equals("1"))
								{
									Main.sendBtn.setEnabled(true);
									
								}
								else 
									Main.sendBtn.setEnabled(false); } catch (JSONException je) {}
							} 
							if (jso.has("b3s"))
                            {
								try {
								// Only a b3s equal to the fixed label compared just below gives
								// the alternate image and tag true; an empty or any other value
								// gives the default image and tag false. Language bg picks one
								// image set, any other language the _en set.
								if (jso.getString("b3s").equals(""))
								{
									if (Main.language.equals("bg"))
										Main.sendBtn.setImageResource(R.drawable.btn_porychai);
									else
										Main.sendBtn.setImageResource(R.drawable.btn_porychai_en);
									Main.sendBtn.setTag(new Boolean(false));
								}
								else
								{
									
									if ("ОТМЕНИ".equals(jso.getString("b3s")))
									{
										if (Main.language.equals("bg"))
											Main.sendBtn.setImageResource(R.drawable.btn_otmeni);
										else
											Main.sendBtn.setImageResource(R.drawable.btn_otmeni_en);
										Main.sendBtn.setTag(new Boolean(true));
									}
									else
									{
										if (Main.language.equals("bg"))
											Main.sendBtn.setImageResource(R.drawable.btn_porychai);
										else
											Main.sendBtn.setImageResource(R.drawable.btn_porychai_en);
										Main.sendBtn.setTag(new Boolean(false));
									}
									
								} }
								catch(JSONException ex)
								{
								}
								
							}
							
							if (jso.has("status"))
							{
								try {
								// Status "1" re-enables sendBtn after the bss step, overriding a
								// bss of 0; the value is stored in Main.laststatus for the next
								// request.
								if (!jso.getString("status").equals(""))
								{
									if (jso.getString("status").equals("1"))
										Main.sendBtn.setEnabled(true);
									
									if (!Main.laststatus.equals(jso.getString("status")))
									{
										Main.laststatus = jso.getString("status");
										
									}
									
								} } catch (JSONException je) {}
							} 
							
							if (jso.has("title"))
							{
								try {
								if (!jso.getString("title").equals(""))
									Main.companyText.setText(jso.getString("title")); } catch (JSONException je) {}
							} 
							
							if (jso.has("chat"))
							{
								
								try {
								if (!jso.getString("chat").equals(""))
								{
									String chatLog = jso.getString("chat");
									
									// A changed chat log raises the activity, stores it for the
									// chat view and flags a refresh and ring; lastChatLog is
									// updated either way.
									if (!Main.lastChatLog.equals(chatLog))
									{
										Main.bringToFront();
										Main.chatLogRemember = chatLog;
										Main.chatNeedsUpdate = true;
										Main.playRing = true;
											
									}
									
									Main.lastChatLog = chatLog;
									
									
								} } catch (JSONException je) {}
							} 
							
							if (jso.has("alert"))
							{
								try {
								if (!jso.getString("alert").equals(""))
								{
									// lastalert is set after every nonempty alert, so a repeat is
									// not rung or shown again; alerts containing the fixed
									// substring checked here are only recorded.
									if (!jso.getString("alert").contains("испечер") && !Main.lastalert.equals(jso.getString("alert")))
									{
										Main.playRing = true;
										
										// The earlier player is stopped if playing and released
										// before Main.bgRing is replaced.
										if (Main.bgRing != null)
					            		 {
					            			 if (Main.bgRing.isPlaying())
					            				 Main.bgRing.stop();
					            				 
					            			 Main.bgRing.release();
					            		 }
										Main.bgRing = MediaPlayer.create(Main.getContext(), R.raw.bgring);
					            		
										Main.bgRing.setLooping(false);
										Main.bgRing.start();
										Main.bringToFront();
										
										Main.showAlert(jso.getString("alert"));
										
									}
									Main.lastalert = jso.getString("alert");
								} } catch (JSONException je) {}
							}
							
						    // An empty order means no taxi; a nonempty order with taxilat places
						    // the taxi, locks startBtn and endBtn and shows chat; a nonempty order
						    // without taxilat counts as no taxi.
						    if (jso.getString("order").equals(""))
						    {
								Main.havetaxi = false;
								Main.chatBtnText.setVisibility(View.INVISIBLE);
								Main.chatBtn.setVisibility(View.INVISIBLE);
						    }
						    else 
							if (!jso.getString("taxilat").equals(""))
							{
								Main.havetaxi = true;
								Main.startBtn.setEnabled(false);
								Main.endBtn.setEnabled(false);
								
								Main.chatBtnText.setVisibility(View.VISIBLE);
								Main.chatBtn.setVisibility(View.VISIBLE);
							    
								// With a taxi assigned, the server's slat and slon replace the
								// local start point; taxilon, slat and slon must accompany
								// taxilat.
								Main.taxilat = Double.parseDouble(jso.getString("taxilat"));
								Main.taxilon = Double.parseDouble(jso.getString("taxilon"));
								
								Main.slat = Double.parseDouble(jso.getString("slat"));
								Main.slon = Double.parseDouble(jso.getString("slon"));
								
							} 
							else 
							{
								Main.havetaxi = false;
								
								Main.chatBtnText.setVisibility(View.INVISIBLE);
								Main.chatBtn.setVisibility(View.INVISIBLE);
							}
							
							if (jso.has("elat"))
							{
								try {
								if (!jso.getString("elat").equals("") && Main.elat != Double.parseDouble(jso.getString("elat")))
									Main.elat = Double.parseDouble(jso.getString("elat")); } catch (JSONException je) {}
							} 
							if (jso.has("elon"))
							{
								try {
								if (!jso.getString("elon").equals("") && Main.elon != Double.parseDouble(jso.getString("elon")))
									Main.elon = Double.parseDouble(jso.getString("elon")); } catch (JSONException je) {}
							} 
							
							if (jso.has("ver"))
							{
								try {
								if (!jso.getString("ver").equals(""))
								{
									// The server version is parsed but not acted upon
									Main.version.doubleValue();
									Double.parseDouble(jso.getString("ver"));
								} } catch (JSONException je) {}
							} 
							
							if (jso.has("taxilabel"))
							{
								try {
								if (!jso.getString("taxilabel").equals(""))
									Main.taxilabel = jso.getString("taxilabel"); } catch (JSONException je) {}
							} 
							
							if (jso.has("taxipopup"))
							{
								try {
								if (!jso.getString("taxipopup").equals(""))
								{
									Main.taxipopup = jso.getString("taxipopup");
									
								} } catch (JSONException je) {}
							} 
							
							if (jso.has("cars"))
							{
								try {
								Main.cars = jso.getJSONArray("cars"); } catch (JSONException je) {}
							}
							
							if (jso.has("sendrates"))
							{
								Main.showRating();
							}
							
							if (jso.has("dialog"))
							{
								try {
								if (!jso.getString("dialog").equals(""))
								{
									if (!Main.lastDialogHtml.equals(jso.getString("dialog")))
									{
										// The dialog must be title##body: "A##B" calls
										// showDialog("A", "B"), while "A##B##C" gives three parts
										// and is skipped. lastDialogHtml is updated either way, so
										// the same text is not tried again.
										String[] diag = jso.getString("dialog").split("##");
										
										if (diag.length == 2)
											Main.showDialog(diag[0], diag[1]);
										
									}
									Main.lastDialogHtml = jso.getString("dialog");
								} } catch (JSONException je) {}
							} 
							if (jso.has("vl"))
							{
								try {
								if (!jso.getString("vl").equals(""))
								{
									// A nonempty vl differing from Main.vl calls the toggle; an
									// empty vl or a read error hides the button.
									if (!Main.vl.equals(jso.getString("vl")))
									{
										Main.toggleViber();
									}
								}
								else 
								{
									if (Main.viberbtn.getVisibility() == View.VISIBLE)
										Main.viberbtn.setVisibility(View.INVISIBLE);
								} } catch (JSONException je) {
									
									if (Main.viberbtn.getVisibility() == View.VISIBLE)
										Main.viberbtn.setVisibility(View.INVISIBLE);
								}
								
								Main.vl = jso.getString("vl");
							}
							else 
							{
								// With no vl key, Main.vl is cleared only while the button is
								// visible, so after hiding any later nonempty vl toggles again.
								if (Main.viberbtn.getVisibility() == View.VISIBLE)
								{
									Main.vl = "";
									Main.viberbtn.setVisibility(View.INVISIBLE);
								}
							}
							
							// Runs last, after the taxi, start and end coordinates above are set.
							Main.updateLocation();
							
						}
						catch(JSONException ex)
						{
							
						}
						
			    }
						
			}
		});
		
		
		
		
		return "";
	}

}
