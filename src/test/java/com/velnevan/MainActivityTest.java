/*
 * Builds MainActivity with Robolectric; the delegate's loadApp sets a TextView holding the main
 * component name as content, so the first content child must read "VelneVan".
 */
package com.velnevan;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void loadsTheVelneVanComponent()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertEquals("VelneVan", ((TextView) content.getChildAt(0)).getText().toString());
	}
}
