/*
 * Handles taps on links in a chat TextView so that each link toggles an audio message. If the chat
 * log marks that link as playing, the shared Main.mp player is stopped and the icon marker reset;
 * otherwise Main.playAudioMessage starts it.
 */
package com.velnevan;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class AudioLink extends LinkMovementMethod {
	private static AudioLink sInstance;
	public AudioLink() {
    super();
}
	
public static AudioLink getInstance() {
	    if (sInstance == null) {
	        sInstance = new AudioLink();
	    }
	       
	    return sInstance;
	}
	
	 public  boolean onTouchEvent(TextView widget, Spannable buffer,
	         MotionEvent event) {
	     int action = event.getAction();

	     if (action == MotionEvent.ACTION_UP) {
	         int x = (int) event.getX();
	         int y = (int) event.getY();
	         
	         // Converts the touch point to layout coordinates by removing padding and adding
	         // scroll, then finds the character offset under it.
	         x -= widget.getTotalPaddingLeft();
	         y -= widget.getTotalPaddingTop();

	         x += widget.getScrollX();
	         y += widget.getScrollY();

	         Layout layout = widget.getLayout();
	         int line = layout.getLineForVertical(y);
	         int off = layout.getOffsetForHorizontal(line, x);
	         URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
	         
	         if (link.length != 0) {
	        	 
	        	 // A link counts as playing when the remembered chat HTML has its URL followed by
	        	 // the audioon image tag.
	        	 if(Main.chatLogRemember.contains(link[0].getURL()+"' ><img src='audioon.png'"))
	        	 {
	        		 try
		        	 { 
		 	    		 if(Main.mp.isPlaying()) {
		 	    			 	    			 
		 	    		     Main.mp.stop();
		 	    		     Main.mp.reset();
		 	    		     Main.mp.release();
		 	    		 }
		 	    		 		 	        	
		 	         }catch(Exception e){
		 	         
		 	        	 Main.mp = null;
		 	         
		 	         }	    		 
		 	    			
	        		 // replaceAll swaps every audioon icon in the log, not only this link's.
	        		 Main.chatLogRemember = Main.chatLogRemember.replaceAll("audioon.png", "audio.png");
	        	 }else
	        	 {
	        		 Main.playAudioMessage(link[0].getURL());
	        		
	        	 }
	        		 
	         }

	         // Every finger lift is consumed, even with no link under it.
	         return true;
	     }
	     

	     return super.onTouchEvent(widget, buffer, event);
	 }
}
