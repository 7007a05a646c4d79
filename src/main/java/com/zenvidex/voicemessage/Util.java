/*
 * Process-wide static state shared by the app's activities and tasks: checked emails, loaded
 * contacts, the recorder, flags and settings. It also lists launchable apps and writes debug logs.
 * Values live only as long as the process and are read and written directly by other classes.
 */
package com.zenvidex.voicemessage;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Util {
    /**
     * Emails of the contacts ticked in ContactArrayAdapter; each email appears at most once.
     */
    public static ArrayList<String> checkList = new ArrayList<String>();
    public static ArrayList<String> checkListGroups = new ArrayList<String>();
    public static String name = "";
    public static String pass = "";
    
    /**
     * Null until contacts are loaded; ContactsActivity.onResume reads its size, so it must be set
     * first.
     */
    public static ArrayList<Contact> m_contacts = null;
    
    public static boolean debugMode = false;
    public static boolean mySelf = false;
    
    public static boolean licensed = false;
    public static int spinnerPos = 0; 
    public static int timeMax = 30;
    public static String licenseCode = "";
    public static String textToEmail = "";
    
	/**
	 * Set to true by ApiAsyncTask on any send failure; nothing here clears it.
	 */
	public static boolean lastError = false; 
	
	public static final String PREFS_NAME = "PrefsVoiceMessage";
	
	public static boolean fastsend = false;
	public static String fastsendto = "";
	
	public static MediaRecorder recorder = null;
	
	/**
	 * Must be set before getPackages, since the package manager is taken from it.
	 */
	public static MailSenderActivity activity = null;
	
	public static boolean PackagesGet;
	public static ArrayList<PInfo> packages;	
	public static ActivityManager mgr = null;
	
	public static ArrayList<PInfo> getPackages() {
	  return getInstalledApps(false);
	}

	// Lists launchable apps, sorted by label; the flag is not used
	private static ArrayList<PInfo> getInstalledApps(boolean getSysPackages) {
	  PackageManager manager = activity.getPackageManager();
	  ArrayList<PInfo> res = new ArrayList<PInfo>();        
	  
	  Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
	  mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	  // Only activities that answer MAIN with the LAUNCHER category are listed, one entry per
	  // launcher icon.
	  List<ResolveInfo> packs = manager.queryIntentActivities(mainIntent, 0);

	  try {
		  // If sorting fails, the error is logged and the unsorted order is kept.
		  Collections.sort(packs, new ResolveInfo.DisplayNameComparator(manager));
	  } catch (Exception e) {
		  Util.logDebug("Exception: " + e.getMessage());
	  }		

	  for (int i = 0; i < packs.size(); i++) {
	      ResolveInfo p = packs.get(i);
	      PInfo newInfo = new PInfo();
	      newInfo.appname = p.loadLabel(activity.getPackageManager()).toString();
	      // Labels over 14 characters are cut to 14 plus "...", e.g. "Calculator Pro Max" becomes
	      // "Calculator Pro...".
	      if (newInfo.appname.length() > 14) {
		    	newInfo.appname = newInfo.appname.substring(0, 14) + "...";
		  }
	      newInfo.pname = p.activityInfo.applicationInfo.packageName;
	      newInfo.icon = p.loadIcon(activity.getPackageManager());
	      res.add(newInfo);
	  	}
	  return res; 
	}
	
	/**
	 * Does nothing unless debugMode is set; then it logs to logcat and appends a timestamped line
	 * to a fixed file. Every exception is swallowed, so logging never interrupts the caller.
	 */
	public static void logDebug(String text) {
		FileOutputStream fs;

		if (debugMode) {
			try {
				Log.d("Voice Message", text);
			
				fs = new FileOutputStream("/sdcard/logvoicemessage.txt", true);
			
				Date d = new Date();
				String f = d.toLocaleString();
				// Each entry ends with CRLF and is prefixed with the local date and time.
				text += "\r\n";
				f += " " + text;
				byte[] bline = f.getBytes();
				try {
					fs.write(bline);
				} finally {
					fs.close();
				}
			} catch (Exception ex) {}
		}
	}
	
	/**
	 * Holds one launchable app: its shortened label, package name and icon.
	 */
	static public class PInfo {
	    public PInfo() {};
	    public String appname = "";
	    public String pname = "";
	    public Drawable icon;
	}	
}
