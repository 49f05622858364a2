/*
 * Service task that makes one of two calls, chosen by kind. Kind 0 asks the measurement service
 * for the app id of an AppIdRequest; kind 1 reports a destroyed activity with the inherited
 * timestamp. Each run takes the connected service and checks that it is non-null before calling
 * it.
 */
package unnamed;

import android.os.RemoteException;

import java.util.Objects;

public final class ServiceCallTask extends AbstractServiceTask {
    public final byte kind;
    public final Object target;
    public final Object payload;

    @Override
    public final void runOnService() throws RemoteException {
        if (kind != 0) {
            MeasurementService service = ((ActivityTarget) target).connection.service;
            Checks.requireNonNull(service);
            service.onActivityDestroyedByScionActivityInfo((ActivityInfo) payload, timestamp);
        } else {
            MeasurementService service = ((MeasurementTarget) target).service;
            Checks.requireNonNull(service);
            service.getGmpAppId((AppIdRequest) payload);
        }
    }

    /**
     * Only an app-id task answers its request on cancel, delivering null so the requester still
     * gets a result; activity reports get no callback.
     */
    @Override
    public void cancelCall() {
        if (kind == 0) {
            ((AppIdRequest) payload).deliverResult(null);
        }
    }

    public ServiceCallTask(MeasurementTarget appMeasurementServiceConnection, AppIdRequest appIdRequest) {
        super(appMeasurementServiceConnection, true);
        kind = 0;
        target = appMeasurementServiceConnection;
        Objects.requireNonNull(appMeasurementServiceConnection);
        payload = appIdRequest;
    }

    public ServiceCallTask(ActivityTarget appMeasurementServiceConnection, ActivityInfo activityInfo) {
        super(appMeasurementServiceConnection.connection, true);
        kind = 1;
        payload = activityInfo;
        target = appMeasurementServiceConnection;
    }
}
