/*
 * Replays one ordering session and reports it on standard output. The steps are a simulated GPS
 * fix, a ping that brings up the company list, a pick, an order, and a dispatcher answer with taxi
 * and car positions. It ends with a dump of the visible texts and a PNG of the window, drawn with
 * native graphics so the image holds real pixels.
 */
package com.velnevan;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start: the stand-in dispatch server, then Main as the launcher starts it. The user
 * picks the first company, takes the GPS fix as start point and orders; the dispatcher sends a
 * taxi. Prints what the screen shows and saves target/main.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest
{
	@Test
	public void run() throws Exception
	{
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(42.6977);
		fix.setLongitude(23.3219);
		shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(fix);

		Main.domain = "";
		// Clearing the domain and putting serverTime past serverInterval makes this ping lead to
		// the company list; until then waits for a dialog holding that list.
		Main.serverTime = Main.serverInterval + 1;
		ping();
		until(() -> ShadowDialog.getLatestDialog() != null && CompaniesTest.findList(ShadowDialog.getLatestDialog()) != null);
		ListView list = CompaniesTest.findList(ShadowDialog.getLatestDialog());
		System.out.println("Companies:");
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			System.out.println("  " + ((Companies) list.getAdapter().getItem(i)).getTitle());
		}
		// Picks the first company; the server's /companies points each entry's domain at its own
		// host, so later pings reach it.
		list.performItemClick(null, 0, 0);

		ping();
		// The server opens an order only when the ping has lat and lon and no order is open yet.
		Main.sendBtn.performClick();
		idle();
		dispatch("{\"taxilat\":\"42.6990\",\"taxilon\":\"23.3240\",\"taxilabel\":\"CA 1234\",\"bds\":\"1\",\"msg\":\"Колата идва след 4 минути\","
				+ "\"cars\":[{\"number\":\"12\",\"lat\":\"42.6950\",\"lon\":\"23.3180\"}]}");
		ping();

		View screen = main.getWindow().getDecorView();
		System.out.println("Main:");
		print(screen);
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream png = new FileOutputStream("target/main.png"))
		{
			shot.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("Screenshot: target/main.png");
	}

	/**
	 * Walks the view tree depth first and prints each shown TextView with text, marking disabled
	 * ones.
	 */
	private static void print(View view)
	{
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
		{
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText() + (view.isEnabled() ? "" : " (disabled)"));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			print(((ViewGroup) view).getChildAt(i));
		}
	}
}
