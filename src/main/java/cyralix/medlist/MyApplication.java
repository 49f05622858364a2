package cyralix.medlist;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class MyApplication extends MultiDexApplication
{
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

        MultiDex.install(this);
    }

    boolean checkDebuggable()
    {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    void fetchRemoteConfig()
    {
        try
        {
            m4.a_2
                    .a(getApplicationContext())
                    .a()
                    .f(new h6.g_2<m4.c_2>()
                    {
                        @Override
                        public void b(m4.c_2 remoteConfig)
                        {
                            remoteConfig.b();
                            remoteConfig.a();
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

            com.google.firebase.e_2.p(this);

            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(!debuggable);

            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }catch (final Throwable tr)
        {
            Log.e("Rou", tr.toString(), tr);
        }

        try
        {
            re.a_2.a(this);
        } catch (final Throwable tr)
        {
            Log.e("Rou", tr.toString(), tr);
        }

        fetchRemoteConfig();
    }
}
