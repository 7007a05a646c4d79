/*
 * Runs the main Android screen of a voice-message sender. The user picks recipients, then either
 * records a 3GPP clip from the microphone, optionally over a looping background sound, or dictates
 * text through speech recognition. The result is handed to ApiAsyncTask along with the Google
 * account chosen through GoogleAccountCredential. onCreate loads settings, license state, the
 * credential and the contact list, which is read on a background thread. During recording a
 * one-second Timer posts ticks to the main thread that advance a progress bar until Util.timeMax,
 * then stop and send. The saving flag and static Util fields (recorder, checkList, m_contacts,
 * lastError) link the steps, and init() restores the idle UI and clears the selection after each
 * send, cancel or failure.
 */
package com.zenvidex.voicemessage;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.GmailScopes;
import com.google.api.services.gmail.model.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the completion listener of the player used for incoming audio URIs, so
 * onCompletion is called when that playback ends.
 */
public class MailSenderActivity extends Activity implements MediaPlayer.OnCompletionListener {
	/**
	 * Recording target. stopAudioRecord passes the folder "/sdcard/" and the name
	 * "VoiceMessage.3gpp" separately as the attachment, so those two strings must stay in step
	 * with this path.
	 */
	private static final String OUTPUT_FILE = "/sdcard/VoiceMessage.3gpp";
	/**
	 * Holds this activity so that anonymous dialog listeners, where "this" is the listener, can
	 * pass the activity to ApiAsyncTask.
	 */
	private MailSenderActivity activity = null;
	private Timer timer = null;
	/**
	 * Tick counter for the recording progress bar. It starts at 1, updateResultsInUi increments it
	 * once per second, and init resets it to 1.
	 */
	private int counter = 1;
	boolean saveAudio = true;
	/**
	 * True from the moment audioRecord starts until init runs. The buttons and the recipient text
	 * view ignore clicks while it is set, and the stop and cancel paths act only when it is set.
	 */
	boolean saving = false;
	/**
	 * Shown while the contacts load and dismissed by returnRes once loadContacts finishes.
	 */
	private ProgressDialog m_ProgressDialog = null;

	private String version = "";	
	/**
	 * Extra body text read from the "emailtext" setting in startSettings and appended to every
	 * message.
	 */
	private String textEmail = "";
	/**
	 * Extra recipients appended by getEmailsToSend after the selected contacts. init and the reply
	 * dialog in onCreate reset them to "".
	 */
	private String fromGmail = "";
	private String toGmail = "";
	/**
	 * Plays an audio URI the activity was opened with. It is created lazily by playAudio and
	 * released in onDestroy.
	 */
	MediaPlayer player = null;
	
	//reconocimiento de voz
	private boolean voiceRecognition = false;
    /**
     * Request code for the speech recognizer. onActivityResult switches on it, so it must differ
     * from every other request code used here.
     */
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
    /**
     * First recognized phrase. It is reset at the start of each recognition result and used as
     * both the subject text and the body.
     */
    private String mensaje = "";
    
   //banner
	AdView adView;
	GoogleAnalyticsTracker tracker;
	
	
	/**
	 * Looping background sound played while recording. It stays null when the spinner selects no
	 * sound.
	 */
	MediaPlayer mpSound = null;
	
	
	/**
	 * Created on the main thread together with the activity, so runnables posted here run on the
	 * UI thread. The Timer thread uses it through go() because it cannot touch views itself.
	 */
	final Handler mHandler = new Handler();
	final Handler mSendResultHandler = new Handler();

    // Create runnable for posting
    final Runnable mUpdateResults = new Runnable() {
        // Posted once per timer tick, so updateResultsInUi always runs on the main thread.
        public void run() {
            updateResultsInUi();
        }
    };
	
    // Create runnable for posting
    final Runnable mShowSendResult = new Runnable() {
        // Posted when building or starting a send throws. showSendResult then reports the outcome
        // from Util.lastError and resets the screen.
        public void run() {
            showSendResult();
        }
    };	
    
	/**
	 * Wraps loadContacts so that onCreate and loadContactMenu can run it on a separate thread. It
	 * is assigned in onCreate, so loadContactMenu depends on onCreate having run.
	 */
	private Runnable getContacts;
	
	/**
	 * Run through runOnUiThread at the end of loadContacts. By then m_ProgressDialog has been
	 * assigned, because the main thread finishes onCreate before it handles the posted runnable.
	 */
	private Runnable returnRes = new Runnable() {
		public void run() {
			m_ProgressDialog.dismiss();
		}
	};
	
    /**
     * Request codes for the contacts and settings screens. SELECT_CONTACT and SELECT_GROUP share
     * one branch in onActivityResult. Each value must stay distinct from the others, since
     * duplicate case labels do not compile.
     */
    public static final int SELECT_CONTACT = 1;
    public static final int SETTINGS = 2;
    public static final int SELECT_GROUP = 3;
	


	/**
	 * Launches the platform recognizer in free-form mode with a prompt, and the result arrives in
	 * onActivityResult under VOICE_RECOGNITION_REQUEST_CODE. The voice button has already disabled
	 * the other controls, so the failure path calls init to enable them again.
	 */
	private void startVoiceRecognitionActivity() {
        //Codigo para el reconocimiento de voz      
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
        		RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.VoiceRecognitionMessage));
        try
        {
        	// Throws ActivityNotFoundException when no recognizer is installed, which is caught
        	// just below.
        	startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
        }
        catch (Exception e)
        {
        	Toast.makeText(getApplicationContext(), R.string.GetVoiceRecognition, Toast.LENGTH_SHORT).show();
        	Util.logDebug("Exception: " + e.getMessage());
        	init();
        }
	}
	
	/**
	 * Request codes for the account picker, the Gmail authorization screen and the Play Services
	 * error dialog, all handled in onActivityResult.
	 */
	static final int REQUEST_ACCOUNT_PICKER = 1000;
	static final int REQUEST_AUTHORIZATION = 1001;
	static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;

	/**
	 * Gmail send and read-only scopes, both requested by the credential built in onCreate.
	 */
	private static final String[] SCOPES = { GmailScopes.GMAIL_SEND, GmailScopes.GMAIL_READONLY };
	private static final String PREF_ACCOUNT_NAME = "accountName";
	
	GoogleAccountCredential credential;
	
    /**
     * HTTP transport and JSON factory handed to the Gmail client builder in onCreate.
     */
    final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

    /**
     * Gmail client bound to credential. It is used by the background task in onCreate that fetches
     * a message.
     */
    Gmail mService;
	
	@Override
	protected void onResume() {
	    // onResume also runs after each onActivityResult, so the account check here runs again
	    // after the picker returns. An OK result with no account name therefore leads straight
	    // back to chooseAccount.
	    super.onResume();
	    
	    if (isGooglePlayServicesAvailable()) {
	    	Util.logDebug("google play available");
	        refreshResults();
	    } else {
	    	Toast.makeText(getApplicationContext(), "Google Play Services required: after installing, close and relaunch this app.", Toast.LENGTH_LONG).show();
	    }
	    
		// Refreshes the recipient line on every resume, because onActivityResult clears it first
		// and only some branches refill it.
		setEmailsToView();
	}
	
    private void refreshResults() {
        // Opens the picker only when no account is stored. A cancelled pick finishes the activity
        // in onActivityResult, which stops the loop between resume and picker.
        if (credential.getSelectedAccountName() == null) {
            chooseAccount();
        } else {
            if (!isDeviceOnline()) {
                Util.logDebug("No network connection available.");
            }
        }
    }	
    
    private boolean isDeviceOnline() {
        ConnectivityManager connMgr = 
                (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, so the null check makes
        // that case count as offline.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before startSettings and the button setup below, because both
        // call findViewById.
        setContentView(R.layout.main);
        
        Util.logDebug("function:onCreate");
        
        activity = this;
        
        //GoogleAnalytics
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.start("UA-00000000-0", 30, this);
        tracker.trackPageView("/MailSenderActiviyCreate");
        
    	// Shares the ActivityManager and this activity through static Util fields for code in
    	// Util.
    	Util.mgr=(ActivityManager)getApplicationContext().getSystemService(ACTIVITY_SERVICE);	
    	Util.activity = this;
    	
		// The static flag loads the installed-package list once per process. It must run before
		// startSettings, which scans Util.packages for license packages.
		if (!Util.PackagesGet)
		{
			Util.logDebug("cargando packages");
	    	Util.PackagesGet = true;
	    	Util.packages=Util.getPackages();
		}    	
        
        // Reads settings, sets Util.timeMax, detects the license and loads the banner ad before
        // the credential and contacts are set up.
        startSettings();
        
        // Activity-private preferences, kept apart from the default preferences that startSettings
        // reads. The account name saved by the picker branch of onActivityResult is read back
        // here, so a returning user skips the picker.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        credential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff())
                .setSelectedAccountName(settings.getString(PREF_ACCOUNT_NAME, null));
    	
        // Builds the Gmail client on the shared transport, JSON factory and credential. Any
        // account later chosen on the credential is used by this client too.
        mService = new Gmail.Builder(transport, jsonFactory, credential)
        .setApplicationName("Gmail API Android Quickstart")
        .build();

        try {
	        //intento reproducir voicemessage
			Uri audio = getIntent().getData();
			// Non-null only when the activity was opened with a data URI. The URI is played, and a
			// reply choice is offered.
			if (audio != null)
			{
				Util.logDebug("uri: " + audio.toString());
				tracker.trackPageView("/MailSenderActiviyHasExtras");
				Toast.makeText(getApplicationContext(), R.string.PlayingAudio, Toast.LENGTH_LONG).show();
				playAudio(audio);
				// The Gmail request runs in doInBackground because Android forbids network calls
				// on the main thread. Failures are printed and leave message null, so only a
				// successful fetch logs the raw content.
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {

					  Message message = null;

					  try {
					     message = mService.users().messages().get("me", "584").execute();

					  } catch (Exception e) {
						  e.printStackTrace();
					  }   

						Util.logDebug("message: " + message);
						
						if (message != null)
						{						
					        Util.logDebug(message.getRaw());
						}

						return null;
					
					}
				};

				// Starts the task without waiting. The reply dialog below is shown while the fetch
				// is still running.
				task.execute((Void)null, (Void)null, (Void)null);
				
				// The dialog appears only if fromGmail or toGmail already holds a value. Otherwise
				// the recipient line is just refreshed.
				if (toGmail.equals("") && fromGmail.equals(""))
					setEmailsToView();
				else
				{
		        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        	builder.setMessage(getString(R.string.Reply))
		        	       .setCancelable(false)
		        	       .setPositiveButton(getString(R.string.ReplyMessage), new DialogInterface.OnClickListener() {
		        	           public void onClick(DialogInterface dialog, int id) {
		        	        	   // Reply keeps only fromGmail as the extra recipient, reply-all
		        	        	   // keeps both, and the negative button drops both.
		        	        	   toGmail = "";
		        	        	   setEmailsToView();
		        	               dialog.cancel();
		        	           }
		        	       })
		        	       .setNeutralButton(getString(R.string.ReplyAllMessage), new DialogInterface.OnClickListener() {
		        	           public void onClick(DialogInterface dialog, int id) {
		        	        	   setEmailsToView();
		        	               dialog.cancel();
		        	           }
			        	   })
		        	       .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
		        	           public void onClick(DialogInterface dialog, int id) {
		        	        	   toGmail = "";
		        	        	   fromGmail = "";
		        	        	   setEmailsToView();
		        	        	   dialog.cancel();
		        	           }
		        	       });
		        	
		        	AlertDialog alert = builder.create();
			        alert.show();
				}
				
			}
						
        }
        catch (Exception e)
        {
        	Util.logDebug("Exception: " + e.getMessage());
        }
        
        
        // Assigned before the thread below is created from it. Creating that thread earlier would
        // capture a null runnable.
        getContacts = new Runnable(){    
        	public void run() {
        		loadContacts();
        	}
        };
        
        try
        {
        	if (Util.licensed)
        	{
    	    	tracker.trackPageView("/MailSenderActiviyRegisteredVersion");
        	}
        	// Reads this app's versionName for the analytics page name. NameNotFoundException is
        	// only logged, and version stays "".
        	version = this.getPackageManager().getPackageInfo("com.zenvidex.voicemessage", PackageManager.GET_META_DATA).versionName;        
        	
            tracker.trackPageView("/MailSenderActiviyVersion" + version);        
        }
        catch (PackageManager.NameNotFoundException e)
        {
        	Util.logDebug("exception: " + e.getMessage());
        }
               
		Thread thread =  new Thread(null, getContacts, "MagentoBackground");
		// Loads contacts only when the static list is null, so a recreated activity in the same
		// process reuses the existing list and shows no progress dialog.
		if (Util.m_contacts == null)
		{
			thread.start();
			// The thread starts before this dialog is assigned. That works because returnRes runs
			// only after the main thread finishes onCreate.
			m_ProgressDialog = ProgressDialog.show(MailSenderActivity.this, getString(R.string.PleaseWait),
					getString(R.string.LoadingContacts), true);
			
			//comprueba si dispone de reconocimiento de voz
			PackageManager pm = getPackageManager();
	        // Looks for any activity that handles the speech intent. An empty result only shows a
	        // toast, and the voice button still tries to launch recognition.
	        List<ResolveInfo> activities = pm.queryIntentActivities(
	                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
	        if (activities.size() != 0) {
	        	voiceRecognition = true;
	        }
	        else
	        {
	        	Toast.makeText(getApplicationContext(), R.string.GetVoiceRecognition, Toast.LENGTH_SHORT).show();
	        }			
		}
	
		

        
		//text info
		TextView tv = (TextView)findViewById(R.id.TextViewTo);
	    // Makes the recipient line scrollable, since getEmailsToSend can return a long
	    // comma-separated list.
	    tv.setMovementMethod(new ScrollingMovementMethod()); 
	    

        
    	setEmailsToView();    
        
    	//Boton voz
		Button VoiceBtn = (Button) findViewById(R.id.VoiceBtn);       
        // Starts dictation. It does not set saving, but it disables the contacts, record and voice
        // buttons until init enables them again.
        VoiceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try 
				{
					tracker.trackPageView("/MailSenderActiviyVoiceRecongnitionStart");
			        if (!saving)
			        {
			        	// getEmailsToSend returns "" only when no contact is checked, the myself
			        	// option is off and no reply address is set. In that case a toast is shown
			        	// and nothing starts.
			        	if (getEmailsToSend().equals(""))
			        		Toast.makeText(getApplicationContext(), R.string.YouMustSelectContact, Toast.LENGTH_SHORT).show();
			        	else
			        	{
			        		setEmailsToView();
			    	        Util.logDebug("comienzo reconocimiento...");
			    	        Button contactsBtn = (Button) findViewById(R.id.contactsBtn);
			    	        contactsBtn.setEnabled(false);
			    	        Button bindBtn = (Button) findViewById(R.id.bindBtn);
			    	        bindBtn.setEnabled(false);  
			    	        Button VoiceBtn = (Button) findViewById(R.id.VoiceBtn);
			    	        VoiceBtn.setEnabled(false);  
			    	        
			    	        //llamada a reconocimiento de voz			    	        
							startVoiceRecognitionActivity();
			        	}
			        }
				}
				catch (Exception e)
				{
	        		Util.logDebug("Exception: " + e.getMessage());
				}
			}
        });
        
        
        
        //Boton bind
		Button bindBtn = (Button) findViewById(R.id.bindBtn);       
        // Starts recording. It requires recipients, disables the other controls, shows cancel and
        // stop-and-send, then starts the recorder and a once-per-second Timer.
        bindBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try 
				{
			        if (!saving)
			        {
			        	if (getEmailsToSend().equals(""))
			        		Toast.makeText(getApplicationContext(), R.string.YouMustSelectContact, Toast.LENGTH_SHORT).show();
			        	else
			        	{
			        		setEmailsToView();
			    	        Util.logDebug("comienzo grabacion...");
			    	        Button contactsBtn = (Button) findViewById(R.id.contactsBtn);
			    	        contactsBtn.setEnabled(false); 
			    	        Button bindBtn = (Button) findViewById(R.id.bindBtn);
			    	        bindBtn.setEnabled(false); 
			    	        Button cancelBtn = (Button) findViewById(R.id.cancelBtn);
			    	        cancelBtn.setVisibility(View.VISIBLE);
			    	        Button stopandsendBtn = (Button) findViewById(R.id.StopAndSendBtn);
			    	        stopandsendBtn.setVisibility(View.VISIBLE);
			    	        Button VoiceBtn = (Button) findViewById(R.id.VoiceBtn);
			    	        VoiceBtn.setEnabled(false);  
			    	        
			    	        //llamada a grabar audio
				        	try {
				        		// On failure saving is cleared and init restores the buttons. The
				        		// return skips creating the timer, so no ticks run for a recorder
				        		// that never started.
				        		audioRecord();
				        	}
				        	catch (Exception e)
				        	{
				        		Util.logDebug("Exception: " + e.getMessage());
				        		saving = false;
				        		init();
				        		return;
				        	}				        		
			    	        
			    	        // The first tick comes after 1000 ms, then one every 1000 ms on the
			    	        // Timer's own thread. go() moves each tick to the main thread, and
			    	        // stopAudioRecord or stopAndCancel cancel the timer.
			    	        timer = new Timer();
			    	        timer.schedule(new TimerTask() {
			    	        	public void run() { 
			    	        		try
			    	        		{
			    	        			go();
			    	        		}
			    	        		catch (Exception e)
			    	        		{
			    	        			Util.logDebug("exception: " + e.getMessage());
			    	        		}
			    	        	}
			    	        }, 1000, 1000);			    
			    	        
			        	}
			        }
		        }
				catch (Exception e)
				{
	        		Util.logDebug("Exception: " + e.getMessage());
	        		saving = false;
	        		init();
	        		return;
				}
			}
        });        
       
        

        //Boton contactos
		Button contactsBtn = (Button) findViewById(R.id.contactsBtn);        
        // Opens the contact picker unless a recording is running. On return the SELECT_CONTACT
        // branch appends getEmailsToSend.
        contactsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!saving)
				{
			        Intent i = new Intent(MailSenderActivity.this, ContactsActivity.class);
			        startActivityForResult(i, SELECT_CONTACT);
				}
			}
        });          
        
        
        //Boton cancel
		Button cancelBtn = (Button) findViewById(R.id.cancelBtn);       
        // Cancel discards the recording through stopAndCancel, while stop-and-send below finishes
        // it and hands it on for sending.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
		        stopAndCancel();
			}
        });
        
        //Boton stop and send
		Button stopandsendBtn = (Button) findViewById(R.id.StopAndSendBtn);        
        stopandsendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
		        stopAudioRecord();
			}
        });
        
        
        //clicks a textview
		TextView t = (TextView)findViewById(R.id.TextViewTo);
	    // Tapping the recipient line opens the contact picker too, with the same saving guard as
	    // the contacts button.
	    t.setOnClickListener(
	        new View.OnClickListener() 
	        {	
	            public void onClick(View v) 
	            {
					if (!saving)
					{
					    Intent i = new Intent(MailSenderActivity.this, ContactsActivity.class);
					    startActivityForResult(i, SELECT_CONTACT);
					}
	            }
	        }
	    );	    
    }
    
    /**
     * Rewrites the recipient line from getEmailsToSend, which reflects Util.checkList, the myself
     * option and the reply addresses.
     */
    private void setEmailsToView()
    {
		//poblar los emails seleccionados en el titulo del textview
		TextView tv = (TextView)findViewById(R.id.TextViewTo);
    	tv.setText("");
    	tv.append(getEmailsToSend());
    }
    
    /**
     * The recording limit in ticks equals the spinner setting. With the default "11", recording
     * stops on the eleventh tick, about eleven seconds in.
     */
    private void setTimeMax()
    {
		//obtiene el tiempo maximo de grabacion guardado en setting
		Util.timeMax = Util.spinnerPos;
    }
    
    /**
     * Reloads contacts from the menu with the same background runnable and progress dialog as
     * onCreate, whatever the state of the cached list.
     */
    private void loadContactMenu()
    {
		Thread thread =  new Thread(null, getContacts, "MagentoBackground");
		thread.start();
		m_ProgressDialog = ProgressDialog.show(MailSenderActivity.this, getString(R.string.PleaseWait),
		getString(R.string.LoadingContacts), true);	    	
    }
    
    /**
     * Runs on a background thread. It builds Util.m_contacts from every contact email row in name
     * order, attaches a scaled photo where one exists and skips duplicate addresses, then
     * dismisses the progress dialog on the main thread.
     */
    private void loadContacts()
	{
    	Util.logDebug("inicio...");
		// The new list is assigned before it is filled. The field becomes non-null at once, so
		// onCreate treats contacts as loaded even while this loop is still running.
		Util.m_contacts = new ArrayList<Contact>();
		
		// Holds lower-cased addresses, so addresses differing only in case count as duplicates.
		// Because rows are sorted by name, the contact with the first name alphabetically keeps
		// the address.
		HashSet<String> emlRecsHS = new HashSet<String>();
	    ContentResolver cr = getContentResolver();

	    //columns to display
	    String[] PROJECTION = new String[] {
	    ContactsContract.CommonDataKinds.Email.CONTACT_ID,
	    ContactsContract.CommonDataKinds.Email._ID,
	    ContactsContract.Contacts.DISPLAY_NAME,
	    ContactsContract.Contacts.PHOTO_ID,
	    ContactsContract.CommonDataKinds.Email.ADDRESS,
	    ContactsContract.Contacts.Data.DATA15,
	    ContactsContract.CommonDataKinds.Photo.CONTACT_ID
		};

	    //sort order (name ascending)
	    String order = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC";

	    //filter
	    String filter = ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''";

		// Returns only email rows whose data column is not the empty string, sorted by display
		// name without regard to case.
		Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, filter, null, order);

		if (cur.moveToFirst()) {
			do {		
		         String id = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID)); 
		         String idemail = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Email._ID));         
		         String  name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		         String  email = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

		      // Photo.CONTACT_ID and Email.CONTACT_ID name the same contact_id column, so
		      // contactId matches id. It selects this contact's photo rows below.
		      String contactId = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Photo.CONTACT_ID));
		      byte[] image = null;

		      // Second query per email row, on the generic Data table, filtered to the photo MIME
		      // type for this contact.
		      Cursor curf = getApplicationContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
		      null, ContactsContract.Data.CONTACT_ID + "= ?  AND " + 
		      ContactsContract.Contacts.Data.MIMETYPE +
		      "='vnd.android.cursor.item/photo'",
		      new String[] {contactId}, null);

		      // When a contact has several photo rows, the blob from the last row is kept.
		      while(curf.moveToNext()) 
		         image = curf.getBlob(curf.getColumnIndex(ContactsContract.Contacts.Data.DATA15));

		    curf.close();

	    Bitmap bitmap = null;
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    // The first decode only fills outWidth and outHeight, without allocating pixels, so the
	    // sample size can be chosen before the real decode.
	    options.inJustDecodeBounds = true;
	     
	    // Longest side, in pixels, that the sample size aims for.
	    final int IMAGE_MAX_SIZE = 70; 

	    // The new size we want to scale to
	    BitmapFactory.Options o2 = new BitmapFactory.Options();
	    if (image != null)
	    {  
	    try 
	    {	
	    BitmapFactory.decodeByteArray(image, 0, image.length, options);
	    
	    int scale = 1;
	    
	    // Example: a 300x200 photo gives log(70/300)/log(0.5) ≈ 2.1, ceil 3 and scale 8, so it
	    // decodes to about 37x25. Photos of 70 pixels or smaller per side keep scale 1.
	    if (options.outHeight > IMAGE_MAX_SIZE || options.outWidth > IMAGE_MAX_SIZE)
	    {
	    // potencia de 2 que deja el lado mayor cerca de IMAGE_MAX_SIZE
	    double a = (Math.log((double)IMAGE_MAX_SIZE/ (double)Math.max(options.outHeight, options.outWidth))/Math.log(0.5));
	    scale = (int)Math.ceil(a);
	    
	    scale = (int)Math.pow(2, scale);
	    }

	    // Decode with inSampleSize
	    o2.inSampleSize = scale;
	    // Decoding failures are caught below and leave the contact with no photo, but the contact
	    // itself is still added.
	    bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, o2);
	   
	    }
	    catch (Exception e)
	    {
			bitmap = null;
			Util.logDebug("Exception: " + e);
	    }   
	    }

		// add() runs first, so even an empty or @-less address is recorded as seen. A contact is
		// created only for a new, non-empty address that contains "@".
		if (emlRecsHS.add(email.toLowerCase()) && !email.equals("") && email.indexOf("@") > -1) {
		    Contact c = new Contact();
		    c.setName(name);
		    c.setId(id);
		    c.setEmail(email);
		    c.setFav("");
		    // The scaled bitmap, or null when the contact has no photo or decoding failed.
		    c.photo = bitmap;

			Util.m_contacts.add(c);
		}
			} while (cur.moveToNext());
		}
		cur.close();
		
        Util.logDebug("fin carga contactos");
		
		// Must go through runOnUiThread, because dialogs can only be dismissed on the main thread
		// and this method runs on a worker.
		runOnUiThread(returnRes);
	}      
	
	/**
	 * Linear search with equals that stops at the first match. An empty list returns false.
	 * Example: ["A","B"] with "B" returns true after two comparisons.
	 */
	boolean estaContacto(ArrayList<String> llista, String ele)
	{
		Iterator<String> i = llista.iterator();
		boolean retorno=false;
		
		while (i.hasNext())
		{
			if (i.next().equals(ele))
			{
				retorno=true;
				break;
			}
		}
		
		return retorno;
	}
	
	/**
	 * Same search over Contact objects, matching by exact, case-sensitive name instead of by
	 * email.
	 */
	boolean estaContactoFav(ArrayList<Contact> llista, String ele)
	{
		Iterator<Contact> i = llista.iterator();
		boolean retorno=false;
		
		while (i.hasNext())
		{
			if (i.next().getName().equals(ele))
			{
				retorno=true;
				break;
			}
		}
		
		return retorno;
	}
	
	
	/**
	 * Called on the main thread once per timer tick. It shows the current count, then advances it.
	 */
	private void updateResultsInUi()
	{
		ProgressBar timeProgressBar = (ProgressBar) findViewById(R.id.ProgressBar01);        
		timeProgressBar.setProgress(counter);
	            
		counter++;

        // With timeMax 11, ticks show progress 1 to 11. After the eleventh, counter reaches 12 and
        // recording stops and is sent. The bar's maximum of timeMax-1 is reached on the tenth
        // tick.
        if (counter > Util.timeMax)
        	stopAudioRecord();
	}
	
	/**
	 * Reports the outcome from Util.lastError, then calls init, which clears lastError, the
	 * selection and the reply addresses for the next message.
	 */
	private void showSendResult()
	{
		if (!Util.lastError)
		{
	       	Toast.makeText(getApplicationContext(), R.string.MessageSent, Toast.LENGTH_SHORT).show();
        	tracker.trackPageView("/MailSenderActiviyMessageSent");
			//guarda el mensaje en el log
			Util.logDebug("Mensaje enviado");
		}
		else
		{
			Toast.makeText(getApplicationContext(), R.string.ErrorSendingMessage, Toast.LENGTH_LONG).show();
        	tracker.trackPageView("/MailSenderActiviyMessageNotSent");
			//guarda el mensaje en el log
			Util.logDebug("Mensaje NO enviado");
		}
		
		//llamada a reset de parametros de la ui
		init();		
	}	
	
    /**
     * Loads the banner ad and reads the debug, myself, spinner and emailtext settings into Util
     * and textEmail. It then sets Util.licensed when any of three license packages appears in
     * Util.packages and shows or hides the banner to match. onActivityResult calls it again after
     * the settings screen returns.
     */
    private void startSettings()
    {
    	
       	AdView adView = (AdView)this.findViewById(R.id.adViewBanner);
           	adView.loadAd(new AdRequest.Builder().build());
    	
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
      		  
    	//obtiene si debug activado
    	Util.debugMode = settings.getBoolean("debug", false);
    	//obtiene si myself activado
    	Util.mySelf = settings.getBoolean("myself", false);
  	
		//obtiene el tiempo maximo de grabacion guardado en setting	
		Util.spinnerPos = Integer.parseInt(settings.getString("spinner", "11"));		
		setTimeMax();    	
		
		//obtiene el texto que acompanyara al correo
		textEmail = settings.getString("emailtext", "");		

		//fastsend no se activa al arrancar la aplicación
		Util.fastsend = false;
		
    	boolean found = false;
		// Stops at the first installed package that matches one of the license package names.
		for (int i = 0; i < Util.packages.size(); i ++)
		{
    		Util.PInfo p = Util.packages.get(i);
    		if (p.pname.equals("com.zenvidex.license") || p.pname.equals("com.zenvidex.voicemessagelicense") || p.pname.equals("com.bilbosoft.license"))
    		{
    			found=true;
    			break;
    		}
    	}
		
		// Only ever sets licensed to true, so once found it stays set for the life of the process,
		// even if the settings are reloaded.
		if (found)
			Util.licensed = true;
    	
    	if (Util.licensed)
    	{
   	        AdView adView1 = (AdView)findViewById(R.id.adViewBanner);
   	        adView1.setVisibility(View.GONE);
    	}
    	else
    	{
       	    AdView adView1 = (AdView)findViewById(R.id.adViewBanner);
       	    adView1.setVisibility(View.VISIBLE);
    	}    		
    	
    }
    

    
    /**
     * Returns the screen to its idle state. Both progress bars are hidden, controls enabled, stop
     * and cancel hidden, and the selected contacts, groups and reply addresses cleared. It is
     * called after every send result, cancel, recognizer failure or declined dictation, so each
     * message needs recipients chosen again.
     */
    private void init()
    {

		//parametros de inicializacion
         Util.lastError=false;
         saving = false;
         counter = 1;
   	     ProgressBar timeProgressBar = (ProgressBar) findViewById(R.id.ProgressBar01);
	     timeProgressBar.setVisibility(View.GONE);
	     ProgressBar p = (ProgressBar) findViewById(R.id.ProgressBar02);
	     p.setVisibility(View.INVISIBLE);
	     //parametros de la interficie
         TextView tv = (TextView)findViewById(R.id.TextViewTo);
         tv.setText("");
         
         //clear de seleccion
	     Util.checkList.clear();
	     Util.checkListGroups.clear();
      
	     //parametros de los botones
       	 Button contactsBtn = (Button) findViewById(R.id.contactsBtn);    
       	 contactsBtn.setEnabled(true);
         Button bindBtn = (Button) findViewById(R.id.bindBtn);    
         bindBtn.setEnabled(true);
         Button VoiceBtn = (Button) findViewById(R.id.VoiceBtn);    
         VoiceBtn.setEnabled(true);
         Button cancelBtn = (Button) findViewById(R.id.cancelBtn);
         cancelBtn.setVisibility(View.GONE);
         Button stopandsendBtn = (Button) findViewById(R.id.StopAndSendBtn);
         stopandsendBtn.setVisibility(View.GONE);

         fromGmail = "";
         toGmail = "";
    }
    
    
    /**
     * Runs on the Timer thread and only posts, so the UI is touched on the main thread.
     */
    private void go () 
    { 
        mHandler.post(mUpdateResults);
    } 
    
    /**
     * The picker's result returns as REQUEST_ACCOUNT_PICKER, where the chosen name is stored and
     * set on the credential.
     */
    private void chooseAccount() {
        startActivityForResult(
                credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
    }    
    
    /**
     * A user-recoverable status shows the Play Services dialog and returns false. Any other status
     * except SUCCESS returns false silently.
     */
    private boolean isGooglePlayServicesAvailable() {
        final int connectionStatusCode =
            GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
            return false;
        } else if (connectionStatusCode != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    } 
    
    void showGooglePlayServicesAvailabilityErrorDialog(
            final int connectionStatusCode) {
        // Shown through runOnUiThread, so it can be called from any thread. The dialog's result
        // returns under REQUEST_GOOGLE_PLAY_SERVICES.
        runOnUiThread(new Runnable() {
            public void run() {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                    connectionStatusCode,
                    MailSenderActivity.this,
                    REQUEST_GOOGLE_PLAY_SERVICES);
                dialog.show();
            }
        });
    }    
       
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// The recipient line is cleared for every request code. Only the contact and settings
		// branches refill it here, and onResume refills it afterwards.
		TextView tv = (TextView)findViewById(R.id.TextViewTo);
		
        tv.setText("");
		
		switch (requestCode) 
		{
		case VOICE_RECOGNITION_REQUEST_CODE: 
		{
			mensaje="";
			if (resultCode == RESULT_OK) 
			{
				//toma el primer resultado del reconocedor
				ArrayList<String> matches = data.getStringArrayListExtra(
						RecognizerIntent.EXTRA_RESULTS);
				// Only the first, most likely recognizer result is used, and any other results are
				// ignored.
				Iterator<String> itt = matches.iterator();
				if (itt.hasNext()) {
					mensaje = mensaje + itt.next();
				}
				Util.logDebug("Mensaje de voz reconocido: " + mensaje);
				
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        	builder.setMessage(getString(R.string.SendVoiceMessage) + "\n\n" + mensaje)
	        	       .setCancelable(false)
	        	       .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
	        	           public void onClick(DialogInterface dialog, int id) {
				        	   ProgressBar timeProgressBar = (ProgressBar) findViewById(R.id.ProgressBar02);   
				        	   timeProgressBar.setVisibility(View.VISIBLE);
				        	   Toast.makeText(getApplicationContext(), R.string.SendingMessage, Toast.LENGTH_SHORT).show();
				    		   try {
									String to = getEmailsToSend();
									
									String asunto;
					                // The subject is "VoiceMessage: " plus the text and "...". A
					                // 45-character message is cut to its first 30 characters,
					                // while a shorter one is kept whole and still gets "...".
					                if (mensaje.length() > 30)
					                	asunto = "VoiceMessage: " + mensaje.substring(0, 30) + "...";
					                else
					                	asunto = "VoiceMessage: " + mensaje + "...";
					                
					                String from = credential.getSelectedAccountName();

							    	Util.logDebug("email: " + to);
							    	
							    	// Uses the activity field, because inside this listener "this"
							    	// would be the click listener.
							    	ApiAsyncTask ast = new ApiAsyncTask(activity);

										// Dictated text goes out as the body with the settings
										// text and a fixed footer. The two empty strings mean no
										// attachment folder and no file name.
										ast.setData(to, from, asunto, mensaje + "\n\n" + textEmail + "\n\n" + getApplicationContext().getString(R.string.MailMessage2), "", "");

							    	ast.execute();
						        	
				    		   } 
				    		   catch (Exception e)
				    		   {
				    			  	Util.logDebug("Exception sending message1: " + e.getMessage());
				    			  	Util.lastError=true;
				    			  	// Building or starting the task failed, so the error is
				    			  	// flagged and reported on the main thread, which then resets
				    			  	// the screen.
				    			  	mSendResultHandler.post(mShowSendResult);
				    		   }
				    		   catch (Throwable t)
				    		   {
				    			  	Util.logDebug("Exception sending message2: " + t.getMessage());
				    			  	Util.lastError=true;
				    			  	mSendResultHandler.post(mShowSendResult);
				    		   }
	        	               dialog.cancel();
	        	           }
	        	       })
	        	       .setNeutralButton(getString(R.string.No), new DialogInterface.OnClickListener() {
	        	           public void onClick(DialogInterface dialog, int id) {
	        				   //parametros para poder seleccionar la lista de contactos
	        				   init();
	        	               dialog.cancel();
	        	           }
	        	       })	        	   
	        	       .setNegativeButton(getString(R.string.TryAgain), new DialogInterface.OnClickListener() {
	        	           public void onClick(DialogInterface dialog, int id) {
	        	        	   // Try again runs recognition once more with the same recipients,
	        	        	   // and its result comes back into this same branch.
	        	        	   startVoiceRecognitionActivity();
	        	               dialog.cancel();
	        	           }
	        	       });
	        	AlertDialog alert = builder.create();
	        	alert.show();
			}
			else
			{
				Toast.makeText(getApplicationContext(), R.string.ErrorVoice, Toast.LENGTH_LONG).show();
				init();
			}
		break;
		}	    
		    
		
		case SELECT_CONTACT:
		case SELECT_GROUP:
			// Appends the current selection to the line that was cleared above.
			tv.append(getEmailsToSend());
			
			break;	            
		
		case SETTINGS:
			// Settings may have changed the time limit, body text, myself option or license state,
			// so they are read again and the recipient line is rebuilt.
			startSettings();
			setEmailsToView();
			break;
		
        // A valid pick is set on the credential and saved under PREF_ACCOUNT_NAME for later
        // launches. A cancelled pick closes the activity, since there is no sending account.
        case REQUEST_ACCOUNT_PICKER:
            if (resultCode == RESULT_OK && data != null &&
                    data.getExtras() != null) {
                String accountName =
                    data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (accountName != null) {
                    credential.setSelectedAccountName(accountName);
                    SharedPreferences settings =
                        getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(PREF_ACCOUNT_NAME, accountName);
                    editor.commit();
                }
            } else if (resultCode == RESULT_CANCELED) {
            	Util.logDebug("Account unspecified.");
                finish();
            }
            break;
            
        case REQUEST_AUTHORIZATION:
            if (resultCode != RESULT_OK) {
                // A refused authorization sends the user back to choose an account.
                chooseAccount();
            }
            break;
        case REQUEST_GOOGLE_PLAY_SERVICES:
            if (resultCode != RESULT_OK) {
            	// Checks again, which shows the error dialog again while the problem can still be
            	// fixed by the user.
            	isGooglePlayServicesAvailable();
            }
            break;
		}				
    }

    /**
     * Play the audio file.
     *
     * @param audio The audio uri.
     */
    private void playAudio(Uri audio) {
    	Util.logDebug("playing...");
    	tracker.trackPageView("/MailSenderActiviyPlayingAudio");
    	
      try {
        if (player == null) {
          // First use: create the media player.
          player = new MediaPlayer();
          player.setScreenOnWhilePlaying(true);
        } else {
          // Player already exists: stop and reset it before loading the new stream.
          player.stop();
          player.reset();
        }
        // setDataSource, prepare and start must follow a fresh or reset player. prepare runs
        // synchronously on the main thread, and any failure is only logged.
        player.setDataSource(getApplicationContext(),audio);
        player.setOnCompletionListener(this);
        player.prepare();
        player.start();
      } catch (Exception e) {
          Util.logDebug("Exception: " + e.getMessage());
      }
    }
      
    public void OnErrorListener(MediaPlayer mp, int what, int extra)
    {
    	Util.logDebug("error");
    }

	@Override
	public void onCompletion(MediaPlayer mp) {
		Util.logDebug("completado audio");
	}
	   
	@Override
	protected void onDestroy() {
		super.onDestroy();
      
		if (timer != null) {
			// Destroyed while recording: stop the ticks and free the recorder and the background sound.
			timer.cancel();
			Util.recorder.release();
			if (mpSound != null)
				mpSound.release();
		}
		if (player != null) {
			player.release();
			player = null;
		}
	}    
    
    /**
     * Runs only when not already recording. It shows the time bar, sets saving, starts the chosen
     * background sound, releases any earlier shared recorder, deletes the old output file, and
     * starts a new MediaRecorder writing to OUTPUT_FILE. Exceptions from the recorder propagate to
     * the record button, which resets the screen.
     */
    private void audioRecord() throws Exception
    {
	    if (!saving)
	    {
	    	Toast.makeText(getApplicationContext(), R.string.Recording, Toast.LENGTH_SHORT).show();
	    	
	        ProgressBar timeProgressBar = (ProgressBar) findViewById(R.id.ProgressBar01);
	        timeProgressBar.setVisibility(View.VISIBLE);
	        // The bar runs from 0 to timeMax-1, matching the tick count at which updateResultsInUi
	        // stops recording.
	        timeProgressBar.setMax(Util.timeMax-1);
	        timeProgressBar.setProgress(0);
	    	saving = true;
    		  			
			Spinner spinnerSounds = (Spinner) findViewById(R.id.spinner_sounds);
    
			// Spinner item IDs 1 to 10 select a bundled loop. ID 0, or any other value, records
			// with no background sound.
			switch ((int)spinnerSounds.getSelectedItemId()) {
				case 1: {
					mpSound = MediaPlayer.create(getApplicationContext(), R.raw.ambience);
					break;
				}
				case 2: {
					mpSound = MediaPlayer.create(getApplicationContext(), R.raw.birds);
					break;
				}       		
				case 3: {
					mpSound = MediaPlayer.create(getApplicationContext(), R.raw.dog);
					break;
				}
				case 4: {
					mpSound = MediaPlayer.create(getApplicationContext(), R.raw.elephant);
					break;
				}       		
				case 5: {
					mpSound = MediaPlayer.create(getApplicationContext(), R.raw.lion);
					break;
				}       		
				case 6: {
					mpSound = MediaPlayer.create(getApplicationContext(), R.raw.ocean);
					break;
				}       		
				case 7: {
					mpSound = MediaPlayer.create(getApplicationContext(), R.raw.police);
					break;
				}
				case 8: {
					mpSound = MediaPlayer.create(getApplicationContext(), R.raw.snow);
					break;
				}       		
				case 9: {
					mpSound = MediaPlayer.create(getApplicationContext(), R.raw.traffic);
					break;
				}
				case 10: {
					mpSound = MediaPlayer.create(getApplicationContext(), R.raw.wind);
					break;
				}
				default: {
					mpSound=null;
					break;
				}
			}
			
			// The looping sound plays through the speaker while the microphone records, so it is
			// mixed into the clip.
			if (mpSound != null)
			{
				mpSound.setLooping(true);
				mpSound.start();
			}
	        
			// A recorder left over from an earlier recording is released before a new one is
			// created. Errors from that release are ignored.
			if (Util.recorder != null)
			{
				try {
					Util.logDebug("liberando recorder 1");
					Util.recorder.release();
				}
				catch (Exception e)
				{
				}
			}

	        // Deletes any existing clip first, so the new recording starts from an empty file.
	        File outFile = new File(OUTPUT_FILE);
	        if (outFile.exists()) {
	            outFile.delete();
	        }
	    
        // MediaRecorder needs this order: source before output format, encoder after format,
        // output file before prepare, and prepare before start.
        Util.recorder = new MediaRecorder(); 
     	Util.recorder.reset();
     	Util.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
     	Util.recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
     	Util.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
     	Util.recorder.setOutputFile(OUTPUT_FILE);
     	Util.recorder.prepare();
     	Util.recorder.start();
        }    
    }
    	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater mi = getMenuInflater();
    	mi.inflate(R.menu.menu, menu);
    	return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Runs each time the menu is shown, so the buy item disappears as soon as the license is
    	// detected.
    	if (Util.licensed)
    		menu.removeItem(R.id.menu_buy);
    	return super.onPrepareOptionsMenu(menu);
    }               
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Each handled item returns true, and unknown items fall through to the superclass.
    	switch (item.getItemId()) {

		case R.id.settings:
			settings();
			break;
		case R.id.refresh:
			loadContactMenu();
			break;					
		case R.id.menu_buy:
			buy();
			break;

		case R.id.menu_rate:
			rate();
			break;	
			
		case R.id.help:
			moreApps();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}    
    
	protected void rate() {
		Util.logDebug("rate");
		
		// Opens the store page of this app, and the flag lets that page be cleared when the task
		// is reset.
		String surl = "http://market.android.com/details?id=com.zenvidex.voicemessage";
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(surl));
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(myIntent);
	}

	private void buy() {
		Util.logDebug("buy");
		String surl = "http://market.android.com/details?id=com.bilbosoft.license";
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(surl));
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(myIntent);
	}
	
	private void moreApps() {
    	tracker.trackPageView("/MailSenderActiviyMoreApps");
        String surl = "market://search?q=pub:ExamplePublisher";
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(surl));
        startActivity(myIntent);
	}    
    
    private void settings()
    {
        Intent i = new Intent(this, PreferencesActivity.class);
        startActivityForResult(i, SETTINGS);
    }    
    
    /**
     * Stop the recording of audio and send it.
     */
    private void stopAudioRecord() {
    	// Stops and sends. It hides the stop and cancel buttons, stops the background sound and
    	// recorder, cancels the timer, shows the sending indicator, and hands the clip to
    	// ApiAsyncTask. saving stays true until init runs after the result.
    	try {
        if (saving)
        {
        	//PARO LOS BOTONES DE INTERVENCION
	        Button cancelBtn = (Button) findViewById(R.id.cancelBtn);
	        cancelBtn.setVisibility(View.GONE);
	        Button stopandsendBtn = (Button) findViewById(R.id.StopAndSendBtn);
	        stopandsendBtn.setVisibility(View.GONE);
        	
			try {
        		// When no background sound was chosen, mpSound is null, and the resulting
        		// exception is caught and only logged.
        		if (mpSound.isPlaying())
        		{
        			mpSound.stop();
        			mpSound.release();
        		}
			} catch (Exception e) {
        			Util.logDebug("exception: "+e.getMessage());
			}        		                     	
            
			try
			{
				// MediaRecorder.stop throws a RuntimeException when no valid audio was captured,
				// for example right after start. It is caught so that release and the send still
				// run.
				Util.recorder.stop();
			}
			catch (Exception e)
			{
				Util.logDebug("Exception: " + e.getMessage());
			}
			Util.recorder.release();
		
	        // Cancelling the timer stops further ticks. Setting it to null tells onDestroy that no
	        // recording is active.
	        timer.cancel();
	        timer=null;
	        ProgressBar p = (ProgressBar) findViewById(R.id.ProgressBar02);
	    	p.setVisibility(View.VISIBLE);
			Toast.makeText(getApplicationContext(), R.string.SendingMessage, Toast.LENGTH_SHORT).show();
		
        	tracker.trackPageView("/MailSenderActiviySendingMessage");
        	
        	//creamos uno nuevo corriendo en segundo plano el enviado
			try {
				String to = getEmailsToSend();
				
				String from = credential.getSelectedAccountName();
				
						Util.logDebug("email: " + to);
					
						ApiAsyncTask ast = new ApiAsyncTask(this);

	    				// The subject carries the current local date and time, and the body is the
	    				// settings text plus a fixed footer. The folder and file name point to the
	    				// clip written to OUTPUT_FILE.
	    				ast.setData(to, from, "VoiceMessage: " + new Date().toLocaleString(), textEmail + "\n\n" + getApplicationContext().getString(R.string.MailMessage), "/sdcard/", "VoiceMessage.3gpp");
	                
				    ast.execute();
					
			} 
			catch (Exception e)
			{
				Util.logDebug("Exception sending message1: " + e.getMessage());
				Util.lastError=true;
				// A failure while building or starting the send is reported through the same path
				// the dictation send uses.
				mSendResultHandler.post(mShowSendResult);
			}			
			catch (Throwable t)
			{
				Util.logDebug("Exception sending message2: " + t.getMessage());
				Util.lastError=true;
				mSendResultHandler.post(mShowSendResult);
			}
        }
    	} catch (Exception e) {Util.logDebug("exception: "+e.getMessage());}
    }
    
    /**
     * Does the same stop and release steps as stopAudioRecord but sends nothing. It then shows a
     * canceled toast and calls init. Any exception also ends in init, so the buttons are enabled
     * again.
     */
    private void stopAndCancel()
    {
    	try {
    		if (saving)
    		{
    			Util.logDebug("paro grabacion...");
    			
    			try {
            		if (mpSound.isPlaying())
            		{
            			mpSound.stop();
            			mpSound.release();
            		}
    			} catch (Exception e) {
            			Util.logDebug("exception: "+e.getMessage());
    			}        		                     	
            	
    			try
    			{
    				Util.recorder.stop();
    			}
    			catch (Exception e)
    			{
    				Util.logDebug("Exception: " + e.getMessage());
    			}
    			Util.recorder.release();
    			
    			timer.cancel();
    			timer=null;
    			Toast.makeText(getApplicationContext(), R.string.SendCanceled, Toast.LENGTH_SHORT).show();	
    			init();
    		}
    	} 
    	catch (Exception e)
    	{
    		Util.logDebug("exception: "+e.getMessage());
    		init();
    	}
    	
    }


	
	/**
	 * Builds the comma-separated recipient list: the account when myself is on, then each checked
	 * contact, then fromGmail and toGmail, with the last comma removed. Example: myself on with
	 * account A and checked B, C gives "A,B,C". With nothing selected it returns "".
	 */
	private String getEmailsToSend ()
	{
		String ret = "";
		
		//Añadimos mi correo a la lista
		if (Util.mySelf)
			ret = ret + credential.getSelectedAccountName() + ","; 
	   	
        Iterator<String> i3 = Util.checkList.iterator();
        
        while(i3.hasNext())
        {
           	ret = ret + i3.next();
        	ret = ret + ",";
        }
        
        if (!fromGmail.equals(""))
        	ret = ret + fromGmail + ",";
        
        if (!toGmail.equals(""))
        	ret = ret + toGmail + ",";
        
        if (ret.endsWith(","))
        	ret = ret.substring(0, ret.length()-1);
        
        return ret;
	}
	
	/**
	 * Same join as getEmailsToSend, but only over the checked contacts, without the account or the
	 * reply addresses. An empty selection gives "".
	 */
	private String getEmails ()
	{
		String ret = "";
		
        Iterator<String> i3 = Util.checkList.iterator();
        
        while(i3.hasNext())
        {
           	ret = ret + i3.next();
        	ret = ret + ",";
        }
        
        if (ret.endsWith(","))
        	ret = ret.substring(0, ret.length()-1);
        
        return ret;
	}
	
}
