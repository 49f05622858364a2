// Stand-in for Firebase Crashlytics: not served, and it uploads crash reports to Google's servers.
// This keeps only the collection switch.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics
{
	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
	private boolean collectionEnabled;

	public static FirebaseCrashlytics getInstance() {
		return instance;
	}

	public void setCrashlyticsCollectionEnabled(boolean enabled) {
		collectionEnabled = enabled;
	}
}
