/*
 * Checks the company list shown when a poll finds no domain. The list comes from companies_url,
 * picking an entry sets and saves the domain, and later polls reach that server. A failed fetch
 * leaves the domain empty and shows no list.
 */
package com.velnevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CompaniesTest extends AppTest
{
	/** Pinger past serverInterval with no answer lists the companies */
	private AtomicBoolean pingWithNoServerAnswer()
	{
		AtomicBoolean listed = new AtomicBoolean();
		// Flips on any finished request, failed ones included, so until also returns when the
		// server is down.
		AppController.getInstance().getRequestQueue().addRequestFinishedListener(request -> listed.set(true));
		Main.domain = "";
		// No domain and a poll past serverInterval make the poll open the company list.
		Main.serverTime = Main.serverInterval + 1;
		ping();
		return listed;
	}

	@Test
	public void pickedCompanyIsPolled() throws Exception
	{
		AtomicBoolean listed = pingWithNoServerAnswer();
		assertTrue(until(listed::get));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = findList(dialog);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Такси Запад", ((Companies) list.getAdapter().getItem(1)).getTitle());

		// Row 1 is expected to carry the local server's domain.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals("localhost:8765", Main.domain);
		assertEquals("localhost:8765", Main.sharedPref.getString("domain", ""));
		assertEquals("Такси Запад", Main.companyText.getText().toString());
		assertFalse(dialog.isShowing());

		ping();
		assertTrue(server.clients.containsKey(SIM));
	}

	@Test
	public void listThatFailsSetsNoCompany() throws Exception
	{
		server.stop();
		AtomicBoolean listed = pingWithNoServerAnswer();
		assertTrue(until(listed::get));
		// Some dialogs may still be shown, but none may hold a list.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> findList(dialog) instanceof ListView));
		assertEquals("", Main.domain);
	}

	static ListView findList(Dialog dialog)
	{
		View custom = dialog.findViewById(android.R.id.custom);
		// Gives null unless the dialog's custom view wraps a ListView as its first child.
		return custom instanceof ViewGroup && ((ViewGroup) custom).getChildAt(0) instanceof ListView ? (ListView) ((ViewGroup) custom).getChildAt(0) : null;
	}
}
