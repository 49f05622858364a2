package unnamed;

/**
 * Implementations report a service name and create one call for each method.
 */
public abstract class ServiceBinding {

  public abstract String getServiceName();

  /** Creates a new call for the given method descriptor and options. */
  public abstract <RequestT, ResponseT> RpcCall<RequestT, ResponseT> newCall(
      RpcMethod<RequestT, ResponseT> methodDescriptor, io.grpc.CallOptions options);
}
