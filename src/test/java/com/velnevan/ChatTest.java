/*
 * Checks the chat path: a chat line with a clip link arrives by poll, rings and shows, and a tap
 * fetches the clip and plays it. It also checks that a clip name with a path escape is refused and
 * that a failed fetch is queued for retry.
 */
package com.velnevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class ChatTest extends AppTest
{
	@Before
	public void playableMedia()
	{
		// Every source reports 500 ms long with no preparation delay, so MediaPlayer prepares and
		// plays under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	private static void tap(TextView chat)
	{
		// A release at (2, 2) hits the link at the very start of the text.
		chat.getMovementMethod().onTouchEvent(chat, (Spannable) chat.getText(), MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 2, 2, 0));
	}

	@Test
	public void audioLinkInTheChatPlaysTheClip() throws Exception
	{
		dispatch("{\"chat\":\"<a href='hello.wav' ><img src='audio.png'></a> Идвам\"}");
		ping();
		assertTrue(Main.playRing);
		ping();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(Main.bgRing.isPlaying());
		// Dialog custom frame, then the ScrollView, then the chat TextView.
		TextView chat = (TextView) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
		assertTrue(chat.getText().toString().endsWith("Идвам"));

		tap(chat);
		assertTrue(new File(main.getFilesDir(), "AudioRecorder/hello.wav").exists());
		assertTrue(Main.mp.isPlaying());
		assertTrue(Main.chatLogRemember.contains("hello.wav' ><img src='audioon.png'"));

		ping();
		tap(chat);
		assertFalse(Main.chatLogRemember.contains("audioon.png"));
		assertTrue(Main.audioMessages.isEmpty());
	}

	@Test
	public void clipsThatCannotBeFetchedAreRefusedOrQueued() throws Exception
	{
		// A name that climbs out of AudioRecorder is neither written nor queued.
		new DownloadAudio().execute("../escaped.wav", "play");
		assertFalse(new File(main.getFilesDir(), "escaped.wav").exists());
		assertTrue(Main.audioMessages.isEmpty());

		new DownloadAudio().execute("missing.wav", "play");
		assertEquals("[missing.wav]", Main.audioMessages.toString());
		ping();
		// Still queued after a poll, so the retry fails again and puts the name back.
		assertEquals("[missing.wav]", Main.audioMessages.toString());
		assertFalse(new File(main.getFilesDir(), "AudioRecorder/missing.wav").exists());
	}
}
