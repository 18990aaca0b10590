/*
 * Builds the low-level zclient connections for a JMS connection, either directly or through a
 * save-and-restore manager that is loaded by reflection when the connection properties enable a
 * local store. The constructor reads the "EnableLocalStore" entry once and, if it is set, creates
 * the manager. createZConnection and setRejectionListener then go through that manager only while
 * the flag is true. The Class objects for the manager's constructor parameters are cached in
 * static fields that every instance shares.
 */
package progress.message.jimpl;

import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

import javax.jms.JMSException;

import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidUserId;
import progress.message.client.prAccessor;
import progress.message.jclient.RejectionListener;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Principal;

public class ZConnectionFactory {

    /**
     * The manager is loaded by name, so it is needed at run time only when the local store is
     * enabled.
     */
    static String saveRestoreManagerClassName = "progress.message.sf.SaveAndRestoreSupportManager";

    Connection connection;
    boolean localStoreEnabled;
    Hashtable properties;
    IPSControl localStoreControl;

    /**
     * The constructor fills these on first use and reuses them on later calls.
     */
    static Class hashtableClass = null;
    static Class connectionClass = null;

    /**
     * Creates the factory. When the "EnableLocalStore" property is set, the
     * save and restore support manager is loaded to create the ZConnections.
     *
     * @param connectionProperties connection properties, may be null
     */
    public ZConnectionFactory(Connection connection, Hashtable connectionProperties)
            throws JMSException {
        this.connection = connection;
        properties = connectionProperties;

        // A null property table or a missing entry leaves the local store off. A value that is not
        // a Boolean fails the cast with a ClassCastException.
        if (properties == null)
            localStoreEnabled = false;
        else {
            Boolean temp = (Boolean) properties.get("EnableLocalStore");
            if (temp == null)
                localStoreEnabled = false;
            else
                localStoreEnabled = temp.booleanValue();
        }

        if (localStoreEnabled) {

            try {
                // Looks up the manager's constructor that takes (Hashtable,
                // progress.message.jclient.Connection) and passes it the properties and this
                // factory's connection.
                localStoreControl = (IPSControl) Class.forName(saveRestoreManagerClassName)
                        .getConstructor
                                ((hashtableClass == null ? (hashtableClass =
                                        loadClass("java.util.Hashtable")) :
                                        hashtableClass),
                                        (connectionClass == null ? (connectionClass =
                                                loadClass("progress.message.jclient.Connection")) :
                                                connectionClass)
                                )
                        .newInstance(new Object[]
                                {properties, connection});

            } catch (InvocationTargetException e) {
                // Unwraps the exception thrown inside the manager's constructor. If that throwable
                // is not an Exception, such as an Error, the cast fails and the
                // InvocationTargetException itself is linked instead. Every failure carries code
                // -4001.
                try {
                    throw JMSExceptionUtil.createJMSException
                            (prAccessor.getString("LOAD_CLASS_FAILED") +
                                    saveRestoreManagerClassName,
                                    Integer.toString(-4001),
                                    (Exception) e.getTargetException());
                } catch (ClassCastException cce) {
                    throw JMSExceptionUtil.createJMSException
                            (prAccessor.getString("LOAD_CLASS_FAILED") +
                                    saveRestoreManagerClassName,
                                    Integer.toString(-4001),
                                    e);
                }
            } catch (Exception e) {
                throw JMSExceptionUtil.createJMSException
                        (prAccessor.getString("LOAD_CLASS_FAILED") +
                                saveRestoreManagerClassName,
                                Integer.toString(-4001),
                                e);
            }
        }
    }


    public progress.message.zclient.Connection createZConnection
            (String toAddress,
             Principal principal,
             MessageHandler handler,
             boolean getLocalStore)
            throws EGeneralException,
            EDefaultHandlerNotSet,
            EInvalidApplicationId,
            EInvalidUserId {

        progress.message.zclient.Connection zConn = null;

        // The caller's request and the factory's flag must both be true. Otherwise a plain zclient
        // Connection is created, so localStoreControl, which stays null when the store is
        // disabled, is never used.
        if (getLocalStore && localStoreEnabled) {
            zConn = localStoreControl.createZConnection(toAddress, principal, handler);
        } else
            zConn = new progress.message.zclient.Connection(toAddress, principal, handler);

        return zConn;
    }


    void setRejectionListener(RejectionListener rejectionListener) {
        // With no local store, the listener is ignored.
        if (localStoreEnabled) {
            localStoreControl.setRejectionListener(rejectionListener);
        }
    }

    boolean isLocalStoreEnabled() {
        return localStoreEnabled;
    }

    static Class loadClass(String classname) {
        Class classToLoad = null;

        try {
            classToLoad = Class.forName(classname);
            return classToLoad;
        }
        catch (ClassNotFoundException e) {
            // The catch (Exception) in the constructor does not catch this Error, so a missing
            // parameter class propagates out of the constructor without being wrapped in a
            // JMSException.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
