/*
 * Persists a permission token and then notifies a callback. run() writes the token under "token"
 * in a private SharedPreferences file with commit(), which blocks until the write finishes, and
 * only then calls onSuccess. A RemoteException from the callback is logged, not rethrown.
 */
package unnamed;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

public final class TokenSaver implements Runnable {
    public final HealthDataClient owner;
    public final String token;
    public final SuccessCallback callback;

    public TokenSaver(HealthDataClient owner, String token, SuccessCallback callback) {
        this.owner = owner;
        this.token = token;
        this.callback = callback;
    }

    @Override
    public final void run() {
        owner.context.getSharedPreferences("PermissionTokenManager.healthdata", Context.MODE_PRIVATE).edit().putString("token", token).commit();
        try {
            callback.onSuccess();
        } catch (RemoteException e) {
            Log.e("", "" + e.getMessage());
        }
    }
}
