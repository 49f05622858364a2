/*
 * Reports an error through LogConfig.delegate when one is set, or else through Log.e. Log.e gets
 * "message:errorMsg", or just message when errorMsg is null.
 */
package unnamed;

import android.util.Log;

@Deprecated
public final class LegacyLogger {
    public static void logError(String message, String errorMsg) {
        LogDelegate loggerDelegate = LogConfig.delegate;
        if (loggerDelegate != null) {
            // The delegate gets errorMsg before message.
            loggerDelegate.log(errorMsg, message);
            return;
        }
        String logMessage = errorMsg != null ? TextUtil.concat(message, ":", errorMsg) : message;
        Log.e((String) LogFlags.TAG.get(), logMessage);
    }
}
