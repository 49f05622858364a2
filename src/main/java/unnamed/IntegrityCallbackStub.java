/*
 * Receives the result of an express integrity service call over Binder. Whether the call succeeded
 * or failed, it removes its pending task from the client's connection. The incoming bundle is
 * ignored in both cases, and the task source only identifies which entry to remove.
 */
package unnamed;

import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Objects;

public class IntegrityCallbackStub extends IntegrityCallbackBinder {
  public final IntegrityServiceClient manager;
  public final TaskCompletionSource taskSource;

  public IntegrityCallbackStub(IntegrityServiceClient manager, TaskCompletionSource taskSource) {
    Objects.requireNonNull(manager);
    this.manager = manager;
    attachInterface(this, "com.google.android.play.core.integrity.protocol.IExpressIntegrityServiceCallback");
    this.taskSource = taskSource;
  }

  @Override
  public void onSuccess(Bundle bundle) throws RemoteException {
    this.manager.connection.removeTask(this.taskSource);
  }

  @Override
  public void onFailure(Bundle bundle) throws RemoteException {
    this.manager.connection.removeTask(this.taskSource);
  }
}
