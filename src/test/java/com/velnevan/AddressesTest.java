/*
 * Drives Main through its buttons and lists against the local dispatch server, then checks the
 * server's client record, addresses.dat and the screen. The tests cover ordering and cancelling,
 * picking and deleting saved addresses, quoted text, an unreadable or empty file, a negative
 * longitude, and the GPS and end buttons.
 */
package com.velnevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;

public class AddressesTest extends AppTest
{
	/**
	 * The test writes this file to seed saved addresses and reads it back to check what Main
	 * stored.
	 */
	private File saved()
	{
		return main.getFileStreamPath("addresses.dat");
	}

	private void save(String json) throws Exception
	{
		Files.write(saved().toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	private String savedText() throws Exception
	{
		return new String(Files.readAllBytes(saved().toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void orderThenCancelReachTheServer() throws Exception
	{
		Main.slat = 42.69;
		Main.slon = 23.32;
		Main.startText.setText("ул. Шипка 6");
		Main.sendBtn.performClick();
		idle();
		// The server stores "1" for an open order and "" once it is cancelled.
		assertEquals("1", server.client(SIM).getString("order"));
		assertEquals(Boolean.TRUE, Main.sendBtn.getTag());
		assertEquals("{\"addresses\":[{\"lat\":\"42.69\",\"lon\":\"23.32\",\"address\":\"ул. Шипка 6\"}]}", savedText());

		Main.sendBtn.performClick();
		idle();
		assertEquals("", server.client(SIM).getString("order"));
		assertEquals(Boolean.FALSE, Main.sendBtn.getTag());

		// A third tap orders again from the same start, and the duplicate check keeps a single
		// entry.
		Main.sendBtn.performClick();
		idle();
		assertEquals(1, new org.json.JSONObject(savedText()).getJSONArray("addresses").length());
	}

	@Test
	public void savedAddressesArePickedAndDeleted() throws Exception
	{
		save("{\"addresses\":[{\"lat\":\"42.1\",\"lon\":\"23.1\",\"address\":\"Първи\"},{\"lat\":\"42.2\",\"lon\":\"23.2\",\"address\":\"Втори\"}]}");
		// The poll is what fills lastAddressesList with the two seeded entries.
		ping();
		assertEquals(2, Main.lastAddressesList.getAdapter().getCount());
		Main.lastAddressesList.performItemClick(null, 0, 0);
		assertEquals("Първи", Main.startText.getText());
		assertEquals(42.1, Main.slat, 1e-9);

		Main.startBtn.performClick();
		assertTrue(Main.dialog.isShowing());
		Main.addressesList.performItemClick(null, 1, 1);
		assertEquals("Втори", Main.startText.getText());
		assertFalse(Main.dialog.isShowing());

		Main.startBtn.performClick();
		ListView list = Main.addressesList;
		// button2 on a row opens the delete question in Main.alert. The negative answer must leave
		// the file as it was.
		list.getAdapter().getView(0, null, list).findViewById(R.id.button2).performClick();
		Main.alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(savedText().contains("Първи"));

		list.getAdapter().getView(0, null, list).findViewById(R.id.button2).performClick();
		Main.alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// After the positive answer and the looper run, the entry is gone and both counts drop
		// from 2 to 1.
		assertFalse(savedText().contains("Първи"));
		assertEquals(1, Main.addrArray.size());
		assertEquals(1, Main.addressesList.getAdapter().getCount());
	}

	@Test
	public void quotedAddressIsListedAndAnUnreadableFileIsKept() throws Exception
	{
		save("{\"addresses\":[{\"lat\":\"42.1\",\"lon\":\"23.1\",\"address\":\"Хотел \\\"Рила\\\"\"}]}");
		Main.startBtn.performClick();
		assertEquals("Хотел \"Рила\"", Main.addrArray.get(0).getAddress());

		// Truncated JSON: deleting must leave this text byte for byte.
		save("{\"addresses\":[{\"lat\":\"42.1\"");
		ListView list = Main.addressesList;
		list.getAdapter().getView(0, null, list).findViewById(R.id.button2).performClick();
		Main.alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("{\"addresses\":[{\"lat\":\"42.1\"", savedText());
	}

	@Test
	public void westernStartPointIsSentDrawnAndSaved() throws Exception
	{
		Main.slat = 40.71;
		Main.slon = -74.01;
		Main.startText.setText("Broadway 1");
		ping();
		assertTrue(Main.sendBtn.isEnabled());
		// Only the A marker, since there is no end point, taxi or car.
		assertEquals(1, Main.mapView.getOverlays().size());

		Main.sendBtn.performClick();
		idle();
		assertEquals("-74.01", server.client(SIM).getString("slon"));
		assertTrue(savedText().contains("\"lon\":\"-74.01\""));
	}

	@Test
	public void missingOrEmptyFileListsNothing() throws Exception
	{
		Main.loadLastAddresses();
		assertEquals(0, Main.lastAddressesList.getAdapter().getCount());
		save("");
		Main.loadLastAddresses();
		assertEquals(0, Main.addrArray.size());
	}

	@Test
	public void gpsFixBecomesTheStartPoint()
	{
		LocationManager locations = main.getSystemService(LocationManager.class);
		// The simulated fix becomes the provider's last known location.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(42.7);
		fix.setLongitude(23.3);
		shadowOf(locations).simulateLocation(fix);

		Main.gpsBtn.performClick();
		assertTrue(Main.haveGPS);
		// The Geocoder has no result yet, so the coordinate fallback is shown.
		assertEquals("42.7, 23.3", Main.startText.getText());
		assertEquals(42.7, Main.slat, 1e-9);
		assertTrue(Main.sendBtn.isEnabled());

		Address street = new Address(Locale.getDefault());
		street.setAddressLine(0, "бул. Витоша 1");
		shadowOf(Main.geocoder).setFromLocation(Collections.singletonList(street));
		Main.gpsBtn.performClick();
		assertEquals("бул. Витоша 1", Main.startText.getText());

		Main.mapController.setCenter(new GeoPoint(42.68, 23.31));
		// The end point is read from the map centre, compared with a loose tolerance.
		Main.endBtn.performClick();
		assertEquals(42.68, Main.elat, 1e-4);
	}

	@Test
	public void noGpsFixLeavesTheStartEmpty()
	{
		shadowOf(main.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Main.gpsBtn.performClick();
		assertFalse(Main.haveGPS);
		assertEquals("", Main.startText.getText());
		assertEquals(0, Main.slat, 0);

		Main.progressDialog.dismiss();
		// With GPS off, a poll must bring up the dialog that offers the location settings.
		ping();
		assertTrue(Main.gpsDialog.isShowing());
	}
}
