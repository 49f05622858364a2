/*
 * Holds settings copied from an optional InitParams, together with the application context and the
 * two times passed in; without params, enabled stays true and the other copied fields stay unset.
 */
package unnamed;

import android.content.Context;
import android.os.BaseBundle;

public final class DataCollectionConfig {
    public InitParams params;
    public long timestamp;
    public final Long firstTime;
    public final Long secondTime;
    public final Context context;
    public String name;
    public boolean enabled = true;
    public Boolean dataCollectionDefaultEnabled;

    public DataCollectionConfig(Context context, InitParams params, Long firstTime, Long secondTime) {
        Checks.checkNotNull(context);
        // Keeps the application context rather than the one passed in; both are checked to be
        // non-null.
        Context applicationContext = context.getApplicationContext();
        Checks.checkNotNull(applicationContext);
        this.context = applicationContext;
        this.firstTime = firstTime;
        this.secondTime = secondTime;
        if (params != null) {
            this.params = params;
            this.enabled = params.enabled;
            this.timestamp = params.timestamp;
            this.name = params.name;
            BaseBundle extras = params.extras;
            if (extras != null) {
                // Set only when params carry extras; a missing key reads as true, and with no
                // extras the field stays null.
                this.dataCollectionDefaultEnabled = extras.getBoolean("dataCollectionDefaultEnabled", true);
            }
        }
    }
}
