/*
 * Base class for the Robolectric tests. Before each test it starts a local dispatch server on port
 * 8765, grants location and phone permissions, sets the SIM serial and makes AsyncTasks run
 * inline. It then resets Main's statics, builds Main, points it at the local server and creates
 * Pinger. Helpers run one poll, set the fields the server returns and drain the main looper.
 */
package com.velnevan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import dispatch.DispatchServer;

/** Starts the stand-in dispatch server and Main as the launcher does; Main's statics live on between tests */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	/**
	 * Key of this device's record on the server, read through server.client(SIM).
	 */
	static final String SIM = "8935901234";

	DispatchServer server;
	Main main;
	Pinger pinger;

	@Before
	public void startApp() throws Exception
	{
		server = new DispatchServer(8765, new File("stubs/dispatch"));
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimSerialNumber(SIM);
		// AsyncTasks run on the calling thread, so execute has finished when it returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		// Reset before Main is built, since onCreate does not clear these and they would carry
		// over from the previous test.
		Main.laststatus = Main.lastalert = Main.lastChatLog = Main.lastDialogHtml = Main.chatLogRemember = Main.vl = "";
		Main.slat = Main.slon = Main.elat = Main.elon = Main.lat = Main.lon = 0;
		Main.location = null;
		Main.simSerialNumber = null;
		Main.havetaxi = Main.playRing = Main.chatNeedsUpdate = false;
		Main.cars = new JSONArray();
		Main.audioMessages.clear();
		Main.serverTime = 0;

		main = Robolectric.buildActivity(Main.class).setup().get();
		// Set after setup, which overrides the domain onCreate read from preferences.
		Main.domain = "localhost:8765";
		pinger = Robolectric.buildService(Pinger.class).create().get();
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/** One poll of Pinger, due now */
	void ping()
	{
		Main.lastPing = 0;
		pinger.onStartCommand(null, 0, 1);
		idle();
	}

	/** What the dispatcher sets for this client's next answers */
	void dispatch(String fields) throws Exception
	{
		JSONObject set = new JSONObject(fields);
		for (Iterator<String> names = set.keys(); names.hasNext(); )
		{
			String name = names.next();
			// Each field is merged into the client's fields object; names not given keep their
			// earlier values.
			server.client(SIM).getJSONObject("fields").put(name, set.get(name));
		}
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (Volley and HTTP threads), at most 5 s */
	static boolean until(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			idle();
			Thread.sleep(10);
		}
		// Checked once more, so false means the 500 rounds ran out.
		return condition.getAsBoolean();
	}
}
