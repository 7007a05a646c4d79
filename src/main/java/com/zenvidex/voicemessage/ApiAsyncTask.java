/*
 * Builds an email from the fields given to setData and sends it through the Gmail API on a
 * background thread. The message is either plain text or, when a file name is set, multipart with
 * the file attached as 3GPP audio. It is serialized, encoded as URL-safe base64 and sent with the
 * Gmail service held by the owning activity. The caller constructs the task, calls setData, then
 * executes it. Failures set Util.lastError and may open a Play Services dialog or the consent
 * screen; onPostExecute then posts the activity's result runnable to the activity's handler.
 */
package com.zenvidex.voicemessage;

import android.os.AsyncTask;

import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.util.Base64;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListLabelsResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class ApiAsyncTask extends AsyncTask<Void, Void, Void> {
	
	/**
	 * Owning activity; it supplies mService for the API call, the handler and runnable used after
	 * the send, and the context for error dialogs and authorization.
	 */
	private MailSenderActivity mActivity;
	private String mTo = "";
	private String mFrom = "";
	private String mSubject = "";
	private String mBodyText = "";
	/**
	 * Joined to mFileName by plain concatenation, so it must end with a path separator, e.g.
	 * "/sdcard/" + "msg.3gp".
	 */
	private String mFileDir = "";
	private String mFileName = "";
	
	/**
	 * Constructor.
	 * @param activity MailSenderActivity calling this to update the result.
	 */
	ApiAsyncTask(MailSenderActivity activity) {
		this.mActivity = activity;
	}
	
	/**
	 * Must run before execute; a null filename would make the equals check in doInBackground
	 * throw, which the catch-all would log as a failed send.
	 */
	public void setData(String to, String from, String subject, String bodyText, String fileDir, String filename) {
		
		Util.logDebug("setData");
		
		mTo = to;
		Util.logDebug("setData: to: " + mTo);
		mFrom = from;
		Util.logDebug("setData: from: " + mFrom);
		mSubject = subject;
		Util.logDebug("setData: subject: " + mSubject);
		mBodyText = bodyText;
		Util.logDebug("setData: bodytext: " + mBodyText);
		mFileDir = fileDir;
		Util.logDebug("setData: filedir: " + mFileDir);
		mFileName = filename;
		Util.logDebug("setData: filename: " + mFileName);
		
	}

  public MimeMessage createEmail(String to, String from, String subject, String bodyText) throws MessagingException {
  
	  Util.logDebug("createEmail");
	  // The session only gives the MimeMessage a context for building and serializing; the send
	  // goes through the Gmail API, not a JavaMail transport.
	  Session session = Session.getDefaultInstance(new Properties(), null);
	
	  MimeMessage email = new MimeMessage(session);
	  String[] aTo = to.split(",");
	  Util.logDebug("aTo.lenght: " + aTo.length);
	  InternetAddress[] tAddress = new InternetAddress[aTo.length];
	  for (int i = 0; i < aTo.length; i++) {
		  tAddress[i] = new InternetAddress(aTo[i]);
	  }
	  InternetAddress fAddress = new InternetAddress(from);

	  email.setFrom(fAddress);
	  for(InternetAddress to2 : tAddress) { 
		  email.addRecipient(javax.mail.Message.RecipientType.TO, to2);
	  }
	  email.setSubject(subject);
	  email.setText(bodyText);
	  return email;
  }

  public MimeMessage createEmailWithAttachment(String to, String from, String subject, String bodyText, String fileDir, String filename) throws MessagingException, IOException {

	  Util.logDebug("createEmailWithAttachment");
	  Session session = Session.getDefaultInstance(new Properties(), null);
	
	  MimeMessage email = new MimeMessage(session);
	  String[] aTo = to.split(",");
	  Util.logDebug("aTo.lenght: " + aTo.length);
	  InternetAddress[] tAddress = new InternetAddress[aTo.length];
	  for (int i = 0; i < aTo.length; i++) {
		  tAddress[i] = new InternetAddress(aTo[i]);
	  }
	  InternetAddress fAddress = new InternetAddress(from);

	  email.setFrom(fAddress);
	  for(InternetAddress to2 : tAddress) { 
		  email.addRecipient(javax.mail.Message.RecipientType.TO, to2);
	  }
	  email.setSubject(subject);

	  MimeBodyPart mimeBodyPart = new MimeBodyPart();
	  // The typed text becomes the first part, labelled text/plain with UTF-8 so non-ASCII
	  // characters in the body survive.
	  mimeBodyPart.setContent(bodyText, "text/plain");
	  mimeBodyPart.setHeader("Content-Type", "text/plain; charset=\"UTF-8\"");

	  Multipart multipart = new MimeMultipart();
	  multipart.addBodyPart(mimeBodyPart);
	  
	  MimeBodyPart attachment = new MimeBodyPart();
	  // The attachment's bytes are read from the file at fileDir + filename when the message is
	  // written out.
	  DataSource source = new FileDataSource(fileDir + filename);
	  attachment.setDataHandler(new DataHandler(source));
	  attachment.setFileName(filename);
	  // The content type is fixed to audio/3gpp whatever the file holds; the name parameter
	  // repeats the file name for mail clients.
	  String mimeType = "audio/3gpp";
	  attachment.setHeader("Content-Type", mimeType + "; name=" + "\""+ filename + "\"");
	  
	  // Base64 transfer encoding keeps the binary audio in 7-bit-safe text inside the MIME body.
	  attachment.setHeader("Content-Transfer-Encoding", "base64");

	  multipart.addBodyPart(attachment);
	  
	  email.setContent(multipart);
	  return email;
  }
  
  public com.google.api.services.gmail.model.Message createMessageWithEmail(MimeMessage email)
          throws MessagingException, IOException {
		  
	  Util.logDebug("createMessageWithEmail");
	  ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	  email.writeTo(bytes);
	  // The Gmail API's raw field takes the whole RFC 822 message as URL-safe base64, so the
	  // complete MIME output is encoded here.
	  String encodedEmail = Base64.encodeBase64URLSafeString(bytes.toByteArray());
	  com.google.api.services.gmail.model.Message message = new com.google.api.services.gmail.model.Message();
	  message.setRaw(encodedEmail);
	  return message;
  }
	
	/**
	 * Background task to call Gmail API.
	 * @param params no parameters needed for this task.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		try {
			Util.logDebug("doInBackground 1");
			// In the Gmail API, "me" stands for the account the service is authorized as.
			String userId = "me";
			MimeMessage email;
			// An empty file name selects the plain text email; any other name selects the
			// attachment path.
			if (mFileName.equals("")) {
				email = createEmail(mTo, mFrom, mSubject, mBodyText);				
			} else {
				email = createEmailWithAttachment(mTo, mFrom, mSubject, mBodyText, mFileDir, mFileName);
			}
			Util.logDebug("doInBackground 2");
			com.google.api.services.gmail.model.Message message = createMessageWithEmail(email);
			Util.logDebug("doInBackground 3");
			// The call blocks until the server answers, and the returned message, which carries
			// the new id, replaces the one sent.
			message = mActivity.mService.users().messages().send(userId, message).execute();
			Util.logDebug("Message id: " + message.getId());
			Util.logDebug(message.toPrettyString());
		} catch (final GooglePlayServicesAvailabilityIOException availabilityException) {
            // The connection status code tells the activity which Play Services problem to show.
            mActivity.showGooglePlayServicesAvailabilityErrorDialog(
                    availabilityException.getConnectionStatusCode());
            Util.lastError = true;
        } catch (UserRecoverableAuthIOException userRecoverableException) {
            // The activity receives the result of the consent screen under REQUEST_AUTHORIZATION.
            mActivity.startActivityForResult(
                    userRecoverableException.getIntent(),
                    MailSenderActivity.REQUEST_AUTHORIZATION);
            Util.lastError = true;
        } catch (Exception e) {
			Util.logDebug("The following error occurred:\n"
					+ e.getMessage());
			Util.lastError = true;
		}
		
		return null;
	}

	/**
	 * Hands the result over to the activity once the send has finished.
	 */
	@Override
	protected void onPostExecute(Void result) {
		// This runs on the UI thread whether or not the send worked; the only failure signal is
		// Util.lastError.
		mActivity.mSendResultHandler.post(mActivity.mShowSendResult);
	}

	/**
	 * Fetch a list of Gmail labels attached to the specified account.
	 * @return List of Strings labels.
	 * @throws IOException
	 */
	private List<String> getDataFromApi() throws IOException {
		// Get the labels in the user's account.
		String user = "me";
		List<String> labels = new ArrayList<String>();
		ListLabelsResponse listResponse =
				mActivity.mService.users().labels().list(user).execute();
		// Each label's display name is collected in the order the API returns them.
		for (Label label : listResponse.getLabels()) {
			labels.add(label.getName());
		}
		return labels;
	}
}
