/*
 * Wraps one delegate object behind several unrelated interfaces, and each method casts the
 * delegate to the one type it needs. Those uses are loading properties, a location-settings check,
 * WebView start-up settings, a billing activity result and building a context-bound instance. Only
 * methods that match the delegate's real class can work, and any other call fails its cast with
 * ClassCastException. The only state is the final delegate, and no call order is required.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import androidx.webkit.WebViewStartUpConfig;

import com.android.billingclient.api.ProxyBillingActivityV2;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.Executor;

import org.chromium.support_lib_boundary.WebViewStartUpConfigBoundaryInterface;

public final class WebViewStartUpWrapper implements StreamLoader, WebViewStartUpConfigBoundaryInterface, ClientCall, ResultHandler, InstanceFactory {
    public final Object delegate;

    public WebViewStartUpWrapper(Object delegate) {
        this.delegate = delegate;
    }

    public static WebViewStartUpWrapper create() {
        // The factory's delegate is a Separator made from a one-character string holding a space.
        return new WebViewStartUpWrapper(new Separator(String.valueOf(' '), (byte)0));
    }

    @Override
    public void load(InputStream stream) throws IOException {
        ((PropertiesHolder) delegate).properties.load(stream);
    }

    @Override
    public void accept(Object clientObject, Object completionSource) {
        try {
            final LocationSettingsRequest settingsRequest = (LocationSettingsRequest)delegate;
            final ServiceClient client = (LocationServiceClient)clientObject;
            final TaskResultCallback resultCallback = new TaskResultCallback((TaskCompletionSource)completionSource);
            if (client.isConnected()) {
                final SettingsCallbackStub callbacks = new SettingsCallbackStub();
                // The stub is registered under the settings-callbacks descriptor, and the result
                // callback is set before checkSettings so it is already in place when the service
                // replies.
                callbacks.attachInterface(callbacks, "com.google.android.gms.location.internal.ISettingsCallbacks");
                callbacks.callback = resultCallback;
                ((SettingsService)client.getService()).checkSettings(settingsRequest, callbacks);
                return;
            }
            // Reached only when the client is not connected, in which case no settings request is
            // sent.
            Checks.fail("Not connected. Call connect() and wait for onConnected() to be called.");
        } catch (Throwable thrown) {
            // Every throwable leaves unchanged, checked or not; sneakyThrow lets checked ones
            // through although accept declares none.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Executor getBackgroundExecutor() {
        return ((WebViewStartUpConfig)delegate).getBackgroundExecutor();
    }

    @Override
    public Set getProfileNamesToLoad() {
        // Maps this interface's profile-names method onto the config's
        // profiles-to-load-during-startup getter.
        return ((WebViewStartUpConfig)delegate).getProfilesToLoadDuringStartup();
    }

    @Override
    public void handleResult(Object activityResult) {
        final ProxyBillingActivityV2 activity = (ProxyBillingActivityV2)delegate;
        final ActivityResultData result = (ActivityResultData)activityResult;
        // One response code is read from the returned intent, so the receiver forward and the log
        // check use the same value.
        final int responseCode = BillingHelper.getBillingResult(result.data, "ProxyBillingActivityV2").responseCode;
        final ResultReceiver resultReceiver = activity.l;
        if (resultReceiver != null) {
            Intent intent = result.data;
            // With no returned intent, the receiver still gets the code, with null extras.
            resultReceiver.send(responseCode, intent == null ? null : intent.getExtras());
        }
        final int resultCode = result.resultCode;
        // 0 is the billing OK code; any other pair is only logged.
        if (resultCode != Activity.RESULT_OK || responseCode != 0) {
            final StringBuilder sb = new StringBuilder("Billing program info dialog finished with resultCode ");
            sb.append(resultCode);
            sb.append(" and billing's responseCode: ");
            sb.append(responseCode);
            BillingHelper.log("ProxyBillingActivityV2", sb.toString());
        }
        // The activity finishes in every case, whether or not a receiver was set or the result was
        // logged.
        activity.finish();
    }

    @Override
    public boolean shouldRunUiThreadStartUpTasks() {
        return ((WebViewStartUpConfig)delegate).shouldRunUiThreadStartUpTasks();
    }

    @Override
    public Object createHolder() {
        // The context is reached through the delegate's provider, so a delegate that is not a
        // ProviderRef wrapping a ContextProvider fails the cast.
        Context context = (Context) ((ContextProvider) ((ProviderRef) this.delegate).provider).context;
        return new ContextBoundInstance(context);
    }

    // Rethrows checked exceptions that the interface method does not declare.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast do nothing at run time, and T is inferred as RuntimeException at
        // the call site, so no throws clause is demanded.
        throw (T) thrown;
    }
}
