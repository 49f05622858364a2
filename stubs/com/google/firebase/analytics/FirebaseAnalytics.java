// Stand-in for Firebase Analytics: not served, and it sends events to Google's servers. This keeps
// the one instance per app and records nothing.
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics
{
	private static FirebaseAnalytics instance;

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new FirebaseAnalytics();
		return instance;
	}
}
