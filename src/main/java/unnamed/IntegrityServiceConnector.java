package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Binds to the express integrity service and queues requests until the binding has completed.
 */
public final class IntegrityServiceConnector {

  public static final HashMap<String, Handler> HANDLERS = new HashMap<>();

  public final ServiceLogger logger;
  public final String tag;
  public final Context context;
  public final Intent bindIntent;

  public final ServiceListener listener;
  public final WeakReference callbackRef;
  public final ArrayList<ServiceTask> pendingRequests = new ArrayList<>();
  public final HashSet<TaskCompletionSource> pendingTasks = new HashSet<>();
  public BoundService service;
  public IntegrityServiceConnection connection;
  public boolean bound;

  public final Object lock = new Object();

  public final ServiceRecoveryRunner serviceRecoveryRunner = new ServiceRecoveryRunner(this);

  public final AtomicInteger connectionCount = new AtomicInteger(0);

  public IntegrityServiceConnector(
      Context context, ServiceLogger logger, Intent bindIntent, ServiceListener listener) {
    super();
    this.context = context;
    this.logger = logger;
    this.tag = "ExpressIntegrityService";
    this.bindIntent = bindIntent;
    this.listener = listener;
    callbackRef = new WeakReference<>(null);
  }

  public static void bindAndRun(
      IntegrityServiceConnector connector, ServiceRequest request) {
    // Without a service and without a pending bind, queue the request and start binding
    ServiceLogger logger = connector.logger;
    if (connector.service == null && !connector.bound) {
      logger.debug("Initiate binding to the service.");
      ArrayList<ServiceTask> waitingClients = connector.pendingRequests;
      waitingClients.add(request);
      // Initialize a service connection to start binding to the service
      IntegrityServiceConnection connection = new IntegrityServiceConnection(connector);
      connector.connection = connection;
      connector.bound = true;
      if (!connector.context.bindService(connector.bindIntent, connection, Context.BIND_AUTO_CREATE)) {
        // Binding to the service is unsuccessful, terminate all requests waiting for binding
        logger.debug("Failed to bind to the service.");
        connector.bound = false;
        for (ServiceTask caller : waitingClients) {
          caller.fail(new com.google.android.play.integrity.internal.af());
        }
        waitingClients.clear();
      }

    } else {
      if (connector.bound) {
        // Service bound not completed, add request to the waiting list
        logger.debug("Waiting to bind to the service.");
        connector.pendingRequests.add(request);
      } else {
        // Connected to the service, run request
        request.run();
      }
    }
  }

  public final Handler getHandler() {
    synchronized (HANDLERS) {
      final String handlerKey = tag;
      if (!HANDLERS.containsKey(handlerKey)) {
        // One background handler thread per service tag.
        HandlerThread handlerThread = new HandlerThread(handlerKey, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        HANDLERS.put(handlerKey, new Handler(handlerThread.getLooper()));
      }
      return HANDLERS.get(handlerKey);
    }
  }

  public final void completeTask(TaskCompletionSource pendingRequest) {
    synchronized (lock) {
      pendingTasks.remove(pendingRequest);
    }
    getHandler().post(new PendingTaskCheck(this));
  }
}
