/*
 * Checks Main's startup, crash reporting and back handling. Setup must queue the Pinger start
 * intent, install CustomExceptionHandler and show the progress dialog. A crash must reach both a
 * file and the server, and back must queue the stop intent and finish.
 */
package com.velnevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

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
	public void crashReportReachesTheFileAndTheServer() throws Exception
	{
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// The original default handler is saved and restored afterwards, so the handler this
		// second Main installs does not carry into other tests.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
		Robolectric.buildActivity(Main.class).setup();
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		Thread.setDefaultUncaughtExceptionHandler(previous);

		// Exactly one file ending in -Taxi78-1.0.stacktrace must exist, and the server keeps its
		// report under that same file name from the /crash form.
		File[] traces = main.getFilesDir().listFiles((dir, name) -> name.endsWith("-Taxi78-1.0.stacktrace"));
		assertEquals(1, traces.length);
		assertTrue(new String(Files.readAllBytes(traces[0].toPath())).contains("IllegalStateException: boom"));
		assertTrue(server.crashes.get(traces[0].getName()).contains("boom"));
	}

	@Test
	public void backStopsPingerAndCloses()
	{
		// Drops the start intent queued at setup, so the next service intent is the one back
		// sends.
		shadowOf(main).getNextStartedService();
		main.onBackPressed();
		assertEquals(Pinger.ACTION_STOP_FOREGROUND_SERVICE, shadowOf(main).getNextStartedService().getAction());
		assertTrue(main.isFinishing());
	}
}
