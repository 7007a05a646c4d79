/*
 * Robolectric tests of the menu and settings: the settings screen writing preferences that the
 * main screen applies on return, the store links, the unlicensed state, playing a received audio
 * attachment, and the debug log file. setUp resets the shared device state and deletes the log
 * file, so each test sees whether the app writes it.
 */
package com.zenvidex.voicemessage;

import static com.zenvidex.voicemessage.Start.ACCOUNT;
import static com.zenvidex.voicemessage.Start.device;
import static com.zenvidex.voicemessage.Start.open;
import static com.zenvidex.voicemessage.Start.pickAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private static final File LOG = new File("/sdcard/logvoicemessage.txt");

	@Before
	public void setUp() throws Exception {
		device();
		LOG.delete();
	}

	@Test
	public void settingsAreAppliedBackOnTheMainScreen() throws Exception {
		MailSenderActivity activity = open(new Intent(Intent.ACTION_MAIN));
		pickAccount(activity);
		shadowOf(activity).clickMenuItem(R.id.settings);
		// The settings screen is built from the intent the main screen started, and its changes go
		// to the default shared preferences. A cancelled result is then sent back, and the main
		// screen rereads the values anyway.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		((ListPreference) settings.findPreference("spinner")).setValue("30");
		((CheckBoxPreference) settings.findPreference("myself")).setChecked(true);
		((CheckBoxPreference) settings.findPreference("debug")).setChecked(true);
		((EditTextPreference) settings.findPreference("emailtext")).setText("Hi");
		shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
		// The list value is stored as the string "30" and arrives as the int 30.
		assertEquals(30, Util.timeMax);
		assertTrue(Util.debugMode);
		// With "myself" checked, the To field shows the picked account, which is why the account
		// is picked first.
		assertEquals(ACCOUNT, ((TextView) activity.findViewById(R.id.TextViewTo)).getText().toString());
		assertEquals("Hi", PreferenceManager.getDefaultSharedPreferences(activity).getString("emailtext", ""));
	}

	/**
	 * Clicks a menu item and returns the URL of the VIEW intent it started without expecting a
	 * result.
	 */
	private static String viewed(MailSenderActivity activity, int item) {
		shadowOf(activity).clickMenuItem(item);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test
	public void buyRateAndMoreAppsOpenTheStore() throws Exception {
		MailSenderActivity activity = open(new Intent(Intent.ACTION_MAIN));
		assertEquals("http://market.android.com/details?id=com.bilbosoft.license", viewed(activity, R.id.menu_buy));
		assertEquals("http://market.android.com/details?id=com.zenvidex.voicemessage", viewed(activity, R.id.menu_rate));
		assertEquals("market://search?q=pub:ExamplePublisher", viewed(activity, R.id.help));
	}

	@Test
	public void unlicensedShowsTheAdAndBuy() throws Exception {
		MailSenderActivity activity = open(new Intent(Intent.ACTION_MAIN));
		// The menu is built by calling both option-menu callbacks on a RoboMenu, as the framework
		// would.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		// A fresh device has no license, so the buy item is in the menu and the ad banner is
		// visible.
		assertFalse(Util.licensed);
		assertNotNull(menu.findItem(R.id.menu_buy));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adViewBanner).getVisibility());
	}

	@Test
	public void receivedMessageIsPlayed() throws Exception {
		// Opening the app with a VIEW intent for audio/3gpp data must toast PlayingAudio and start
		// the player on that same URI.
		Uri audio = Uri.parse("content://mail/attachments/VoiceMessage.3gpp");
		MailSenderActivity activity = open(new Intent(Intent.ACTION_VIEW).setDataAndType(audio, "audio/3gpp"));
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.PlayingAudio)));
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.player).getState());
		assertEquals(DataSource.toDataSource(activity, audio), shadowOf(activity.player).getDataSource());
	}

	@Test
	public void debugLogIsWrittenOnlyWhenOn() throws Exception {
		open(new Intent(Intent.ACTION_MAIN));
		// device() turns debug mode off, so the first launch writes no log.
		assertFalse(LOG.exists());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean("debug", true).commit();
		open(new Intent(Intent.ACTION_MAIN));
		List<String> lines = Files.readAllLines(LOG.toPath());
		// With debug on, the log needs a line holding a 4-digit number, then a time such as "
		// 9:05:33", then " google play available".
		assertTrue(lines.toString(),
				lines.stream().anyMatch(l -> l.matches(".*\\d{4}.* \\d\\d?:\\d\\d:\\d\\d.* google play available")));
	}
}
