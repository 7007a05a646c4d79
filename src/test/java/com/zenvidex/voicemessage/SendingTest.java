/*
 * Robolectric tests of sending: recording a voice message and mailing it as a 3gpp attachment,
 * dictating text through the speech recognizer and mailing it, cancelling, the recording time
 * limit, destroying the screen mid-recording, and failed sends. setUp resets the device and clears
 * the replacement Gmail server's kept messages. It stores a footer text and a "spinner" value in
 * the default preferences, opens the main screen, answers the account picker and adds two
 * recipients. sent() reads back the first message the server kept and parses it with JavaMail, so
 * each assertion is on the real RFC 822 mail.
 */
package com.zenvidex.voicemessage;

import static com.zenvidex.voicemessage.Start.ACCOUNT;
import static com.zenvidex.voicemessage.Start.device;
import static com.zenvidex.voicemessage.Start.open;
import static com.zenvidex.voicemessage.Start.pickAccount;
import static com.zenvidex.voicemessage.Start.pointAtServer;
import static com.zenvidex.voicemessage.Start.server;
import static com.zenvidex.voicemessage.Start.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Message.RecipientType;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import standin.GmailServer;

@RunWith(RobolectricTestRunner.class)
public class SendingTest {
	/**
	 * Arbitrary bytes, including a zero, that stand in for recorded audio, so the attachment can
	 * be compared byte for byte.
	 */
	private static final byte[] RECORDING = {1, 2, 3, 0, 42};
	private MailSenderActivity activity;

	@Before
	public void setUp() throws Exception {
		device();
		server.messages.clear();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// "emailtext" is the footer expected in every mail body below. "spinner" is the setting
		// that SettingsTest shows turning into Util.timeMax ("30" becomes 30); a small value here
		// lets the time-limit test end within waitFor.
		settings.edit().putString("emailtext", "Sent from my phone").putString("spinner", "2").commit();
		activity = open(new Intent(Intent.ACTION_MAIN));
		pickAccount(activity);
		chooseRecipients();
	}

	/**
	 * Fills Util.checkList directly instead of going through the contacts screen. The order bob
	 * then ann is the order sent() expects in the To header.
	 */
	private static void chooseRecipients() {
		Util.checkList.add("bob@example.com");
		Util.checkList.add("ann@example.com");
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * True if any toast shown so far in the test carried the text of that string resource.
	 */
	private boolean toasted(int text) {
		return ShadowToast.showedToast(activity.getString(text));
	}

	/**
	 * Takes the first kept message; the server's map keeps arrival order. It parses the raw bytes
	 * and checks that From is the picked account and that To lists both recipients in the order
	 * they were added.
	 */
	private MimeMessage sent() throws Exception {
		byte[] raw = server.messages.values().iterator().next();
		MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw));
		assertEquals(ACCOUNT, mail.getFrom()[0].toString());
		assertEquals("[bob@example.com, ann@example.com]", Arrays.toString(mail.getRecipients(RecipientType.TO)));
		return mail;
	}

	/**
	 * Pressing the record button must show the progress bar and the cancel button. The test then
	 * writes RECORDING itself to the file that is later attached, as its name matches the
	 * attachment's.
	 */
	private void record() throws Exception {
		click(R.id.bindBtn);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ProgressBar01).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.cancelBtn).getVisibility());
		try (FileOutputStream microphone = new FileOutputStream("/sdcard/VoiceMessage.3gpp")) {
			microphone.write(RECORDING);
		}
	}

	/**
	 * The state after a send or a cancel: empty To field, hidden stop-and-send button, and the
	 * record button enabled again.
	 */
	private void assertReset() {
		assertEquals("", ((TextView) activity.findViewById(R.id.TextViewTo)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.StopAndSendBtn).getVisibility());
		assertTrue(activity.findViewById(R.id.bindBtn).isEnabled());
	}

	@Test
	public void stopAndSendMailsTheRecording() throws Exception {
		record();
		click(R.id.StopAndSendBtn);
		// waitFor gives up silently after about 10 seconds, so the assertion on the next line is
		// what fails if the toast never came.
		waitFor(() -> toasted(R.string.MessageSent));
		assertTrue(toasted(R.string.MessageSent));
		MimeMessage mail = sent();
		assertTrue(mail.getSubject().startsWith("VoiceMessage: "));
		Multipart parts = (Multipart) mail.getContent();
		String body = (String) parts.getBodyPart(0).getContent();
		// For a recording the body starts with the footer, then a blank line, then
		// R.string.MailMessage.
		assertTrue(body, body.startsWith("Sent from my phone\n\n" + activity.getString(R.string.MailMessage)));
		BodyPart attachment = parts.getBodyPart(1);
		assertEquals("VoiceMessage.3gpp", attachment.getFileName());
		assertTrue(attachment.isMimeType("audio/3gpp"));
		assertArrayEquals(RECORDING, attachment.getInputStream().readAllBytes());
		assertReset();
	}

	@Test
	public void recordingStopsAtTheTimeLimitWithItsBackgroundSound() throws Exception {
		((Spinner) activity.findViewById(R.id.spinner_sounds)).setSelection(2);
		// Sound index 2 must loop and play while recording.
		record();
		assertTrue(activity.mpSound.isLooping());
		assertTrue(activity.mpSound.isPlaying());
		// Nothing is clicked here: the recording ends on its own at the time limit and is mailed,
		// and the background sound must have stopped by then.
		waitFor(() -> toasted(R.string.MessageSent));
		assertEquals(1, server.messages.size());
		assertFalse(activity.mpSound.isPlaying());
	}

	@Test
	public void destroyingTheScreenWhileRecordingStopsItAndSendsNothing() throws Exception {
		((Spinner) activity.findViewById(R.id.spinner_sounds)).setSelection(2);
		record();
		// The player is kept in a local, because the recreated activity has its own mpSound.
		MediaPlayer sound = activity.mpSound;
		// recreate() destroys the activity mid-recording. After the looper runs, the shared
		// recorder must be released and the old player ended.
		activity.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(Util.recorder).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
		// Waiting 2.5 s and running the looper again gives any timed stop a chance to fire. No
		// SendingMessage toast may appear.
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(toasted(R.string.SendingMessage));
	}

	@Test
	public void cancelSendsNothing() throws Exception {
		record();
		click(R.id.cancelBtn);
		assertTrue(toasted(R.string.SendCanceled));
		assertReset();
		// The sleep lets any timed stop run, so an empty server proves the cancel also stopped the
		// automatic send.
		Thread.sleep(2500);
		assertTrue(server.messages.isEmpty());
	}

	@Test
	public void noRecipientOnlyToasts() {
		Util.checkList.clear();
		int toasts = ShadowToast.shownToastCount();
		click(R.id.bindBtn);
		click(R.id.VoiceBtn);
		// With no recipient, each of the two buttons only toasts: exactly two new toasts, no
		// progress bar, and no recognizer or other activity started.
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		assertTrue(toasted(R.string.YouMustSelectContact));
		assertEquals(View.GONE, activity.findViewById(R.id.ProgressBar01).getVisibility());
		assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
	}

	/**
	 * AlertDialog hands button clicks to its listener and dismisses itself through its handler, so
	 * the main looper is idled for that to run.
	 */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Answers the recognizer request that the app started with RESULT_OK and two candidates; the
	 * confirmation is expected to use the first one. Returns the dialog the app shows next.
	 */
	private AlertDialog dictate(String text) {
		Intent recognizer = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
		Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList(text, "other guess")));
		shadowOf(activity).receiveResult(recognizer, Activity.RESULT_OK, result);
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void dictatedTextIsMailed() throws Exception {
		// The GetVoiceRecognition toast has already been shown while the main screen opened,
		// before any button is pressed.
		assertTrue(toasted(R.string.GetVoiceRecognition));
		String text = "Meet me at the station at seven tonight, and bring the tickets";
		click(R.id.VoiceBtn);
		AlertDialog confirm = dictate(text);
		assertTrue(shadowOf(confirm).getMessage().toString().endsWith(text));
		press(confirm, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> toasted(R.string.MessageSent));
		MimeMessage mail = sent();
		// The subject is "VoiceMessage: " plus the first 30 characters plus "...". For this text
		// that gives "VoiceMessage: Meet me at the station at seve...".
		assertEquals("VoiceMessage: " + text.substring(0, 30) + "...", mail.getSubject());
		// A dictated mail is a single plain-text part: the text, a blank line, the footer, a blank
		// line, then MailMessage2. MIME line ends are CRLF, so they are normalised before
		// comparing.
		assertEquals(text + "\n\nSent from my phone\n\n" + activity.getString(R.string.MailMessage2),
				((String) mail.getContent()).replace("\r\n", "\n"));
		assertReset();
	}

	@Test
	public void dictationTryAgainNoAndSilence() {
		click(R.id.VoiceBtn);
		// The negative button makes the app start the recognizer again, since dictate finds a new
		// request. The neutral button sends nothing, resets the screen and empties Util.checkList.
		press(dictate("hello"), AlertDialog.BUTTON_NEGATIVE);
		press(dictate("hello again"), AlertDialog.BUTTON_NEUTRAL);
		assertReset();
		assertTrue(Util.checkList.isEmpty());
		click(R.id.VoiceBtn);
		assertTrue(toasted(R.string.YouMustSelectContact));
		Util.checkList.add("bob@example.com");
		click(R.id.VoiceBtn);
		Intent recognizer = shadowOf(activity).getNextStartedActivityForResult().intent;
		// A cancelled recognizer result gives the ErrorVoice toast and sends nothing.
		shadowOf(activity).receiveResult(recognizer, Activity.RESULT_CANCELED, null);
		assertTrue(toasted(R.string.ErrorVoice));
		assertTrue(server.messages.isEmpty());
	}

	@Test
	public void resultIsToastedOnceTheSendHasRunAndFailureIsToldApart() throws Exception {
		List<Runnable> sends = new ArrayList<Runnable>();
		// AsyncTasks are queued in sends instead of being run. This shows that no result toast
		// appears before the send itself runs.
		ShadowPausedAsyncTask.overrideExecutor(sends::add);
		// With the server stopped, the first send fails and must toast ErrorSendingMessage and not
		// MessageSent.
		server.stop();
		click(R.id.VoiceBtn);
		press(dictate("first"), AlertDialog.BUTTON_POSITIVE);
		assertFalse(toasted(R.string.MessageSent) || toasted(R.string.ErrorSendingMessage));
		// Runs the queued send on this thread, then idles the looper so its result reaches the
		// main thread and shows the toast.
		sends.remove(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(toasted(R.string.ErrorSendingMessage));
		assertFalse(toasted(R.string.MessageSent));

		// A new server binds a new free port, so the activity's Gmail service must be pointed at
		// it again.
		server = new GmailServer();
		pointAtServer(activity);
		chooseRecipients();
		click(R.id.VoiceBtn);
		press(dictate("second"), AlertDialog.BUTTON_POSITIVE);
		sends.remove(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(toasted(R.string.MessageSent));
		// Even a 6-character text gets "..." after it in the subject.
		assertEquals("VoiceMessage: second...", sent().getSubject());
	}
}
