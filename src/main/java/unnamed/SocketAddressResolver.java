/*
 * Resolves an InetSocketAddress into a ResolvedAddress, possibly throwing IOException.
 */
package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;

public interface SocketAddressResolver {
    ResolvedAddress resolveAddress(InetSocketAddress address) throws IOException;
}
