package com.zenvidex.voicemessage;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.widget.TextView;

import com.google.api.services.gmail.Gmail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.function.BooleanSupplier;

import standin.ContactsProvider;
import standin.GmailServer;

/**
 * The start: opens MailSenderActivity in Robolectric on a device with Google Play services, a
 * Google account and contacts, sending to the Gmail server replacement. Its helpers play the
 * device's part for the tests too. Run: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	static final String ACCOUNT = "me@example.com";
	static GmailServer server;

	/** A phone with Play services, a Google account, /sdcard and an empty contacts provider. */
	static void device() throws Exception {
		Util.m_contacts = null;
		Util.PackagesGet = false;
		Util.checkList.clear();
		Util.debugMode = false;
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(ACCOUNT, "com.google"));
		new File("/sdcard").mkdirs();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		if (server == null) {
			server = new GmailServer();
		}
	}

	/** Adds a contact with an e-mail, and a photo row when photo is given. */
	static void contact(String id, String name, String email, byte[] photo) {
		ContentValues row = new ContentValues();
		row.put(Data.CONTACT_ID, id);
		row.put(Data.DISPLAY_NAME, name);
		row.put(Email.ADDRESS, email);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Email.CONTENT_URI, row);
		if (photo != null) {
			row = new ContentValues();
			row.put(Data.CONTACT_ID, id);
			row.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			row.put(Photo.PHOTO, photo);
			RuntimeEnvironment.getApplication().getContentResolver().insert(Data.CONTENT_URI, row);
		}
	}

	/** Runs the main looper until the condition holds, for at most 10 seconds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits until the "Loading contacts" dialog has closed, whatever dialogs came after it. */
	static void waitForContacts() throws InterruptedException {
		waitFor(() -> ShadowDialog.getShownDialogs().stream()
				.noneMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
	}

	/** Launches the app, waits for its contacts and points its Gmail service at the replacement. */
	static MailSenderActivity open(Intent intent) throws InterruptedException {
		MailSenderActivity activity = Robolectric.buildActivity(MailSenderActivity.class, intent).setup().get();
		waitForContacts();
		pointAtServer(activity);
		AccountManager.get(activity).setAuthToken(
				new Account(ACCOUNT, "com.google"), activity.credential.getScope(), "token");
		return activity;
	}

	/** Points the activity's Gmail service at the replacement, through the client's root URL. */
	static void pointAtServer(MailSenderActivity activity) {
		activity.mService = new Gmail.Builder(activity.transport, activity.jsonFactory, activity.credential)
				.setApplicationName(activity.mService.getApplicationName()).setRootUrl(server.rootUrl()).build();
	}

	/** Answers the account picker that the start asks for with the device's account. */
	static void pickAccount(MailSenderActivity activity) {
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
	}

	@Test
	public void start() throws Exception {
		device();
		contact("1", "Bob", "bob@example.com", null);
		contact("2", "alice", "alice@example.com", null);
		MailSenderActivity activity = open(new Intent(Intent.ACTION_MAIN));
		pickAccount(activity);
		System.out.println("Voice Message is open; sender " + activity.credential.getSelectedAccountName()
				+ ", Gmail at " + server.rootUrl());
		for (Contact c : Util.m_contacts) {
			System.out.println("contact: " + c.getName() + " <" + c.getEmail() + ">");
		}
		System.out.println("To: " + ((TextView) activity.findViewById(R.id.TextViewTo)).getText());
	}
}
