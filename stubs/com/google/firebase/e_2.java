// Stand-in for Firebase's app start-up (FirebaseApp.initializeApp, called here as e_2.p): Firebase
// is not served and reports to Google's servers, so this only keeps the one app instance.
package com.google.firebase;

import android.content.Context;

public class e_2
{
	private static e_2 app;

	public static synchronized e_2 p(Context context) {
		if (app == null)
			app = new e_2();
		return app;
	}
}
