// Replacement for Google Analytics' tracker: keeps the page views tracked since start().
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();
	private final List<String> pageViews = new ArrayList<String>();
	private String accountId;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	/**
	 * The dispatchPeriod and context arguments are ignored, and page views are only kept in
	 * memory, whereas the real tracker dispatches them to Google Analytics.
	 */
	public synchronized void start(String accountId, int dispatchPeriod, Context context) {
		this.accountId = accountId;
		pageViews.clear();
	}

	public synchronized void trackPageView(String page) {
		if (accountId != null) {
			pageViews.add(page);
		}
	}
}
