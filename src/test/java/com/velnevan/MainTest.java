package com.velnevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class MainTest extends AppTest
{
	@Test
	public void startShowsTheScreenAndStartsPinger()
	{
		Intent service = shadowOf(main).getNextStartedService();
		assertEquals(Pinger.class.getName(), service.getComponent().getClassName());
		assertEquals(Pinger.ACTION_START_FOREGROUND_SERVICE, service.getAction());
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler);
		assertTrue(Main.progressDialog.isShowing());
		assertEquals("0", Main.sharedPref.getString("exitPressed", ""));
		assertEquals("Addresses", Main.startBtn.getText().toString());
		assertTrue(Main.mapView.isShown());
	}

	@Test
	public void backStopsPingerAndCloses()
	{
		shadowOf(main).getNextStartedService();
		main.onBackPressed();
		assertEquals(Pinger.ACTION_STOP_FOREGROUND_SERVICE, shadowOf(main).getNextStartedService().getAction());
		assertTrue(main.isFinishing());
	}
}
