/*
 * Acts as a debug callback that, for a fixed set of notification categories, matches the
 * connection and mgram against trace filters and runs each action named by a match. Each action
 * name is resolved by reflection to a public method of this class that takes the header string,
 * the connection and the mgram. The parameter types are loaded once in the static initializer.
 * Subclasses can add actions, because the lookup uses the runtime class.
 */
package progress.message.zclient.xonce;

import java.lang.reflect.Method;

import progress.message.msg.IMgram;
import progress.message.zclient.BaseConnection;
import progress.message.zclient.IDebugCallback;

/**
 * Trace mgram send/receive events using a filter expression.
 * When a match is found, a corresponding method of the callback is dispatched.
 * The name of the method is defined in the filter.
 */
public class MgramTraceCallback implements IDebugCallback {

  static Class stringClass;
  static Class connectionClass;
  static Class mgramClass;

  /**
   * The three static Class fields are still null when this initializer runs, so each conditional
   * calls loadClass and also caches the result in its field.
   */
  private static Class []paramTypes = {
    stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass,
    connectionClass == null ? connectionClass = loadClass("progress.message.zclient.BaseConnection") : connectionClass,
    mgramClass == null ?  mgramClass = loadClass("progress.message.msg.IMgram") : mgramClass
  };
  
  /**
   * Only categories 0, 2, 100, 101 and 102 are traced, and any Throwable from matching or dispatch
   * is discarded so that tracing cannot disturb the caller.
   */
  public void callback(String notificationHeader, int cat, Object notificationData) {
    try {
      switch (cat) {
        case 0:
        case 2:
        case 100:
        case 101:
        case 102:
          dispatch(notificationHeader, notificationData);
      }
    }
    catch (Throwable t) {}
  }
                                                                                             
    private void dispatch(String notificationHeader, Object notificationData) {
    // The notification data must be an Object[] holding the connection at index 0 and the mgram at
    // index 1.
    Object[] values = (Object[])notificationData;
    BaseConnection connection = (BaseConnection)values[0];
    IMgram mgram = (IMgram)values[1];
    String[] methods = MgramFilterSupport.match(notificationHeader, connection, mgram);

    Method method = null;
    Object[] methodArgs = new Object[] {notificationHeader, connection, mgram};

    // Runs every action name returned by the filter, in order; a failure in one action is printed
    // and the remaining actions still run.
    for (int n=0; n<methods.length; n++) {
      String methodName = methods[n];

      try {
        // look up the action method by the name given in the filter
        method = getClass().getMethod(methodName, paramTypes);

        method.invoke(this, methodArgs);

      } catch (NoSuchMethodException e) {
        System.err.println("MgramTraceCallback - unrecognised action:" + methodName);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
  
  public void print(String notificationHeader, BaseConnection connection, IMgram mgram) {
    MgramTrace.diagnose(notificationHeader, connection, mgram);
  }
  
  public void dumpStack(String notificationHeader, BaseConnection connection, IMgram mgram) {
    Thread.currentThread().dumpStack();
  }
  
  /**
   * Does nothing and matches the action signature, so a filter can name it.
   */
  public void pass(String notificationHeader, BaseConnection connection, IMgram mgram) {
    // allow bleed
  }
  
  public void empty(String notificationHeader, BaseConnection connection, IMgram mgram) {
    // ignore
  }

  /**
   * Turns a missing class into NoClassDefFoundError, so the static initializer fails if a class
   * cannot be loaded.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
