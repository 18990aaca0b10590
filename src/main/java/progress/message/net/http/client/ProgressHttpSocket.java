/*
 * Wraps a client socket that reaches the server over HTTP. One constructor chooses between two
 * tunnelling implementations from a boolean setting. The other constructor adopts an already
 * connected socket.
 */
package progress.message.net.http.client;

import java.applet.Applet;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;

import progress.message.net.ProgressSocket;
import progress.message.net.http.client.tunnel.HttpClientSocket;
import progress.message.zclient.Principal;

public final class ProgressHttpSocket extends ProgressSocket {
  /**
   * A cache of the String class, filled on first use by loadClassByName when the legacy tunnel
   * constructor is looked up.
   */
  static Class stringClass;
  
  public ProgressHttpSocket(Principal principal, String host, int port, Object context) throws UnknownHostException, IOException {
    String propertyName = "HTTP_SONIC_3.5_TUNNELING_CLIENT";
    String propertyValue = null;
    Object environment = null;
    try {
      // If reading the system properties throws a SecurityException, environment stays null.
      // Neither lookup below then runs, and the default HttpClientSocket is built with a null
      // environment.
      environment = (context == null) ? System.getProperties() : context;
    } catch (SecurityException securityException) {}
    // The setting is read from a property table or from an applet parameter
    if (environment instanceof Hashtable) {
      propertyValue = (String)((Hashtable)environment).get(propertyName);
    } else if (environment instanceof Applet) {
      propertyValue = ((Applet)environment).getParameter(propertyName);
    } 
    // Boolean.valueOf ignores case, so "TRUE" selects the legacy tunnel, while "yes" or "1" fall
    // through to the default socket.
    if (propertyValue != null && Boolean.valueOf(propertyValue).booleanValue()) {
      try {
        // The legacy tunnel class is found by name and built through its (String, int)
        // constructor. The result must be an HttpClientSocket, or the cast fails.
        this.socket = (HttpClientSocket)Class.forName("progress.message.net.http.client.tunnel.jdk11x.HttpClientSocket_11x").getConstructor(new Class[] { (null == stringClass) ? (stringClass = loadClassByName("java.lang.String")) : stringClass, int.class }).newInstance(new Object[] { host, new Integer(port) });
      } catch (Exception exception) {
        // Every reflection failure, including a missing class, a missing constructor, or an
        // exception thrown by the constructor, is rethrown as an IOException with the original
        // message.
        throw new IOException("Unable to load class to run Sonic 3.5 style HTTP Tunneling client: " + exception.getMessage());
      } 
    } else {
      this.socket = new HttpClientSocket(host, port, environment);
    } 
  }
  
  public ProgressHttpSocket(Socket socket) {
    this.socket = socket;
  }
  
  /**
   * Turns a checked ClassNotFoundException into an unchecked NoClassDefFoundError, so callers need
   * no catch block.
   */
  static Class loadClassByName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException classNotFoundException) {
      throw new NoClassDefFoundError(classNotFoundException.getMessage());
    } 
  }
}
