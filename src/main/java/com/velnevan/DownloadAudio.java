/*
 * Background task that fetches a named audio message from the current domain's audio folder into
 * the app's AudioRecorder directory and plays it through Main.playAudioMessage. Each file is first
 * test-played in a throwaway MediaPlayer. A file that fails to download or play is deleted and its
 * name added to Main.audioMessages. It returns null in every case, so results travel only through
 * Main's static fields.
 */
package com.velnevan;

import android.media.MediaPlayer;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadAudio extends AsyncTask<String, Integer, String> {

	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
	}
	
	/**
	 * Expects params[0] as the file name and, for files already stored, params[1] as the play
	 * flag; nothing happens when Main.domain is empty.
	 */
	@Override
	protected String doInBackground(String... params) 
	{		
		    String requiredFile;
			
			if(Main.domain.length() > 0)
			{
				// The prefix is the domain up to its first dot, so a domain first.second reads
				// from audio/first/.
				Main.domainPrefix = Main.domain.split("\\.")[0];		    

			    String url = "http://" + Main.domain + "/audio/" + Main.domainPrefix + "/";
			    
			    requiredFile = params[0];
				
				File mydir = Main.getContext().getFilesDir();
				
				String newFolder = "AudioRecorder";
		
			    File newAudioFile = new File(mydir + File.separator + newFolder, requiredFile);        
			    
			    // Refuses names such as ../x whose canonical path would land outside
			    // AudioRecorder.
			    if(!isInsideFolder(new File(mydir + File.separator + newFolder), newAudioFile))
			    {
			    	return null;
			    }
		    
		        if(!(newAudioFile.exists()))
		        {
		        	try {
		        		
		        		// open a connection       
		        		URL downloadUrl = new URL(url + requiredFile);
		        		URLConnection conexion = downloadUrl.openConnection();
		        		conexion.connect();
				        
		        		// download the file
		        		InputStream input = new BufferedInputStream(downloadUrl.openStream());
		        		
		        		// Writes into AudioRecorder, which must already exist; otherwise opening
		        		// the stream throws and the name is recorded as failed.
		        		OutputStream output = new FileOutputStream(mydir + File.separator + newFolder + File.separator + requiredFile);
		        		
		        		byte data[] = new byte[1024];
		        		int count;
		        		
		        		while ((count = input.read(data)) != -1)
		        		{
		       
		        			output.write(data, 0, count);
		        		}	
		        		
		        			        		
		        		output.flush();
		        		output.close();
		        		input.close();      
		                
		                // A file that cannot be prepared and started is deleted, so a later
		                // request downloads it again.
		                MediaPlayer testplyr = new MediaPlayer();
		        		
		        		try {
		        			testplyr.setDataSource(mydir + File.separator + newFolder + File.separator + requiredFile);
							testplyr.prepare();
							testplyr.start();
										
						} catch (Exception e2) {
						  // audio file could not be played
							if(newAudioFile.exists())
							{
								newAudioFile.delete();
							}
							
							testplyr.release();
							Main.audioMessages.add(params[0]);
							return null;
						}
		        		testplyr.stop();
		        		testplyr.release();
		        		
		        		// A fresh download is always played, whatever params[1] says, and flags
		        		// the chat for refresh.
		        		Main.chatNeedsUpdate = true;
		        		
		        		Main.playAudioMessage(params[0]);			        				        	
			        	

					} catch (Exception e) {
					// audio file could not be downloaded		
						
						if(newAudioFile.exists())
						{
							newAudioFile.delete();
						}
						Main.audioMessages.add(params[0]);
					}
		        	
		        } else
		        {
		        	// A stored file is tested the same way, and one that fails is deleted so the
		        	// next call downloads it again.
		        	MediaPlayer testplyr = new MediaPlayer();
	        		
	        		try {
	        			testplyr.setDataSource(mydir + File.separator + newFolder + File.separator + requiredFile);
						testplyr.prepare();
						testplyr.start();
									
					} catch (Exception e2) {
					  // audio file could not be played
						testplyr.release();
						newAudioFile.delete();
						Main.audioMessages.add(params[0]);
						return null;
					}
	        		
	        		testplyr.stop();
	        		testplyr.release();
	        		
	        		// play an already stored file only when requested
	        		if(params[1].equals("play"))
	        		{
	        			Main.playAudioMessage(params[0]);
	        		}
	        		
		        	
		        }
	
	        
			}
		    return null;
	   }

	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);
	}

	/**
	 * Adds a trailing separator before the prefix check so a sibling folder such as AudioRecorder2
	 * does not pass; a canonical-path error counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file)
	{
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
