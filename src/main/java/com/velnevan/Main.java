/*
 * Runs the taxi client's main screen. onCreate wires the map, buttons and dialogs, restores the
 * saved server domain and starts the Pinger foreground service. Shared state sits in public
 * statics, so Pinger, the adapters and the markers read and write the same fields. The start point
 * (slat/slon) comes from the GPS button or a saved address, and the end point (elat/elon) from the
 * map centre; updateLocation redraws every marker from these and from cars. The send button sets
 * laststatus to order or cancel, which DownloadWebPageTask sends. Start addresses are kept as JSON
 * in addresses.dat and listed again by loadLastAddresses.
 */
package com.velnevan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.toolbox.JsonArrayRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * The launcher screen: the map, the order controls and the dialogs. Pinger, the adapters and the
 * markers reach the app through these statics.
 */
public class Main extends Activity
{
	/**
	 * Host the client talks to, restored from preferences in onCreate and replaced when a company
	 * is picked in showCompanies; empty until one is chosen.
	 */
	public static String domain = "";
	public static String domainPrefix = "";
	/**
	 * Suffix that translate appends to resource keys; onCreate only ever sets bg or en.
	 */
	public static String language = "en";
	public static String simSerialNumber = null;
	/**
	 * Status sent with the next server request: order or cancel from the send button, or rateN
	 * from showRating.
	 */
	public static String laststatus = "";
	public static String lastalert = "";
	public static String lastChatLog = "";
	public static String lastDialogHtml = "";
	public static String chatLogRemember = "";
	public static String taxilabel = "";
	public static String taxipopup = "";
	public static String vl = "";
	/**
	 * Goes into the device description that the crash handler reports.
	 */
	public static Double version = 1.0;

	public static int pingtimeout = 5;
	public static int serverInterval = 15;
	public static int serverTime = 0;
	public static long lastPing = 0;

	public static boolean isActive = false;
	public static boolean haveGPS = false;
	public static boolean havetaxi = false;
	public static boolean chatNeedsUpdate = false;
	public static boolean playRing = false;

	/**
	 * Degrees: lat/lon is the latest GPS or picked fix, s* the start, e* the end, taxi* the
	 * assigned taxi. 0 stands for unset, which updateLocation and saveStartAddress test for.
	 */
	public static double lat, lon, slat, slon, elat, elon, taxilat, taxilon;
	public static GeoPoint location = null;
	/**
	 * One object per car, with number, lat and lon, drawn by updateLocation as TaxiMarkers.
	 */
	public static JSONArray cars = new JSONArray();

	public static ArrayList<Addresses> addrArray = new ArrayList<Addresses>();
	/**
	 * The synchronized wrapper locks each single call. DownloadAudio adds names here when a fetch
	 * fails, and processAudioMessages retries them.
	 */
	public static List<String> audioMessages = Collections.synchronizedList(new ArrayList<String>());

	public static SharedPreferences sharedPref;
	public static Handler handler;
	public static MCrypt mcrypt;
	public static MediaPlayer mp, bgRing;

	public static MapView mapView;
	public static IMapController mapController;
	public static TextView startText, endText, sendText, companyText, chatBtnText;
	public static Button startBtn, endBtn, gpsBtn, detailsBtn, viberbtn;
	public static ImageButton sendBtn, chatBtn;
	public static ListView addressesList, lastAddressesList;
	public static AddressesCustomAdapter addressesAdapter;

	public static AlertDialog.Builder builder;
	public static AlertDialog alert, gpsDialog;
	public static Dialog dialog;
	public static ProgressDialog progressDialog;

	/**
	 * The live activity, set in onCreate; translate, the dialogs and getContext all depend on
	 * onCreate having run.
	 */
	private static Main context;
	static Geocoder geocoder;
	private static TextView chatView;
	private static AlertDialog chatDialog, companiesDialog, ratingDialog;

	// Keeps the GPS provider's last known fix current; checkGPSLocation reads it
	private static final LocationListener gpsListener = new LocationListener()
	{
		// Left empty: readings are taken back through getLastKnownLocation in checkGPSLocation.
		@Override
		public void onLocationChanged(Location fix)
		{
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this;

		// Installed first so that a crash later in onCreate is already caught. The last argument
		// is a one-line description of maker, model, Android release, app name and version.
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(getFilesDir().getAbsolutePath(), getString(R.string.crash_url),
				Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + ", " + getString(R.string.app_name) + " " + version));

		sharedPref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		// commit writes synchronously, so the flag is 0 on disk before the screen is built.
		sharedPref.edit().putString("exitPressed", "0").commit();
		domain = sharedPref.getString("domain", "");

		// The folder playAudioMessage looks in for clips; mkdirs does nothing when it already
		// exists.
		new File(getFilesDir(), "AudioRecorder").mkdirs();

		// Pinger and DownloadWebPageTask talk to the server on the main thread
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

		// Posts made from any thread run on the UI thread.
		handler = new Handler(Looper.getMainLooper());
		mcrypt = new MCrypt();
		geocoder = new Geocoder(this);
		// Every locale other than Bulgarian falls back to English, so translate needs only _bg and
		// _en keys.
		language = Locale.getDefault().getLanguage().equals("bg") ? "bg" : "en";

		// osmdroid sends this value as the User-Agent of its tile downloads.
		Configuration.getInstance().setUserAgentValue(getPackageName());
		setContentView(R.layout.main);

		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setMultiTouchControls(true);
		mapController = mapView.getController();
		mapController.setZoom(16.0);

		companyText = (TextView) findViewById(R.id.companyText);
		startText = (TextView) findViewById(R.id.startText);
		endText = (TextView) findViewById(R.id.endText);
		sendText = (TextView) findViewById(R.id.sendText);
		chatBtnText = (TextView) findViewById(R.id.chatBtnText);
		startBtn = (Button) findViewById(R.id.startBtn);
		endBtn = (Button) findViewById(R.id.endBtn);
		gpsBtn = (Button) findViewById(R.id.gpsBtn);
		detailsBtn = (Button) findViewById(R.id.detailsBtn);
		viberbtn = (Button) findViewById(R.id.viberbtn);
		sendBtn = (ImageButton) findViewById(R.id.sendBtn);
		chatBtn = (ImageButton) findViewById(R.id.chatBtn);
		lastAddressesList = (ListView) findViewById(R.id.lastAddresses);

		startBtn.setText(translate("start_"));
		endBtn.setText(translate("end_"));
		gpsBtn.setText(translate("gps_"));
		detailsBtn.setText(translate("details_"));
		chatBtnText.setText(translate("chat_"));
		sendBtn.setImageResource(language.equals("bg") ? R.drawable.btn_porychai : R.drawable.btn_porychai_en);
		// The tag records what the next tap does: FALSE orders, TRUE cancels. It starts at FALSE.
		sendBtn.setTag(Boolean.FALSE);

		// Built in code and shown inside dialog. Both this list and lastAddressesList index into
		// addrArray, so pickAddress serves either one.
		addressesList = new ListView(this);
		addressesAdapter = new AddressesCustomAdapter(this, R.layout.row, addrArray);
		addressesList.setItemsCanFocus(false);
		addressesList.setAdapter(addressesAdapter);
		addressesList.setOnItemClickListener((a, v, i, id) -> pickAddress(i));
		lastAddressesList.setOnItemClickListener((a, v, i, id) -> pickAddress(i));
		dialog = new AlertDialog.Builder(this).setTitle(translate("start_")).setView(addressesList).create();

		sendBtn.setOnClickListener(v ->
		{
			// An open order is cancelled, and saving is skipped, so a cancel never adds an
			// address.
			if ((Boolean) sendBtn.getTag())
			{
				laststatus = "cancel";
			}
			else
			{
				laststatus = "order";
				saveStartAddress();
			}
			// DownloadWebPageTask carries laststatus to the server.
			new DownloadWebPageTask().execute();
		});

		startBtn.setOnClickListener(v ->
		{
			// Read from the file again on each tap, so new orders and deletions show up.
			loadLastAddresses();
			addressesAdapter.notifyDataSetChanged();
			dialog.show();
		});

		endBtn.setOnClickListener(v ->
		{
			// The end point is whatever the map is centred on; no address is looked up for it.
			GeoPoint centre = (GeoPoint) mapView.getMapCenter();
			elat = centre.getLatitude();
			elon = centre.getLongitude();
			updateLocation();
		});

		gpsBtn.setOnClickListener(v ->
		{
			checkGPSLocation();
			// No fix at all: the start point and the send button stay as they were.
			if (location == null)
			{
				return;
			}
			slat = lat;
			slon = lon;
			// Street line from the Geocoder, or the coordinate text, e.g. 42.7, 23.3.
			startText.setText(addressOf(lat, lon));
			mapController.animateTo(location);
			sendBtn.setEnabled(true);
			updateLocation();
		});

		detailsBtn.setOnClickListener(v -> showInfo(taxipopup, true));
		chatBtn.setOnClickListener(v -> showAndUpdateChat());
		viberbtn.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(vl))));

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(translate("loading_"));
		progressDialog.setCancelable(false);
		progressDialog.show();

		gpsDialog = new AlertDialog.Builder(this)
				.setMessage(translate("gpsoff_"))
				.setPositiveButton(translate("yes_"), (d, w) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
				.setNegativeButton(translate("no_"), null)
				.create();

		// The grant comes back asynchronously, so the location and SIM reads below may still fail
		// on this first run; onResume retries the SIM read.
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				|| checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
		{
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS }, 1);
		}

		// Centres on the last known fix when one exists; otherwise the map keeps its default
		// centre.
		checkGPSLocation();
		if (location != null)
		{
			mapController.setCenter(location);
		}

		// Pinger is started as a foreground service here and stopped only in onBackPressed.
		Intent pinger = new Intent(this, Pinger.class);
		pinger.setAction(Pinger.ACTION_START_FOREGROUND_SERVICE);
		ContextCompat.startForegroundService(this, pinger);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		isActive = true;

		// Read here, so that it is there once the permission asked for in onCreate is granted
		if (simSerialNumber == null)
		{
			try
			{
				// Stays null while the permission is missing, so a later onResume tries again.
				simSerialNumber = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSimSerialNumber();
			}
			catch (SecurityException ignored)
			{
			}
		}
	}

	@Override
	protected void onPause()
	{
		// Cleared before super.onPause, so anything checking isActive sees the screen as gone from
		// this point.
		isActive = false;
		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		// Stops polling before finishing, so leaving with Back ends the service as well.
		Intent pinger = new Intent(this, Pinger.class);
		pinger.setAction(Pinger.ACTION_STOP_FOREGROUND_SERVICE);
		startService(pinger);
		finish();
	}

	public static Context getContext()
	{
		return context;
	}

	/** The string resource key + language, e.g. m22_bg or m22_en */
	public static String translate(String key)
	{
		// For example start_ plus en gives start_en. getIdentifier returns 0 for an unknown key
		// and getString then throws, so every key used must exist in both languages.
		Resources res = context.getResources();
		return res.getString(res.getIdentifier(key + language, "string", context.getPackageName()));
	}

	public static void checkGPSLocation()
	{
		LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
		// Only says whether the provider is switched on, not whether a fix exists.
		haveGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		try
		{
			if (haveGPS)
			{
				// Asks for a fix every 5 s with no minimum distance, which keeps the last known
				// location fresh. Passing the same listener again replaces the earlier request
				// instead of adding one.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, gpsListener);
			}
			// Read even when GPS is off, so an older fix can still set location.
			Location fix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// With no fix, lat, lon and location keep their previous values.
			if (fix != null)
			{
				lat = fix.getLatitude();
				lon = fix.getLongitude();
				location = new GeoPoint(lat, lon);
			}
		}
		catch (SecurityException ignored)
		{
		}
	}

	/** The street address of a point from the Geocoder, or its coordinates when it finds none */
	private static String addressOf(double pointLat, double pointLon)
	{
		try
		{
			// Asks for at most one result. An IOException or an answer with no address line falls
			// through to the coordinate text.
			List<Address> found = geocoder.getFromLocation(pointLat, pointLon, 1);
			if (found != null && !found.isEmpty() && found.get(0).getAddressLine(0) != null)
			{
				return found.get(0).getAddressLine(0);
			}
		}
		catch (IOException ignored)
		{
		}
		return pointLat + ", " + pointLon;
	}

	/** Takes the saved address at this row as the start point */
	private static void pickAddress(int i)
	{
		// Row i is read from addrArray. parseDouble throws if a saved coordinate is not numeric.
		Addresses picked = addrArray.get(i);
		lat = Double.parseDouble(picked.getLat());
		lon = Double.parseDouble(picked.getLon());
		location = new GeoPoint(lat, lon);
		mapController.animateTo(location);

		slat = lat;
		slon = lon;
		startText.setText(picked.getAddress());
		sendBtn.setEnabled(true);
		updateLocation();
		endBtn.setEnabled(true);

		// A pick from lastAddressesList arrives with the dialog closed, so it is dismissed only
		// when open.
		if (dialog.isShowing())
		{
			dialog.dismiss();
		}
	}

	/** Adds the start point to addresses.dat, in the form AddressesCustomAdapter reads */
	private static void saveStartAddress()
	{
		// A zero coordinate or empty text counts as no start point, so nothing is written.
		if (slat == 0 || slon == 0 || startText.getText().length() == 0)
		{
			return;
		}
		// Duplicates are compared as text. Both saved and new values come from Double.toString,
		// e.g. 42.69 becomes "42.69", so the same point matches.
		String startLat = Double.toString(slat);
		String startLon = Double.toString(slon);
		try
		{
			String loaded = addressesAdapter.ReadSettings("addresses.dat");
			// A blank file starts a new object. Unparsable JSON throws into the catch below, so
			// the file is left as it was.
			JSONObject saved = loaded.trim().isEmpty() ? new JSONObject() : new JSONObject(loaded);
			JSONArray addresses = saved.optJSONArray("addresses");
			if (addresses == null)
			{
				addresses = new JSONArray();
				saved.put("addresses", addresses);
			}
			// The same lat and lon already saved: the first entry and its text are kept and
			// nothing is written.
			for (int i = 0; i < addresses.length(); i++)
			{
				JSONObject entry = addresses.getJSONObject(i);
				if (entry.optString("lat").equals(startLat) && entry.optString("lon").equals(startLon))
				{
					return;
				}
			}
			JSONObject entry = new JSONObject();
			entry.put("lat", startLat);
			entry.put("lon", startLon);
			entry.put("address", startText.getText().toString());
			addresses.put(entry);
			// Writes the whole object back, e.g.
			// {"addresses":[{"lat":"42.69","lon":"23.32","address":"..."}]}.
			addressesAdapter.WriteSettings(saved, "addresses.dat");
		}
		catch (JSONException | IOException ignored)
		{
		}
	}

	public static void loadLastAddresses()
	{
		// Cleared first, so a missing, empty or broken file leaves the list empty rather than
		// stale. Entries read before a bad one still stay.
		addrArray.clear();
		try
		{
			// getJSONArray throws when the addresses key is absent, and that is treated like an
			// empty file.
			JSONArray addresses = new JSONObject(addressesAdapter.ReadSettings("addresses.dat")).getJSONArray("addresses");
			for (int i = 0; i < addresses.length(); i++)
			{
				JSONObject entry = addresses.getJSONObject(i);
				addrArray.add(new Addresses(entry.getString("lat"), entry.getString("lon"), entry.getString("address")));
			}
		}
		catch (JSONException ignored)
		{
		}
		// A fresh adapter on each call, built over the same addrArray that the dialog's adapter
		// shows.
		lastAddressesList.setAdapter(new LastAddressesAdapter(context, addrArray));
	}

	/** Redraws the start, end and taxi markers and one TaxiMarker per car */
	public static void updateLocation()
	{
		// Every overlay is removed and rebuilt, so repeated calls never stack markers.
		mapView.getOverlays().clear();

		// Both coordinates must be nonzero to count as set. A western start such as -74.01 is
		// still drawn.
		if (slat != 0 && slon != 0)
		{
			addMarker(new CustomMarker(mapView, "A"), slat, slon, startText.getText().toString());
		}
		if (elat != 0 && elon != 0)
		{
			addMarker(new CustomMarker(mapView, "B"), elat, elon, endText.getText().toString());
		}
		if (havetaxi)
		{
			addMarker(new CustomMarker(mapView, taxilabel), taxilat, taxilon, taxipopup);
		}

		for (int i = 0; i < cars.length(); i++)
		{
			// optJSONObject gives null for entries that are not objects, and those are skipped.
			JSONObject car = cars.optJSONObject(i);
			if (car != null)
			{
				TaxiMarker taxi = new TaxiMarker(mapView, car.optString("number"));
				// A missing lat or lon becomes NaN through optDouble.
				taxi.setPosition(new GeoPoint(car.optDouble("lat"), car.optDouble("lon")));
				mapView.getOverlays().add(taxi);
			}
		}

		// Forces a redraw, since the overlay list changed underneath the view.
		mapView.invalidate();
	}

	private static void addMarker(CustomMarker marker, double markerLat, double markerLon, String snippet)
	{
		marker.setPosition(new GeoPoint(markerLat, markerLon));
		marker.setInfoWindow(new CustomInfoWindow(mapView));
		marker.setSnippet(snippet);
		mapView.getOverlays().add(marker);
	}

	public static void bringToFront()
	{
		// Sends the notification only while the service instance exists; otherwise nothing
		// happens.
		if (Pinger.pingerService != null)
		{
			Pinger.pingerService.sendNotification(translate("notify_"), R.drawable.ic_launcher);
		}
	}

	/** Shows the chat log, with its audio links, and rings once when a new message came */
	public static void showAndUpdateChat()
	{
		// Cleared here because the dialog is about to show the current log.
		chatNeedsUpdate = false;
		// Built once and reused; later calls only replace the text and show it again.
		if (chatDialog == null)
		{
			chatView = new TextView(context);
			// Taps on the text go through AudioLink, which is how a tapped clip link reaches
			// playback.
			chatView.setMovementMethod(AudioLink.getInstance());
			ScrollView scroll = new ScrollView(context);
			scroll.addView(chatView);
			chatDialog = new AlertDialog.Builder(context).setTitle(translate("chat_")).setView(scroll).create();
		}
		// ImageGetter resolves the img tags in the log, such as audio.png.
		chatView.setText(Html.fromHtml(chatLogRemember, new ImageGetter(), null));
		chatDialog.show();

		if (playRing)
		{
			playRing = false;
			if (bgRing != null)
			{
				// The previous ring is released first, so only one ring player is held.
				bgRing.release();
			}
			bgRing = MediaPlayer.create(context, R.raw.bgring);
			bgRing.start();
		}
	}

	/** Plays a clip from files/AudioRecorder and marks it as playing in the chat log; fetches it first when it is not stored */
	public static void playAudioMessage(final String name)
	{
		File clip = new File(context.getFilesDir(), "AudioRecorder" + File.separator + name);
		if (!clip.exists())
		{
			new DownloadAudio().execute(name, "play");
			return;
		}

		// These match the HTML right after a clip link, e.g. hello.wav' ><img src='audio.png'.
		// Swapping audio.png for audioon.png marks the clip as playing, and the completion
		// listener swaps it back.
		final String off = name + "' ><img src='audio.png'";
		final String on = name + "' ><img src='audioon.png'";
		try
		{
			// Released first, so a new clip stops the one already playing.
			if (mp != null)
			{
				mp.release();
			}
			mp = new MediaPlayer();
			mp.setDataSource(clip.getAbsolutePath());
			mp.prepare();
			mp.setOnCompletionListener(player ->
			{
				chatLogRemember = chatLogRemember.replace(on, off);
				chatNeedsUpdate = true;
			});
			mp.start();

			// Reached only after start succeeds; an IOException from setDataSource or prepare
			// leaves the log unchanged.
			chatLogRemember = chatLogRemember.replace(off, on);
			chatNeedsUpdate = true;
		}
		catch (IOException ignored)
		{
		}
	}

	/** Fetches again the clips whose download failed */
	public static void processAudioMessages()
	{
		// The copy is taken and the list cleared before looping. A download that fails again adds
		// its name back, and that waits for the next call instead of growing this loop.
		ArrayList<String> waiting = new ArrayList<String>(audioMessages);
		audioMessages.clear();
		for (String name : waiting)
		{
			// Passes "" where playAudioMessage passes "play".
			new DownloadAudio().execute(name, "");
		}
	}

	/** Lists the companies from the companies_url setting; the one picked becomes the domain polled */
	public static void showCompanies()
	{
		// Ignored while the list is already open, so repeated polls don't stack dialogs.
		if (companiesDialog != null && companiesDialog.isShowing())
		{
			return;
		}

		// Volley delivers the response on the main thread. With a null error listener, a failed
		// fetch shows nothing and leaves domain unchanged.
		AppController.getInstance().getRequestQueue().add(new JsonArrayRequest(context.getString(R.string.companies_url), response ->
		{
			final ArrayList<Companies> companies = new ArrayList<Companies>();
			for (int i = 0; i < response.length(); i++)
			{
				JSONObject company = response.optJSONObject(i);
				// A missing field becomes an empty string through optString.
				companies.add(new Companies(company.optString("title"), company.optString("image"), company.optString("domain")));
			}

			ListView list = new ListView(context);
			list.setAdapter(new CompaniesListAdapter(context, companies));
			list.setOnItemClickListener((a, v, i, id) ->
			{
				domain = companies.get(i).getDomain();
				// Saved so that onCreate restores the same company on the next launch.
				sharedPref.edit().putString("domain", domain).commit();
				companyText.setText(companies.get(i).getTitle());
				companiesDialog.dismiss();
			});
			// The assignment happens before any row can be tapped, so the click handler above can
			// dismiss it. It also feeds the guard at the top.
			companiesDialog = new AlertDialog.Builder(context).setTitle(translate("companies_")).setView(list).show();
		}, null));
	}

	public static void showAlert(String text)
	{
		showInfo(text, false);
	}

	public static void showInfo(String text, boolean html)
	{
		// With html true, tags in text are rendered; otherwise the text is shown literally.
		new AlertDialog.Builder(context).setMessage(html ? Html.fromHtml(text) : text).setPositiveButton(android.R.string.ok, null).show();
	}

	public static void showDialog(String title, String html)
	{
		new AlertDialog.Builder(context).setTitle(title).setMessage(Html.fromHtml(html)).setPositiveButton(android.R.string.ok, null).show();
	}

	/** Asks for stars; they go to the server as the next ping's status */
	public static void showRating()
	{
		// Ignored while a rating dialog is already open.
		if (ratingDialog != null && ratingDialog.isShowing())
		{
			return;
		}

		final RatingBar stars = new RatingBar(context);
		stars.setNumStars(5);
		// Whole stars only, so OK sends e.g. rate4, or rate0 when none was chosen.
		stars.setStepSize(1);
		LinearLayout box = new LinearLayout(context);
		box.setGravity(Gravity.CENTER);
		box.addView(stars);

		ratingDialog = new AlertDialog.Builder(context)
				.setTitle(translate("rate_"))
				.setView(box)
				.setPositiveButton(android.R.string.ok, (d, w) -> laststatus = "rate" + (int) stars.getRating())
				.show();
	}

	/** Shows the Viber button for the link the server sent (Pinger keeps it in vl) */
	public static void toggleViber()
	{
		// Only made visible; nothing here hides it again.
		viberbtn.setVisibility(View.VISIBLE);
	}
}
