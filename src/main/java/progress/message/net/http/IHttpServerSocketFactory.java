/*
 * Defines the contract for building HTTP server sockets, with or without extra properties, so an
 * implementation can be loaded by name and called through this interface.
 */
package progress.message.net.http;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

import progress.message.net.ProgressServerSocket;
import progress.message.zclient.Principal;

public interface IHttpServerSocketFactory {
  ProgressServerSocket createProgressServerSocket(Principal principal, int port, int backlog, InetAddress bindAddress) throws IOException;
  
  /**
   * Same as the four-argument form, but also passes a Properties table through to the
   * implementation.
   */
  ProgressServerSocket createProgressServerSocket(Principal principal, int port, int backlog, InetAddress bindAddress, Properties properties) throws IOException;
}
