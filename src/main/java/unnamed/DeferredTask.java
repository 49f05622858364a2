/*
 * Runs one of four actions chosen by kind, casting payload and target to the types that action
 * needs. Kind 0 shows the payload text as a long toast on a popup's host activity. Kind 1 handles
 * a sign-in response: it passes a failure, or the resolved account accessor and scopes, to the
 * coordinator's connection tracker, then disconnects the client. Kind 2 adopts a service that
 * connected after a timeout and resumes the coordinator's handler. Every other kind, including the
 * 3 set by the first constructor, queues a runnable on a ServiceHost and drains its pending tasks.
 */
package unnamed;

import android.app.Activity;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;
import android.widget.Toast;

import cyralix.medlist.PopupActivity;

import java.util.ArrayList;
import java.util.Set;

public final class DeferredTask implements Runnable {
	// Selects which of the branches in run() is executed
	public final byte kind;
	/**
	 * Holds the toast text for kind 0, a SignInResponse for 1, a ServiceConnectionTask for 2 and a
	 * ServiceHost otherwise.
	 */
	public final Object payload;
	/**
	 * Holds a PopupActivity for kind 0, a SignInCoordinator for 1, a ServiceInterface for 2 and a
	 * Runnable otherwise.
	 */
	public final Object target;

	/**
	 * Builds a default-branch task, so when it runs, work is queued on host.
	 */
	public DeferredTask(Synchronizer synchronizer, ServiceHost host, Runnable work) {
		kind = 3;
		this.payload = host;
		this.target = work;
	}

	/**
	 * Builds a kind 2 task that installs connCallbacks on the service's client.
	 */
	public DeferredTask(ServiceConnectionTask service, ServiceInterface connCallbacks) {
		kind = 2;
		this.target = connCallbacks;
		this.payload = service;
	}

	/**
	 * The opcode must match the types of host and payload, because run() casts them by kind
	 * without checking and a mismatch throws ClassCastException.
	 */
	public DeferredTask(Object host, Object payload, byte opcode) {
		this.kind = opcode;
		this.payload = payload;
		this.target = host;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				PopupActivity popupActivity = (PopupActivity) target;
				Activity activity = popupActivity.hostActivity;
				// No toast is shown when the host activity is gone or finishing.
				if (activity == null || activity.isFinishing()) {
					return;
				}
				Toast.makeText(popupActivity.hostActivity, (String) payload, Toast.LENGTH_LONG).show();
				return;
			}
			case 1: {
				SignInCoordinator coordinator = (SignInCoordinator) target;
				SignInResponse signInResponse = (SignInResponse) payload;
				ConnectionStatus connectionResult = signInResponse.connectionResult;
				// A failed sign-in only reports the failure and then reaches the shared disconnect
				// below, so every path in this case disconnects the client once.
				if (!connectionResult.isSuccess()) {
					coordinator.connectionTracker.onFailure(connectionResult);
				} else {
					AccountResolution resolveAccountResponse = signInResponse.resolveAccountResponse;
					Checks.checkNotNull(resolveAccountResponse);
					connectionResult = resolveAccountResponse.connectionResult;
					if (!connectionResult.isSuccess()) {
						String resultText = String.valueOf(connectionResult);
						// The prefix is exactly 48 characters, so this capacity fits the whole
						// message without the builder growing.
						StringBuilder sb = new StringBuilder(resultText.length() + 48);
						sb.append("Sign-in succeeded with resolve account failure: ");
						sb.append(resultText);
						Log.wtf("SignInCoordinator", sb.toString(), new Exception());
						coordinator.connectionTracker.onFailure(connectionResult);
						coordinator.client.disconnect();
						return;
					} else {
						ConnectionTracker connectionTracker = coordinator.connectionTracker;
						IBinder account = resolveAccountResponse.accountBinder;
						AccountAccessor accountAccessor;
						if (account == null) {
							accountAccessor = null;
						} else {
							// Reading the stub field loads the stub class before the binder is resolved
							int stubVersion = AccountAccessor.Stub.version;
							// A binder in the same process returns its own implementation here; a
							// remote binder gets wrapped in a proxy instead.
							IInterface localInterface = account.queryLocalInterface(
									"com.google.android.gms.common.internal.IAccountAccessor");
							if (localInterface instanceof AccountAccessor) {
								accountAccessor = (AccountAccessor) localInterface;
							} else {
								accountAccessor = new AccountAccessorProxy(
										account, "com.google.android.gms.common.internal.IAccountAccessor");
							}
						}
						Set scopes = coordinator.scopes;
						// Throws NullPointerException early if the tracker is null.
						connectionTracker.getClass();
						if (accountAccessor == null || scopes == null) {
							Log.wtf("GoogleApiManager", "Received null response from onSignInSuccess", new Exception());
							// A missing accessor or missing scopes are reported as a failure with
							// status code 4, and nothing is stored.
							connectionTracker.onFailure(new ConnectionStatus(4, null, null));
						} else {
							connectionTracker.accessor = accountAccessor;
							connectionTracker.scopes = scopes;
							// The accessor and scopes stay stored either way; the remote service
							// is requested now only if the tracker is already ready.
							if (connectionTracker.ready) {
								connectionTracker.client.getRemoteService(accountAccessor, scopes);
							}
						}
					}
				}
				coordinator.client.disconnect();
				return;
			}
			case 2: {
				ServiceConnectionTask serviceWork = (ServiceConnectionTask) payload;
				ServiceClient connectionBase = serviceWork.client;
				// A client that is already connected is left as it is, so a late connection is
				// adopted only when the normal one did not finish.
				if (!connectionBase.isConnected()) {
					connectionBase.log(3, "Connected to service after a timeout", null, null, null);
					ServiceInterface connCallbacks = (ServiceInterface) target;
					ThreadChecks.check();
					connectionBase.service = connCallbacks;
					connectionBase.onServiceConnected();
					ServiceCoordinator slot = connectionBase.getCoordinator();
					ThreadChecks.check();
					slot.handler.resume();
				}
				return;
			}
			default: {
				ServiceHost container = (ServiceHost) payload;
				container.ensureInitialized();
				Runnable fn = (Runnable) target;
				container.getScheduler().checkOnThread();
				// The list is created on first use, and the new runnable goes at its end.
				if (container.pendingTasks == null) {
					container.pendingTasks = new ArrayList();
				}
				container.pendingTasks.add(fn);
				container.runPendingTasks();
				return;
			}
		}
	}
}
