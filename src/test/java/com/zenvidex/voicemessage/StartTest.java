/*
 * Tests of launching the app. They check that contacts load sorted without regard to case, that
 * the main screen shows with its ad banner, and the account picker flow. A cancelled picker
 * finishes the app, and a picked account is saved in the activity's preferences and reused without
 * asking again. Without Play services no picker is started and a dialog stays open. setUp resets
 * the device and adds the contacts Bob and alice.
 */
package com.zenvidex.voicemessage;

import static com.zenvidex.voicemessage.Start.ACCOUNT;
import static com.zenvidex.voicemessage.Start.contact;
import static com.zenvidex.voicemessage.Start.device;
import static com.zenvidex.voicemessage.Start.open;
import static com.zenvidex.voicemessage.Start.pickAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() throws Exception {
		device();
		contact("1", "Bob", "bob@example.com", null);
		contact("2", "alice", "alice@example.com", null);
	}

	@Test
	public void startShowsMainScreenWithSortedContactsAndAsksForAccount() throws Exception {
		MailSenderActivity activity = open(new Intent(Intent.ACTION_MAIN));
		// The contacts loading dialog must be closed once open() returns.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// "alice" comes before "Bob" even though plain String order puts capitals first, so the
		// sort ignores case.
		assertEquals("alice", Util.m_contacts.get(0).getName());
		assertEquals("Bob", Util.m_contacts.get(1).getName());
		assertTrue(activity.findViewById(R.id.bindBtn).isShown());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adViewBanner).getVisibility());
		assertEquals(MailSenderActivity.REQUEST_ACCOUNT_PICKER,
				shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void cancelledPickerClosesTheAppAndPickedAccountIsKept() throws Exception {
		MailSenderActivity cancelled = open(new Intent(Intent.ACTION_MAIN));
		Intent picker = shadowOf(cancelled).getNextStartedActivityForResult().intent;
		shadowOf(cancelled).receiveResult(picker, Activity.RESULT_CANCELED, null);
		assertTrue(cancelled.isFinishing());

		// The second launch picks the account, which is saved under "accountName". The third
		// launch reads it back and starts no picker.
		MailSenderActivity activity = open(new Intent(Intent.ACTION_MAIN));
		pickAccount(activity);
		assertEquals(ACCOUNT, activity.getPreferences(Context.MODE_PRIVATE).getString("accountName", null));
		assertFalse(activity.isFinishing());
		MailSenderActivity again = open(new Intent(Intent.ACTION_MAIN));
		assertEquals(ACCOUNT, again.credential.getSelectedAccountName());
		assertNull(shadowOf(again).getNextStartedActivityForResult());
	}

	@Test
	public void withoutPlayServicesNoPickerIsAsked() throws Exception {
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
				.deletePackage("com.google.android.gms");
		MailSenderActivity activity = open(new Intent(Intent.ACTION_MAIN));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// Without the Play services package, some dialog is left showing instead of a picker.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
