/*
 * Robolectric tests of choosing recipients: the contacts screen opened from the main screen, its
 * checkboxes feeding Util.checkList and the To field, the letter index, the refresh menu item, and
 * how loading filters contacts and scales photos. setUp calls device(), which clears the shared
 * Util state and installs an empty contacts provider. Each test then adds rows with Start.contact
 * before open(), because contacts are loaded while the main screen opens. Only the refresh test
 * adds a row afterwards.
 */
package com.zenvidex.voicemessage;

import static com.zenvidex.voicemessage.Start.contact;
import static com.zenvidex.voicemessage.Start.device;
import static com.zenvidex.voicemessage.Start.open;
import static com.zenvidex.voicemessage.Start.waitForContacts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class RecipientsTest {
	@Before
	public void setUp() throws Exception {
		device();
	}

	/**
	 * Clicks the given view on the main screen and checks that it started ContactsActivity for a
	 * result. It then builds that activity from the same intent, so the screen sees exactly what
	 * the main screen passed.
	 */
	private static ContactsActivity contacts(MailSenderActivity main, int viewId) {
		main.findViewById(viewId).performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ContactsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ContactsActivity.class, intent).setup().get();
	}

	@Test
	public void checkedContactsBecomeTheRecipients() throws Exception {
		contact("1", "Bob", "bob@example.com", null);
		contact("2", "Carol", "carol@example.com", null);
		MailSenderActivity main = open(new Intent(Intent.ACTION_MAIN));
		ContactsActivity screen = contacts(main, R.id.contactsBtn);
		ListView list = (ListView) screen.findViewById(R.id.list);
		CheckBox bob = (CheckBox) list.getChildAt(0).findViewById(R.id.row_chbox);
		CheckBox carol = (CheckBox) list.getChildAt(1).findViewById(R.id.row_chbox);
		assertEquals("Bob", bob.getText().toString());
		ImageView photo = (ImageView) list.getChildAt(0).findViewById(R.id.photo);
		assertEquals(R.drawable.ic_contact_picture, shadowOf(photo.getDrawable()).getCreatedFromResId());
		// Each click toggles one address. Bob on, Carol on, Carol off, Bob off, Bob on leaves only
		// Bob's address in Util.checkList.
		bob.performClick();
		carol.performClick();
		carol.performClick();
		bob.performClick();
		bob.performClick();
		assertEquals("[bob@example.com]", Util.checkList.toString());
		carol.performClick();
		// Returning from the contacts screen, even with RESULT_CANCELED, makes the main screen
		// write the checked addresses into the To field, joined by commas without spaces.
		shadowOf(main).receiveResult(screen.getIntent(), Activity.RESULT_CANCELED, null);
		assertEquals("bob@example.com,carol@example.com",
				((TextView) main.findViewById(R.id.TextViewTo)).getText().toString());
		// Clicking the To field must open the same contacts screen, which the helper's own
		// assertion checks.
		contacts(main, R.id.TextViewTo);
	}

	@Test
	public void letterJumpsToFirstContactWithIt() throws Exception {
		String[] names = {"Ann", "Amy", "Ben", "Cid", "Dan", "Eve", "Fay", "Gus", "Hal", "Ian", "Jo",
				"Kim", "Lea", "Max", "Ned", "Ola", "Pam", "Quin", "Rob", "Sam", "Tom", "Uma"};
		for (int i = 0; i < names.length; i++) {
			contact("" + i, names[i], names[i] + "@example.com", null);
		}
		ContactsActivity screen = contacts(open(new Intent(Intent.ACTION_MAIN)), R.id.contactsBtn);
		ListView list = (ListView) screen.findViewById(R.id.list);
		// In sorted order the names run Amy, Ann, Ben, Cid, Dan, Eve, Fay, so Fay sits at position
		// 6. The F letter view, found by its tag, must bring that row to the top once the looper
		// has run.
		screen.findViewById(android.R.id.content).findViewWithTag("F").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6, list.getFirstVisiblePosition());
		// No name starts with Z, and the list ends up back at position 0.
		screen.findViewById(android.R.id.content).findViewWithTag("Z").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getFirstVisiblePosition());
	}

	@Test
	public void refreshLoadsContactsAddedSinceStart() throws Exception {
		contact("1", "Bob", "bob@example.com", null);
		MailSenderActivity main = open(new Intent(Intent.ACTION_MAIN));
		// Ann is added after the main screen has loaded, so only the refresh item can bring her
		// in. She sorts before Bob, so Ann at index 0 and a size of 2 prove the reload.
		contact("2", "Ann", "ann@example.com", null);
		shadowOf(main).clickMenuItem(R.id.refresh);
		// The loading dialog is captured before waiting, so the test can check afterwards that it
		// closed.
		Dialog loading = ShadowDialog.getLatestDialog();
		waitForContacts();
		assertFalse(loading.isShowing());
		assertEquals("Ann", Util.m_contacts.get(0).getName());
		assertEquals(2, Util.m_contacts.size());
	}

	@Test
	public void loadScalesPhotosAndSkipsBadOrRepeatedEmails() throws Exception {
		// Bob has a 200x200 PNG photo, which loading scales to 50 pixels wide. Bobby's address
		// differs from Bob's only in case and is dropped as a repeat. The empty address and
		// "local" are also dropped, leaving only Bob and Carol. Carol has no photo row, so her
		// photo stays null.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", png);
		contact("1", "Bob", "bob@example.com", png.toByteArray());
		contact("2", "Bobby", "BOB@example.com", null);
		contact("3", "Nobody", "", null);
		contact("4", "Local", "local", null);
		contact("5", "Carol", "carol@example.com", null);
		open(new Intent(Intent.ACTION_MAIN));
		assertEquals(2, Util.m_contacts.size());
		assertEquals(50, Util.m_contacts.get(0).photo.getWidth());
		assertEquals("carol@example.com", Util.m_contacts.get(1).getEmail());
		assertNull(Util.m_contacts.get(1).photo);
	}
}
