/*
 * Checks how Main reacts to dispatcher fields that open dialogs, toggle the Viber button and place
 * car markers. Each test hands fields to dispatch, runs ping so a poll brings them into the app,
 * then inspects the newest dialog or the affected view. The latest and message helpers read
 * whatever AlertDialog was shown last, so each assertion depends on the order in which the test
 * shows and dismisses dialogs.
 */
package com.velnevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class DialogsTest extends AppTest
{
	private static AlertDialog latest()
	{
		// Casts the most recent dialog; any other dialog type here ends the test with a
		// ClassCastException.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(AlertDialog dialog)
	{
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void alertIsShownOnceAndRings() throws Exception
	{
		// Gives every media source a 500 ms duration and no preparation delay, so the ring player
		// can start and report isPlaying.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		dispatch("{\"alert\":\"Колата пристигна\"}");
		ping();
		assertEquals("Колата пристигна", message(latest()));
		assertTrue(Main.bgRing.isPlaying());

		latest().dismiss();
		ping();
		assertFalse(latest().isShowing());

		// A different alert text, sent after the first alert is dismissed, still must not open a
		// new dialog.
		dispatch("{\"alert\":\"Диспечер: очаквайте\"}");
		ping();
		assertFalse(latest().isShowing());
	}

	@Test
	public void ratingStarsReachTheServer() throws Exception
	{
		dispatch("{\"sendrates\":\"1\"}");
		ping();
		AlertDialog rating = latest();
		// The RatingBar is the first child of the first child of the custom frame; a layout change
		// there breaks this cast.
		RatingBar stars = (RatingBar) ((ViewGroup) ((ViewGroup) rating.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
		stars.setRating(4);
		rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The server's ping handler strips the leading "rate" from the status, so "rate4" is
		// stored as rate "4" and the sendrates field is removed.
		assertEquals("rate4", Main.laststatus);

		ping();
		assertEquals("4", server.client(SIM).getString("rate"));
	}

	@Test
	public void dialogNeedsTitleAndText() throws Exception
	{
		// Text before "##" becomes the title and the HTML after it shows as plain text; without
		// the separator no dialog appears.
		dispatch("{\"dialog\":\"Внимание##<b>Задръстване</b> на моста\"}");
		ping();
		assertEquals("Задръстване на моста", message(latest()));
		assertEquals("Внимание", shadowOf(latest()).getTitle().toString());

		latest().dismiss();
		dispatch("{\"dialog\":\"Без заглавие\"}");
		ping();
		assertFalse(latest().isShowing());
	}

	@Test
	public void viberButtonFollowsTheLink() throws Exception
	{
		dispatch("{\"vl\":\"viber://chat?number=359888\"}");
		ping();
		assertEquals(View.VISIBLE, Main.viberbtn.getVisibility());
		Main.viberbtn.performClick();
		Intent viber = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viber.getAction());
		assertEquals("viber://chat?number=359888", viber.getDataString());

		dispatch("{\"vl\":\"\"}");
		ping();
		// An empty link hides the button as INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, Main.viberbtn.getVisibility());
	}

	@Test
	public void carsAreDrawnAndATapShowsTheNumber() throws Exception
	{
		dispatch("{\"cars\":[{\"number\":\"12\",\"lat\":\"42.70\",\"lon\":\"23.30\"},{\"number\":\"47\",\"lat\":\"42.71\",\"lon\":\"23.31\"}]}");
		ping();
		assertEquals(2, Main.mapView.getOverlays().size());
		TaxiMarker car = (TaxiMarker) Main.mapView.getOverlays().get(0);
		assertEquals(new GeoPoint(42.70, 23.30), car.getPosition());

		Main.mapController.setCenter(car.getPosition());
		// Drawing once onto an off-screen bitmap lets the map set up its projection before the
		// touch point is computed.
		Main.mapView.draw(new Canvas(Bitmap.createBitmap(Main.mapView.getWidth(), Main.mapView.getHeight(), Bitmap.Config.ARGB_8888)));
		Point at = Main.mapView.getProjection().toPixels(car.getPosition(), null);
		for (Overlay overlay : Main.mapView.getOverlays())
		{
			// The tap goes to every overlay, 10 pixels above the first car's projected point; the
			// dialog must name car "12", not "47".
			overlay.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x, at.y - 10, 0), Main.mapView);
		}
		assertEquals("12", message(latest()));

		Main.slat = 42.70;
		Main.slon = 23.30;
		Main.startText.setText("ул. Шипка 6");
		Main.updateLocation();
		// updateLocation rebuilds the overlays, so index 0 is now the start marker instead of a
		// car.
		CustomMarker start = (CustomMarker) Main.mapView.getOverlays().get(0);
		Main.mapView.draw(new Canvas(Bitmap.createBitmap(Main.mapView.getWidth(), Main.mapView.getHeight(), Bitmap.Config.ARGB_8888)));
		start.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x, at.y - 10, 0), Main.mapView);
		View bubble = start.getInfoWindow().getView();
		assertEquals("ул. Шипка 6", ((TextView) bubble.findViewById(R.id.bubble_description)).getText().toString());
		assertEquals(View.INVISIBLE, bubble.findViewById(R.id.bubble_moreinfo).getVisibility());

		Main.taxipopup = "<b>CA 1234</b> Шкода";
		Main.detailsBtn.performClick();
		assertEquals("CA 1234 Шкода", message(latest()));
	}
}
