/*
 * Builds HTTP transport sockets for the messaging layer. Server sockets come from a server-side
 * factory that is loaded by class name at call time and reached only through
 * IHttpServerSocketFactory. Client sockets are built directly as ProgressHttpSocket.
 */
package progress.message.net.http;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.http.client.ProgressHttpSocket;
import progress.message.zclient.Principal;

public final class ProgressHttpSocketFactory extends ProgressSocketFactory {
  private static final String serverSocketFactoryClassName = "progress.message.net.http.server.HttpServerSocketFactory";
  
  public final ProgressServerSocket createProgressServerSocket(Principal principal, int port, int backlog, InetAddress bindAddress) throws IOException {
    IHttpServerSocketFactory iHttpServerSocketFactory = null;
    try {
      // A new factory instance is loaded and created on every call. Nothing is cached, so each
      // server socket request pays the reflection cost again.
      iHttpServerSocketFactory = (IHttpServerSocketFactory)Class.forName("progress.message.net.http.server.HttpServerSocketFactory").newInstance();
    } catch (Exception exception) {
      // Any failure is reported as an IOException with no message or cause, for example a missing
      // class, a failed instantiation, or a class that does not implement the interface.
      throw new IOException();
    } 
    if (iHttpServerSocketFactory != null)
      return iHttpServerSocketFactory.createProgressServerSocket(principal, port, backlog, bindAddress); 
    return null;
  }
  
  public final ProgressServerSocket createProgressServerSocket(Principal principal, int port, int backlog, InetAddress bindAddress, Properties properties) throws IOException {
    IHttpServerSocketFactory iHttpServerSocketFactory = null;
    try {
      // Same load-and-create step as the overload above, with the same failure handling.
      iHttpServerSocketFactory = (IHttpServerSocketFactory)Class.forName("progress.message.net.http.server.HttpServerSocketFactory").newInstance();
    } catch (Exception exception) {
      throw new IOException();
    } 
    if (iHttpServerSocketFactory != null)
      return iHttpServerSocketFactory.createProgressServerSocket(principal, port, backlog, bindAddress, properties); 
    return null;
  }
  
  /**
   * Client sockets need no reflection, and the context object is passed unchanged to the socket,
   * which uses it to pick its tunnelling mode.
   */
  public final ProgressSocket createProgressSocket(Principal principal, String host, int port, Object context) throws IOException {
    return new ProgressHttpSocket(principal, host, port, context);
  }
}
