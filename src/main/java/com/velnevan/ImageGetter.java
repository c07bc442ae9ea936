/*
 * Maps the three image names used in Html text to app drawables and returns null for any other
 * name.
 */
package com.velnevan;

import android.graphics.drawable.Drawable;
import android.text.Html;

public class ImageGetter implements Html.ImageGetter 
{
	@Override
	public Drawable getDrawable(String source) 
	{
		int resId;
		
		if (source.equals("audio.png")) 
			resId = R.drawable.audio;
		else if (source.equals("loading.png")) 
			resId = R.drawable.loading;
		else if (source.equals("audioon.png")) 
			resId = R.drawable.audioon;
		else 
			return null;

		Drawable d = Main.getContext().getResources().getDrawable(resId);
		// Bounds are set to the intrinsic size so the image takes its natural space.
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		return d;
	}
}
