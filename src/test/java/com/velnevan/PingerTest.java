/*
 * Exercises Pinger's poll against the dispatch server. A full answer must update Main's texts,
 * buttons, taxi state and overlays. A missing domain or SIM, a too-recent ping or an exit flag
 * must stop the poll before any request, and an answer the app cannot decrypt must change nothing.
 * Start and stop commands must manage the foreground notification and the locks.
 */
package com.velnevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

public class PingerTest extends AppTest
{
	@Test
	public void pollAppliesTheAnswerToTheScreen() throws Exception
	{
		dispatch("{\"saddr\":\"ул. Шипка 6\",\"eaddr\":\"НДК\",\"msg\":\"Колата идва\",\"title\":\"Такси Изток\",\"bds\":\"1\",\"b1s\":\"0\","
				+ "\"taxilabel\":\"CA1234\",\"elat\":\"42.68\",\"elon\":\"23.31\",\"vl\":\"viber://chat?number=1\"}");
		// An order number makes the server's answer open, with status "1" and the cancel text; the
		// asserts on sendBtn and laststatus rely on this.
		server.client(SIM).put("order", "7").put("slat", "42.69").put("slon", "23.32");
		// The taxi position joins the fields already set, so one ping carries both.
		dispatch("{\"taxilat\":\"42.70\",\"taxilon\":\"23.33\"}");
		ping();

		assertFalse(Main.progressDialog.isShowing());
		assertEquals("ул. Шипка 6", Main.startText.getText());
		assertEquals("НДК", Main.endText.getText());
		assertEquals("Колата идва", Main.sendText.getText());
		assertEquals("Такси Изток", Main.companyText.getText().toString());
		assertTrue(Main.detailsBtn.isEnabled());
		assertFalse(Main.startBtn.isEnabled());
		assertEquals(Boolean.TRUE, Main.sendBtn.getTag());
		assertEquals(R.drawable.btn_otmeni_en, shadowOf(Main.sendBtn.getDrawable()).getCreatedFromResId());
		assertTrue(Main.havetaxi);
		assertEquals(42.70, Main.taxilat, 1e-9);
		assertEquals(42.68, Main.elat, 1e-9);
		assertEquals(View.VISIBLE, Main.chatBtn.getVisibility());
		assertEquals(View.VISIBLE, Main.viberbtn.getVisibility());
		assertEquals("1", Main.laststatus);
		assertEquals(3, Main.mapView.getOverlays().size());
	}

	@Test
	public void pollReturnsEarlyWithoutWhatItNeeds() throws Exception
	{
		Main.domain = "";
		ping();
		Main.domain = "localhost:8765";
		Main.simSerialNumber = null;
		ping();
		Main.simSerialNumber = SIM;
		// With lastPing at now, a start command with no intent must not poll yet; the empty client
		// map shows that none of the three attempts reached the server.
		Main.lastPing = System.currentTimeMillis() / 1000;
		pinger.onStartCommand(null, 0, 1);
		assertTrue(server.clients.isEmpty());

		// An exit flag of "1" makes the poll stop the service instead of contacting the server.
		Main.sharedPref.edit().putString("exitPressed", "1").commit();
		ping();
		assertTrue(server.clients.isEmpty());
		assertTrue(shadowOf(pinger).isStoppedBySelf());
	}

	@Test
	public void answerThatCannotBeDecryptedChangesNothing() throws Exception
	{
		// A server on a free loopback port answers plain JSON that the app cannot decrypt.
		HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		plain.createContext("/", exchange ->
		{
			byte[] body = ("{\"key\":\"" + SIM + "\",\"msg\":\"plain\"}").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		plain.start();
		Main.domain = "localhost:" + plain.getAddress().getPort();
		ping();
		plain.stop(0);

		assertEquals("", Main.sendText.getText());
		assertTrue(Main.progressDialog.isShowing());
	}

	@Test
	public void foregroundNotificationStartsAndStops()
	{
		Main.domain = "";
		Main.lastPing = 0;
		// An empty domain and a lastPing of 0 keep this start command from reaching a server while
		// the notification is tested.
		pinger.onStartCommand(new Intent(Pinger.ACTION_START_FOREGROUND_SERVICE), 0, 1);
		assertNotNull(shadowOf(pinger).getLastForegroundNotification());
		PowerManager.WakeLock first = Pinger.wl;
		pinger.onStartCommand(new Intent(Pinger.ACTION_START_FOREGROUND_SERVICE), 0, 2);
		// A second start must release the wake lock the first one took, since Pinger keeps it in
		// one static field.
		assertFalse(first.isHeld());

		pinger.onStartCommand(new Intent(Pinger.ACTION_STOP_FOREGROUND_SERVICE), 0, 3);
		assertEquals("1", Main.sharedPref.getString("exitPressed", ""));
		assertTrue(shadowOf(pinger).isStoppedBySelf());
		assertTrue(shadowOf(pinger).isForegroundStopped());
		pinger.onDestroy();
		assertFalse(Pinger.wl.isHeld());
		assertFalse(pinger.wifiLock.isHeld());
	}

	@Test
	public void newChatNotifiesWhileMainIsAway() throws Exception
	{
		// With Main paused, a new chat message must raise notification 2, and its content intent
		// must be immutable.
		main.onPause();
		dispatch("{\"chat\":\"Идвам\"}");
		ping();
		NotificationManager notifications = main.getSystemService(NotificationManager.class);
		assertEquals("New message from the dispatcher", shadowOf(notifications).getNotification(2).extras.getString("android.title"));
		assertTrue(shadowOf(shadowOf(notifications).getNotification(2).contentIntent).isImmutable());
	}
}
