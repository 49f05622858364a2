/*
 * Decodes binder transaction code 1 as a Status followed by a ResultParcel, then completes the
 * callback's TaskCompletionSource with the result or with an exception built from the Status.
 */
package unnamed;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

public abstract class TaskResultStub extends BinderStub {
    public TaskResultStub(String name) {
        super(name);
    }

    @Override
    public final boolean dispatchTransaction(int code, Parcel data, Parcel reply) throws RemoteException {
        // Any other code returns false, so the transaction is reported as not handled here.
        if (code == 1) {
            // Reads must follow the sender's order; enforceNoDataAvail then checks that nothing is
            // left. The cast requires every subclass to be a TaskResultCallback.
            Status status = (Status) ParcelCodec.createParcelable(data, Status.CREATOR);
            ResultParcel result = (ResultParcel) ParcelCodec.createParcelable(data, ResultParcel.CREATOR);
            ParcelCodec.enforceNoDataAvail(data);
            TaskResultCallback callback = (TaskResultCallback) this;
            boolean success = status.z();
            TaskCompletionSource completionSource = callback.completionSource;
            // status.z() picks the path: true sets the result and false sets the exception, and
            // both report the transaction as handled.
            if (success) {
                completionSource.setResult(result);
                return true;
            }
            completionSource.setException(StatusExceptions.fromStatus(status));
            return true;
        }
        return false;
    }
}
