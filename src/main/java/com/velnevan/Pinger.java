/*
 * Runs as an Android started service that, on each start command, polls a server for the current
 * order state and pushes the reply into the static fields and widgets held by Main. Each
 * onStartCommand call does this work only when Main.lastPing is older than Main.pingtimeout. The
 * request is built from the device key, language, last status and optional start coordinates,
 * encrypted, and sent over HTTP; the reply is decrypted and parsed as JSON, then drives text
 * fields, button states, coordinates, alerts, chat and dialogs. Start and stop actions add or
 * remove an ongoing notification together with wake and Wi-Fi locks, and onDestroy cancels
 * notifications and releases the locks. State is shared mostly through Main's static members, the
 * exitPressed preference and the static pingerService reference.
 */
package com.velnevan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class Pinger extends Service
{
    /**
     * Intent action matched in onStartCommand; it posts the status notification and acquires the
     * wake and Wi-Fi locks.
     */
    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    /**
     * Intent action matched in onStartCommand; it records the exit flag, removes the notifications
     * and stops the service.
     */
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
    /**
     * Channel for the status notification, which is always posted under id 1.
     */
    public static String chanId = "andromix_service";
    /**
     * Channel for message notifications from sendNotification, which are posted under id 2.
     */
    public static String schanId = "andromix_sound_service";

    /**
     * Set by the constructor to the most recent instance. onDestroy passes it as the context to
     * NotificationManagerCompat, so it must be non-null whenever the service is destroyed.
     */
    public static Pinger pingerService = null;

    /**
     * Static, so a lock acquired by one instance is still reachable from releaseLocks in a later
     * one. startForegroundService replaces it on each call, after releasing the old one.
     */
    public static PowerManager.WakeLock wl = null;

    /**
     * Created and acquired in startForegroundService, and released in releaseLocks.
     */
    public WifiManager.WifiLock wifiLock;


    public Pinger()
    {
        // Publishes the instance as soon as it exists, before onCreate, so static callers can
        // reach it.
        pingerService = this;
    }

    /**
     * Every path returns START_STICKY except the exit-pressed case, which returns
     * START_NOT_STICKY. As a result, the system recreates the service after killing it unless the
     * user has chosen to exit.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each delivery first calls onTaskRemoved, which issues a further startService for this
        // class with no action. A running service receives that as another onStartCommand, and the
        // lastPing check below decides whether that delivery does any work.
        onTaskRemoved(intent);

        // A restarted sticky service is given a null intent, and the restart request from
        // onTaskRemoved carries no action, so both cases skip the switch.
        if (intent != null)
        {
            String action = intent.getAction();

            if (action != null)
            {
                switch (action)
                {
                    case ACTION_START_FOREGROUND_SERVICE:
                        // false selects the coloured icon; the flag is only read in the pre-26
                        // branch of startForegroundService.
                        startForegroundService(false);
                        break;
                    case ACTION_STOP_FOREGROUND_SERVICE:
                        stopForegroundService();
                        break;
                }
             }
        }
        
        // Times are in whole seconds. For example, with pingtimeout 5 and a current time of 1000,
        // the tick proceeds only if lastPing is below 995; otherwise the delivery returns
        // START_STICKY without polling.
        if (Main.lastPing < (System.currentTimeMillis() / 1000) - Main.pingtimeout)
        {
            // stopForegroundService writes "1" here. Once it is set, the next due tick stops the
            // service and asks the system not to recreate it.
            if (Main.sharedPref.getString("exitPressed", "0").equals("1"))
            {
                stopSelf();
                return START_NOT_STICKY;
            }

            // Stamped before any of the work below, so the interval is measured from the start of
            // this tick whether or not the request succeeds.
            Main.lastPing = System.currentTimeMillis() / 1000;

            // Set when a chat reply with new content arrives, so the chat view is refreshed on the
            // tick after the one that received it.
            if (Main.chatNeedsUpdate)
            {
                Main.showAndUpdateChat();
            }

            // serverTime only grows here, by 5 per due tick while the progress dialog is up. A
            // reply carrying "key" resets it to 0.
            if (Main.progressDialog.isShowing())
            {
                Main.serverTime += 5;
            }

            // Fallback for a server that has not answered. With serverInterval 20, the fifth
            // unanswered tick reaches 25, which is greater than 20; the fourth reaches only 20 and
            // does not trigger. The fallback dismisses the progress dialog, loads stored
            // addresses, clicks the GPS button, and shows the GPS dialog if there is no fix.
            if (Main.serverTime > Main.serverInterval)
            {
                if (Main.progressDialog.isShowing())
                {
                    Main.progressDialog.dismiss();

                    Main.loadLastAddresses();

                    // Posted through Main.handler rather than run directly, like every dialog and
                    // GPS call in this method.
                    Main.handler.post(() -> Main.gpsBtn.performClick());

                    if (!Main.haveGPS)
                    {
                        Main.handler.post(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                Main.gpsDialog.show();
                            }
                        });
                    }
                }

                // Reset even when the progress dialog was not showing, so the companies list is
                // refreshed at most once per overrun.
                Main.serverTime = 0;

                Main.showCompanies();
            }

            // GPS state is re-checked on every due tick, before the dialog is shown or dismissed
            // below.
            Main.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Main.checkGPSLocation();
                }
            });

            // While no progress dialog is up, the GPS dialog follows Main.haveGPS: it is shown
            // without a fix and dismissed once a fix exists.
            if (!Main.progressDialog.isShowing())
            {
                if (!Main.haveGPS)
                {
                    Main.handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Main.gpsDialog.show();
                        }
                    });
                }
                else
                {
                    if (Main.gpsDialog.isShowing())
                    {
                        Main.handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Main.gpsDialog.dismiss();
                            }
                        });
                    }
                }
            }

            // Also dismisses the GPS dialog while the progress dialog is still showing, a case the
            // block above skips.
            if (Main.gpsDialog.isShowing() && Main.haveGPS)
            {
                Main.handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Main.gpsDialog.dismiss();
                    }
                });
            }

            // Without a domain there is nothing to poll; returning START_STICKY keeps later
            // deliveries trying.
            if (Main.domain.equals(""))
            {
                return START_STICKY;
            }

            // The device key is required for the request body, so polling waits until it is known.
            if (Main.simSerialNumber == null)
            {
                return START_STICKY;
            }

            // Audio messages are handled on every due tick once the domain and key are known,
            // before the network request.
            Main.processAudioMessages();

            // If encryption throws, auth stays empty and the request goes to the bare order path.
            String auth = "";
            try
            {
                // Zero in either start coordinate is treated as "no start point", and lat and lon
                // are then left out of the body. Values are inserted as plain text between quotes.
                if (Main.slat != 0 && Main.slon != 0 && !Main.startText.getText().equals(""))
                {
                    // The encrypted bytes are hex-encoded so they can travel as one URL path
                    // segment.
                    auth = Main.mcrypt.bytesToHex(Main.mcrypt.encrypt("{\"key\":\"" + Main.simSerialNumber + "\",\"lang\":\"" + Main.language + "\",\"status\":\"" + Main.laststatus + "\",\"lat\":\"" + Double.toString(Main.slat) + "\",\"lon\":\"" + Double.toString(Main.slon) + "\"}"));
                }
                else
                {
                    auth = Main.mcrypt.bytesToHex(Main.mcrypt.encrypt("{\"key\":\"" + Main.simSerialNumber + "\",\"lang\":\"" + Main.language + "\",\"status\":\"" + Main.laststatus + "\"}"));
                }
            }
            catch (Exception ignored)
            {
            }

            String response = "";
            // A new client is made for each tick and shut down below after the request, whether it
            // succeeded or failed.
            HttpClient httpClient = new DefaultHttpClient();

            try
            {
                String getURL = "http://" + Main.domain + "/clients/mobileorder/order/" + auth;
                HttpGet httpGet = new HttpGet(getURL);
                HttpResponse responseGet = httpClient.execute(httpGet);
                HttpEntity resEntityGet = responseGet.getEntity();
                // The body is read one byte at a time into a buffer that starts at 50 bytes and
                // grows as needed. It is decoded with the platform default charset. Any exception
                // leaves response empty.
                if (resEntityGet != null)
                {
                    InputStream inputStream = responseGet.getEntity().getContent();
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                    ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(50);
                    int current = 0;
                    while ((current = bufferedInputStream.read()) != -1)
                    {
                        byteArrayBuffer.append((byte) current);
                    }
                    response = new String(byteArrayBuffer.toByteArray());
                }
            }
            catch (Exception ignored)
            {

            }
            // Sits outside the try, so connections are released even when execute or reading
            // throws.
            httpClient.getConnectionManager().shutdown();

            String decrypted = "";
            try
            {
                // An empty or unreadable response makes decrypt throw or yield text that is not
                // JSON. In either case data stays null, and nothing below runs.
                decrypted = new String(Main.mcrypt.decrypt(response));
            }
            catch (Exception ignored)
            {
            }

            JSONObject data = null;
            try
            {
                // When data is null, serverTime is not reset, so the fallback above keeps counting
                // toward serverInterval.
                data = new JSONObject(decrypted);
            }
            catch (Throwable ignored)
            {
            }

            if (data != null)
            {
                // A reply counts as valid only when it carries "key". It then closes the progress
                // dialog and resets serverTime, which stops the fallback from firing while the
                // server answers.
                if (data.has("key"))
                {
                    if (Main.progressDialog.isShowing())
                    {
                        Main.progressDialog.dismiss();
                        Main.loadLastAddresses();
                    }

                    Main.serverTime = 0;

                    // Catches the JSONException from the unguarded reads of order, taxilat,
                    // taxilon, slat and slon. Such an exception skips every later field and
                    // Main.updateLocation.
                    try
                    {
                        // For saddr, eaddr and msg, an empty value leaves the current field text
                        // in place; only non-empty values are written.
                        if (data.has("saddr"))
                        {
                            try
                            {
                                if (!data.getString("saddr").equals(""))
                                {
                                    if (!Main.startText.getText().equals(data.getString("saddr")))
                                    {
                                        Main.startText.setText(data.getString("saddr"));
                                    }
                                }
                            }
                            catch (JSONException ignored)
                            {

                            }
                        }

                        if (data.has("eaddr"))
                        {
                            try
                            {
                                if (!data.getString("eaddr").equals(""))
                                {
                                    if (!Main.endText.getText().equals(data.getString("eaddr")))
                                    {
                                        Main.endText.setText(data.getString("eaddr"));
                                    }
                                }
                            }
                            catch (JSONException ignored)
                            {

                            }
                        }

                        if (data.has("msg"))
                        {
                            try
                            {
                                if (!data.getString("msg").equals(""))
                                {
                                    if (!Main.sendText.getText().equals(data.getString("msg")))
                                    {
                                        Main.sendText.setText(data.getString("msg"));
                                    }
                                }
                            }
                            catch (JSONException ignored)
                            {

                            }
                        }

                        // For b1s, b2s, bds and bss, "1" enables the button and any other value
                        // disables it. An absent key leaves the button as it was.
                        if (data.has("b1s"))
                        {
                            try
                            {
                                if (data.getString("b1s").equals("1"))
                                {
                                    Main.startBtn.setEnabled(true);
                                }
                                else
                                {
                                    Main.startBtn.setEnabled(false);
                                }
                            }
                            catch (JSONException ignored)
                            {

                            }
                        }

                        if (data.has("b2s"))
                        {
                            try
                            {
                                if (data.getString("b2s").equals("1"))
                                {
                                    Main.endBtn.setEnabled(true);
                                }
                                else
                                {
                                    Main.endBtn.setEnabled(false);
                                }
                            }
                            catch (JSONException ignored)
                            {

                            }
                        }

                        if (data.has("bds"))
                        {
                            try
                            {
                                if (data.getString("bds").equals("1"))
                                {
                                    Main.detailsBtn.setEnabled(true);
                                }
                                else
                                {
                                    Main.detailsBtn.setEnabled(false);
                                }
                            }
                            catch (JSONException ignored)
                            {

                            }
                        }

                        if (data.has("bss"))
                        {
                            try
                            {
                                if (data.getString("bss").equals("1"))
                                {
                                    Main.sendBtn.setEnabled(true);
                                }
                                else
                                {
                                    Main.sendBtn.setEnabled(false);
                                }
                            }
                            catch (JSONException ignored)
                            {

                            }
                        }

                        // A non-empty value equal to the fixed label sets the btn_otmeni image and
                        // tag true. Any other value, including an empty one, sets the btn_porychai
                        // image and tag false. The "_en" variants are chosen whenever the language
                        // is not "bg", and the Boolean tag records which of the two images is set.
                        if (data.has("b3s"))
                        {
                            try
                            {
                                if (!data.getString("b3s").equals(""))
                                {
                                    if ("ОТМЕНИ".equals(data.getString("b3s"))) {
                                        if (Main.language.equals("bg")) {
                                            Main.sendBtn.setImageResource(R.drawable.btn_otmeni);
                                        }
                                        else {
                                            Main.sendBtn.setImageResource(R.drawable.btn_otmeni_en);
                                        }
                                        Main.sendBtn.setTag(new Boolean(true));
                                    } else {
                                        if (Main.language.equals("bg")) {
                                            Main.sendBtn.setImageResource(R.drawable.btn_porychai);
                                        }
                                        else {
                                            Main.sendBtn.setImageResource(R.drawable.btn_porychai_en);
                                        }
                                        Main.sendBtn.setTag(new Boolean(false));
                                    }
                                }
                                else {
                                    if (Main.language.equals("bg")) {
                                        Main.sendBtn.setImageResource(R.drawable.btn_porychai);
                                    }
                                    else {
                                        Main.sendBtn.setImageResource(R.drawable.btn_porychai_en);
                                    }
                                    Main.sendBtn.setTag(new Boolean(false));
                                }
                            } catch (JSONException ignored) {

                            }
                        }

                        // Runs after bss, so status "1" re-enables sendBtn even if bss just
                        // disabled it; other statuses never disable it. The stored laststatus is
                        // sent in the next request body.
                        if (data.has("status"))
                        {
                            try
                            {
                                if (!data.getString("status").equals(""))
                                {
                                    if ( data.getString("status").equals("1") )
                                    {
                                        Main.sendBtn.setEnabled(true);
                                    }

                                    if (!Main.laststatus.equals(data.getString("status")))
                                    {
                                        Main.laststatus = data.getString("status");
                                    }
                                }
                            }
                            catch (JSONException ignored)
                            {

                            }
                        }

                        if (data.has("title"))
                        {
                            try
                            {
                                if (!data.getString("title").equals(""))
                                {
                                    // An empty title keeps the previous company text.
                                    Main.companyText.setText(data.getString("title"));
                                }
                            }
                            catch (JSONException ignored)
                            {

                            }
                        }

                        // A non-empty chat log that differs from the last one brings the app to
                        // the front, sets playRing, and stores the log for the next tick's chat
                        // refresh. lastChatLog is updated on every non-empty value.
                        if (data.has("chat"))
                        {
                            try
                            {
                                if (!data.getString("chat").equals(""))
                                {
                                    String chatLog = data.getString("chat");

                                    if (Main.lastChatLog.equals(chatLog) == false)
                                    {
                                        Main.bringToFront();

                                        Main.chatLogRemember = chatLog;
                                        Main.chatNeedsUpdate = true;
                                        Main.playRing = true;
                                    }

                                    Main.lastChatLog = chatLog;
                                }
                            }
                            catch (JSONException ignored)
                            {

                            }
                        }

                        if (data.has("alert"))
                        {
                            try
                            {
                                if (!data.getString("alert").equals(""))
                                {
                                    // Alerts containing the fixed substring never ring or show.
                                    // They are still stored in lastalert below, so a later
                                    // identical alert stays silent as well.
                                    if (!data.getString("alert").contains("испечер"))
                                    {
                                        if (!Main.lastalert.equals(data.getString("alert")))
                                        {
                                            Main.playRing = true;

                                            // Stops and releases the previous player before
                                            // creating a new one, so only one player is held at a
                                            // time.
                                            if (Main.bgRing != null)
                                            {
                                                if (Main.bgRing.isPlaying())
                                                {
                                                    Main.bgRing.stop();
                                                }

                                                Main.bgRing.release();
                                            }

                                            Main.bgRing = MediaPlayer.create(Main.getContext(), R.raw.bgring);
                                            Main.bgRing.setLooping(false);
                                            Main.bgRing.start();

                                            Main.bringToFront();

                                            Main.showAlert(data.getString("alert"));
                                        }
                                    }

                                    Main.lastalert = data.getString("alert");
                                }
                            }
                            catch (JSONException ignored)
                            {

                            }
                        }

                        // Not guarded by has, so a reply without "order" throws and skips
                        // everything below. An empty order means no taxi, and the chat controls
                        // are hidden.
                        if (data.getString("order").equals(""))
                        {
                            Main.havetaxi = false;

                            Main.chatBtnText.setVisibility(View.INVISIBLE);
                            Main.chatBtn.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            // A taxi counts as assigned only when taxilat is non-empty. It then
                            // disables the start and end buttons, overriding b1s and b2s above,
                            // shows chat, and parses both the taxi and start coordinates.
                            if (!data.getString("taxilat").equals(""))
                            {
                                Main.havetaxi = true;

                                Main.startBtn.setEnabled(false);
                                Main.endBtn.setEnabled(false);

                                Main.chatBtnText.setVisibility(View.VISIBLE);
                                Main.chatBtn.setVisibility(View.VISIBLE);

                                Main.taxilat = Double.parseDouble(data.getString("taxilat"));
                                Main.taxilon = Double.parseDouble(data.getString("taxilon"));

                                Main.slat = Double.parseDouble(data.getString("slat"));
                                Main.slon = Double.parseDouble(data.getString("slon"));
                            }
                            else
                            {
                                Main.havetaxi = false;

                                Main.chatBtnText.setVisibility(View.INVISIBLE);
                                Main.chatBtn.setVisibility(View.INVISIBLE);
                            }
                        }

                        // elat and elon are each replaced only by a non-empty value, so an empty
                        // string keeps the last destination.
                        if (data.has("elat"))
                        {
                            try
                            {
                                if (!data.getString("elat").equals(""))
                                {
                                    if (Main.elat != Double.parseDouble(data.getString("elat")))
                                    {
                                        Main.elat = Double.parseDouble(data.getString("elat"));
                                    }
                                }
                            }
                            catch (JSONException ignored)
                            {

                            }
                        }

                        if (data.has("elon"))
                        {
                            try
                            {
                                if (!data.getString("elon").equals(""))
                                {
                                    if (Main.elon != Double.parseDouble(data.getString("elon")))
                                    {
                                        Main.elon = Double.parseDouble(data.getString("elon"));
                                    }
                                }
                            }
                            catch (JSONException ignored)
                            {

                            }
                        }

                        if (data.has("ver"))
                        {
                            try
                            {
                                if (!data.getString("ver").equals(""))
                                {
                                    // The reported version is only parsed; no update handling follows
                                    Main.version.doubleValue();
                                    Double.parseDouble(data.getString("ver"));
                                }
                            }
                            catch (JSONException ignored)
                            {

                            }
                        }

                        // taxilabel and taxipopup keep their previous values when the reply sends
                        // an empty string.
                        if (data.has("taxilabel"))
                        {
                            try
                            {
                                if (!data.getString("taxilabel").equals(""))
                                {
                                    Main.taxilabel = data.getString("taxilabel");
                                }
                            }
                            catch (JSONException ignored)
                            {

                            }
                        }

                        if (data.has("taxipopup"))
                        {
                            try
                            {
                                if (!data.getString("taxipopup").equals(""))
                                {
                                    Main.taxipopup = data.getString("taxipopup");
                                }
                            }
                            catch (JSONException ignored)
                            {

                            }
                        }

                        if (data.has("cars"))
                        {
                            try
                            {
                                // The car list is replaced whenever the key is present, including
                                // with an empty array.
                                Main.cars = data.getJSONArray("cars");
                            }
                            catch (JSONException ignored)
                            {

                            }
                        }

                        // The key's presence alone triggers the rating prompt, whatever its value,
                        // on every reply that carries it.
                        if (data.has("sendrates"))
                        {
                            Main.showRating();
                        }

                        if (data.has("dialog"))
                        {
                            try
                            {
                                if (!data.getString("dialog").equals(""))
                                {
                                    if (!Main.lastDialogHtml.equals(data.getString("dialog")))
                                    {
                                        // For example, "A##B" splits into two parts that are
                                        // passed to showDialog. "A" or "A##B##C" shows nothing,
                                        // but is still stored in lastDialogHtml, so it is not
                                        // retried.
                                        String[] messageText = data.getString("dialog").split("##");
                                        if (messageText.length == 2)
                                        {
                                            Main.showDialog(messageText[0], messageText[1]);
                                        }
                                    }

                                    Main.lastDialogHtml = data.getString("dialog");
                                }
                            }
                            catch (JSONException ignored)
                            {

                            }
                        }

                        if (data.has("vl"))
                        {
                            try
                            {
                                // A non-empty vl that differs from Main.vl calls Main.toggleViber.
                                // An empty vl, or a read error, hides viberbtn. Main.vl then takes
                                // the new value.
                                if (!data.getString("vl").equals(""))
                                {
                                    if (!Main.vl.equals(data.getString("vl")))
                                    {
                                        Main.toggleViber();
                                    }
                                }
                                else
                                {
                                    if (Main.viberbtn.getVisibility() == View.VISIBLE)
                                    {
                                        Main.viberbtn.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                            catch (JSONException ignored)
                            {
                                if (Main.viberbtn.getVisibility() == View.VISIBLE)
                                {
                                    Main.viberbtn.setVisibility(View.INVISIBLE);
                                }
                            }

                            Main.vl = data.getString("vl");
                        }
                        else
                        {
                            // When the key is absent, Main.vl is cleared only if viberbtn was
                            // visible.
                            if (Main.viberbtn.getVisibility() == View.VISIBLE)
                            {
                                Main.vl = "";
                                Main.viberbtn.setVisibility(View.INVISIBLE);
                            }
                        }

                        // Runs at the end of every valid reply that got past the unguarded reads.
                        Main.updateLocation();
                    }
                    catch (JSONException ignored)
                    {

                    }
                }
            }
        }

        // Reached when the tick was not due, or after a reply was processed or rejected.
        return START_STICKY;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Sends a start request for this class, using Main's context. It runs when the app's task is
     * removed and also at the top of every onStartCommand.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        Intent restartServiceIntent = new Intent(Main.getContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        startService(restartServiceIntent);

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Releases any held locks first, so repeated start actions never stack them. Both new locks
     * have no timeout and stay held until releaseLocks. On API 26 and above, the channel method
     * posts the notification and calls startForeground. Below 26, only notify is called, and
     * grayIcon is used only there.
     */
    private void startForegroundService(Boolean grayIcon)
    {
        releaseLocks();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen and keyboard light at full brightness.
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time, and ON_AFTER_RELEASE keeps it
        // on a little after release.
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "VelneVanService");
        wl.acquire();

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "VelneVanService");
        wifiLock.acquire();

        if (Build.VERSION.SDK_INT >= 26)
        {
            createNotificationChannel(chanId, "Andromix Taxi Статус");
        }
        else
        {
            // Create an explicit intent for an Activity in your app
            Intent intent = new Intent(this, Main.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntentWithParentStack(intent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses and updates the same pending intent
            // on each start.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(Pinger.this, chanId);
            int ico = R.drawable.ic_launcher;

            if (grayIcon)
            {
                ico = R.drawable.ic_launcher_gray;
            }

            builder.setOngoing(true)
                    .setSmallIcon(ico)
                    .setContentTitle("Андромикс Такси работи")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setContentIntent(pendingIntent);

            Notification notification = builder.build();
            // Makes the status notification impossible to swipe away; only cancel(1) in stop or
            // destroy removes it.
            notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(Pinger.this);
            notificationManager.notify(1, notification);
        }
    }

    /**
     * Besides creating the silent status channel, this builds and posts notification 1 and
     * promotes the service to the foreground. Repeated calls reuse the same channel id and
     * notification id.
     */
    private void createNotificationChannel(String chanId, String chanName)
    {
        Intent notificationIntent = new Intent(this, Main.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(notificationIntent);
        PendingIntent pendingIntent = null;
        // From API 31, a pending intent must declare its mutability, so FLAG_MUTABLE is passed
        // there instead of FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= 31)
        {
            pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_MUTABLE);
        }
        else
        {
            pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationChannel channel = new NotificationChannel(chanId, chanName, NotificationManager.IMPORTANCE_DEFAULT);
        // A null sound keeps the status channel silent.
        channel.setSound(null, null);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        manager.createNotificationChannel(channel);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, chanId);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Андромикс Такси работи")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent)
                .build();

        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(Pinger.this);
        notificationManager.notify(1, notification);

        // The foreground service type argument is passed only from API 33 upward.
        if (Build.VERSION.SDK_INT < 33)
        {
            startForeground(1, notification);
        }
        else
        {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }

    }

    /**
     * The exit flag is written with commit, which is synchronous, before stopping. A later due
     * tick, including one after a system restart, therefore stops at the exitPressed check. Both
     * notification ids are cancelled because either may be showing.
     */
    public void stopForegroundService()
    {
        SharedPreferences.Editor editor = Main.sharedPref.edit();
        editor.putString("exitPressed", "1");
        editor.commit();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(Pinger.this);
        notificationManager.cancel(1);
        notificationManager.cancel(2);

        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy()
    {
        // Uses the static instance as the context, so it depends on the constructor having run.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(Pinger.pingerService);
        notificationManager.cancel(1);
        notificationManager.cancel(2);
        releaseLocks();

        super.onDestroy();
    }

    private void releaseLocks()
    {
        // The isHeld checks make repeated calls, or calls before any acquire, do nothing.
        if (wl != null && wl.isHeld())
        {
            wl.release();
        }
        if (wifiLock != null && wifiLock.isHeld())
        {
            wifiLock.release();
        }
    }


    /**
     * Posts a high-priority message notification under id 2, but only while Main reports the app
     * as inactive. The previous message is cancelled first, so at most one is shown.
     */
    public void sendNotification(String messageBody, int icon)
    {
        if (Main.isActive)
        {
            return;
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(Pinger.this);
        notificationManager.cancel(2);

        Intent intent = new Intent(this, Main.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(intent);
        // FLAG_IMMUTABLE satisfies the API 31 mutability rule here, unlike the mutable intent used
        // for the status notification.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        // The channel is created on every call. Creating a channel that already exists does not
        // change its importance.
        if (Build.VERSION.SDK_INT >= 26)
        {
            NotificationChannel channel = new NotificationChannel(schanId, "Andromix Taxi Съобщения", NotificationManager.IMPORTANCE_HIGH);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, schanId);
        // DEFAULT_ALL applies the default sound, vibration and lights. Because the notification is
        // ongoing and flagged no-clear below, it stays until cancel(2) runs.
        builder.setOngoing(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setSmallIcon(icon)
                .setContentTitle(messageBody)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent);

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        notificationManager.notify(2, notification);
    }

}
