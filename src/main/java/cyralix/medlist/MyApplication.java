/*
 * Application subclass that installs MultiDex when the base context attaches. In onCreate it then
 * records whether the build is debuggable, starts Firebase with crash collection off for
 * debuggable builds, initialises Joda-Time for Android and requests the app set ID. Each step sits
 * in its own try block that only logs, so one failure never stops the next step or crashes
 * startup.
 */
package cyralix.medlist;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import net.danlew.android.joda.JodaTimeAndroid;

public class MyApplication extends MultiDexApplication
{
    /**
     * Set in onCreate from the debuggable flag, and false until then.
     */
    static boolean debuggable;
    static boolean analyticsEnabled = true;
    static boolean loggingEnabled = true;
    private FirebaseAnalytics mFirebaseAnalytics;

    static String baseUrl = "";
    static String authToken = "";

    public static boolean getLoggingEnabled()
    {
        return loggingEnabled;
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        try
        {
            super.attachBaseContext(base);
        }catch (final Throwable tr)
        {
            Log.e("Rou", tr.toString(), tr);
        }

        // MultiDex.install still runs if the super call threw, because that exception is only
        // logged.
        MultiDex.install(this);
    }

    boolean checkDebuggable()
    {
        // FLAG_DEBUGGABLE in the application info reflects android:debuggable from the manifest.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    void fetchAppSetId()
    {
        try
        {
            AppSet
                    .getClient(getApplicationContext())
                    .getAppSetIdInfo()
                    .addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>()
                    {
                        @Override
                        public void onSuccess(AppSetIdInfo appSetIdInfo)
                        {
                            appSetIdInfo.getId();
                            appSetIdInfo.getScope();
                        }
                    });
        }catch (final Throwable tr)
        {
            Log.e("Rou", tr.toString(), tr);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        try
        {
            debuggable = checkDebuggable();

            FirebaseApp.initializeApp(this);

            // Crashlytics collection is on only when the app is not debuggable.
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(!debuggable);

            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }catch (final Throwable tr)
        {
            Log.e("Rou", tr.toString(), tr);
        }

        try
        {
            JodaTimeAndroid.init(this);
        } catch (final Throwable tr)
        {
            Log.e("Rou", tr.toString(), tr);
        }

        fetchAppSetId();
    }
}
