package progress.message.zclient;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.resources.prMessageFormat;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;

/**
 * This object represents an abstract Thread class, the threading functionality
 * is the same as a thread, with some debug support added. The main
 * functional addition is that the callback feature is made available to this
 * class.
 * <p>
 * Subclasses are expected to implement the threadMain() method to implement
 * their threads; this class's run() method calls threadMain() and reports
 * any failure it throws.
 * <P>
 * When global debugging is on, this class keeps a count of "not started"
 * threads: it is incremented by the constructor and decremented when the
 * thread is started.
 */
public abstract class DebugThread extends Thread {

    /**
     * Whenever a shutdown request is received, this flag is set to true. The
     * isShuttingDown method returns true if this flag is set or the
     * isInterrupted() method returns true.
     */
    private boolean shuttingDown = false;

    /**
     * Whenever the value of the shuttingDown variable is being set, it should
     * be synchronized on the stateLock variable.
     */
    private Object stateLock = new Object();

    /** Set when the debug bit is present in this thread's debug flags */
    public boolean DEBUG = false;

    /** This is a callback flag that indicates that a callback handler is set */
    public boolean CALLBACK = false;

    /**
     * Set only by initDebugFlags, when the callback bit is on and a class name is configured.
     * While it is null, invokeCallback falls back to debug.
     */
    private IDebugCallback debugCallback = null;

    /**
     * This is the thread's debug info, for convenience, it is the thread's
     * "name" to make messages easy to identify.
     */
    protected String threadName;

    /**
     * This flag is set to true when the threadName has been set using
     * debugName.
     */
    private boolean nameOverridden = false;

    /** The debugging flags appropriate for the thread */
    public int debugFlags = 0;

    /** The lock object for this class, synch on this object */
    private static Object countLock = new Object();

    /** The notStarted field keeps a count of the "not started" threads: */
    private static int notStartedCount;

    private static Hashtable constructedThreads = new Hashtable();

    /**
     * Shared by every thread and by the static class_debug methods. The pattern below gives a
     * two-digit year and an hour counted 1 to 24 (kk).
     */
    private static DateFormat timestampFormat = 
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    static  {
        // getDateTimeInstance may return another DateFormat subclass, so the pattern is applied
        // only when the cast holds. Otherwise the locale's short form is kept.
        if ( timestampFormat instanceof SimpleDateFormat )
            ((SimpleDateFormat)timestampFormat).applyPattern("yy/MM/dd kk:mm:ss");
    }

    /** Cached class objects used to look up the broker's abort method */
    static Class stringClass;
    /**
     * Both are filled lazily in run, the first time an OutOfMemoryError reaches the broker abort
     * path.
     */
    static Class throwableClass;


    /**
     * Construction merely involves naming the thread for diagnostic and 
     * debugging purposes.
     *
     * @param nomen is the thread's "name"; it is used to look up the debugging
     * information held by the DebugState class.
     *
     * @see DebugState
     */
    public DebugThread(String nomen) {
        // The Thread name and threadName start out equal; only debugName makes them differ.
        super(nomen);
        threadName = nomen;

        // Flags must be loaded before the 0x200 test below, which would otherwise see the default
        // 0 and stay silent.
        if (DebugState.GLOBAL_DEBUG_ON) {
            initDebugFlags();
        }

        // The count only moves while global debugging is on, so start must use the same test or
        // the count drifts.
        if (DebugState.GLOBAL_DEBUG_ON) {
            adjustNotStarted(1, this);
        }

        // Bit 0x200 enables lifecycle messages for construction, start and rename.
        if ((debugFlags & 0x200) > 0) {
            debug("Thread constructed: hash=" + hashCode() + ' ' + 
                  "activeCt= " + Thread.activeCount() + ' ' + 
                  "notStarted " + notStartedCount);
        }
    }

    /**
     * Calls superclass start method, followed by a decrement of the
     * "not started" count when global debugging is on.
     */
    public void start() {
        // Thread.start throws IllegalThreadStateException on a second call, so the count is
        // decremented only after a successful start.
        super.start();

        if (DebugState.GLOBAL_DEBUG_ON) {
            adjustNotStarted(-1, this);
        }

        if ((debugFlags & 0x200) > 0) {
            debug("Thread starting   : hash=" + hashCode() + ' ' + 
                  "activeCt= " + Thread.activeCount() + ' ' + 
                  "notStarted " + notStartedCount);
        }
    }

    /**
     * When <CODE>shutdown</CODE> is called, an internal flag is set to record
     * that a shutdown has been requested. If the thread is alive, this method
     * calls its interrupt() method, which may cause the thread to abort if it
     * is in a blocking call. If it was never started, the thread is started, and its run
     * method returns at once without invoking threadMain.
     */
    public void shutdown() {
        // The check and set happen under stateLock, so a second shutdown returns at once and never
        // calls start again.
        synchronized (stateLock) {
            if (shuttingDown) {
                return;
            }
            shuttingDown = true;
            // A thread that was never started is started anyway; run sees shuttingDown and returns
            // before threadMain.
            if(this.isAlive()) {
                interrupt();
            } else if (getState() == Thread.State.NEW) {
                start();
            }
        }
    }

    /**
     * This method returns the current state of the thread, so subclasses can
     * perform polling.
     *
     * @return a flag indicating whether a shutdown has been requested or the
     * thread has been interrupted.
     */
    public boolean isShuttingDown() {
        synchronized (stateLock) {
            // An interrupt from any caller also counts as a shutdown request, even without
            // shutdown().
            return (shuttingDown || isInterrupted());
        }
    }

    private static void printConstructedThreads() {
        int threadCt = Thread.activeCount();
        int threadIdx = 0;
        Enumeration e = constructedThreads.keys();
        while (e.hasMoreElements()) {
            Long key = (Long) e.nextElement();
            String tname = (String) constructedThreads.get(key);
            System.out.println("ActiveCount= " + threadCt + ' ' + ++threadIdx 
                               + ' ' + key + ' ' + tname);
        }

        if (threadIdx == 0) {
            System.out.println("ct= " + threadCt + ' ' + 
                               "All constructed threads have been " + 
                               "started");
        }

    }

    /**
     * countLock guards notStartedCount; the constructor passes +1 and start passes -1.
     */
    private static void adjustNotStarted(int amount, Thread tptr) {
        synchronized (countLock) {
            notStartedCount += amount;
        }
    }

    /**
     * This is the thread method, and results in a call to the subclass'
     * threadMain instance method.
     */
    final public void run() {

        // shutdown sets this before starting an unstarted thread, so such a thread never enters
        // threadMain.
        if (shuttingDown) {
            return;
        }

        // Exception and EAssertFailure are logged and swallowed, and the thread simply ends. The
        // catch order shows EAssertFailure is not an Exception. OutOfMemoryError is rethrown after
        // handling.
        try{
            threadMain();
        } catch (Exception e) {
            // Uses the debugName name if one was set, otherwise the Thread name.
            SessionConfig.logln(
                prMessageFormat.format(
                    prAccessor.getString("STR029"),
                    new Object[] {
                        (nameOverridden ? threadName : this.getName()),
                        e.toString()}));
            e.printStackTrace();
        } catch (EAssertFailure af) {
            SessionConfig.logln(
                prMessageFormat.format(
                    prAccessor.getString("STR030"),
                    new Object[] {
                        (nameOverridden ? threadName : this.getName()),
                        af.toString() }));
                    af.printStackTrace();
                } catch (OutOfMemoryError err) {

                /*
                * Inside the broker, ask the broker component to abort immediately
                */
                if (SessionConfig.IN_BROKER) {
                // Inside the broker, the error is echoed only when this thread's DEBUG flag is on.
                if (DEBUG) {
                    debug("OutOfMemoryError in thread " + threadName + ": " + err);
                    err.printStackTrace();
                }

            try {
                // The broker component is reached by reflection, so this class needs no
                // compile-time link to it. Any lookup failure halts the VM with status 1.
                Class cl = Class.forName("com.bradetec.mq.components.BrokerComponent");
                Object comp = (cl.getMethod("getBrokerComponent", new Class[] {})).invoke(null, new Object[] {});
                // Looks up abort(String, Throwable, int); the two class objects are cached in the
                // static fields.
                Method m = cl.getMethod(
                    "abort",
                    new Class[] { stringClass == null ? stringClass = loadClassOrFail("java.lang.String") : stringClass,
                                  throwableClass == null ? throwableClass = loadClassOrFail("java.lang.Throwable")
                                                         : throwableClass,
                                  Integer.TYPE});
                Field f = cl.getField("STOP_IMMEDIATE");
                // STOP_IMMEDIATE is read as a static int and boxed for the reflective call.
                m.invoke(comp, new Object[] { prAccessor.getString("STR180"), err, new Integer(f.getInt(null)) });
            } catch (InvocationTargetException ite) {
                 // Prints the exception thrown by abort itself, not its wrapper. halt skips
                 // shutdown hooks and finalizers.
                 ite.getTargetException().printStackTrace();
                 Runtime.getRuntime().halt(1);
             } catch (Exception ex) {
                    ex.printStackTrace();
                    Runtime.getRuntime().halt(1);
             }
          }
          else
          {
               // Outside the broker, only two log lines are written, and the thread dies when err
               // is rethrown.
               SessionConfig.logln(
                     prMessageFormat.format(
                     prAccessor.getString("STR182"),
                           new Object[] {
                               (nameOverridden ? threadName : this.getName())
                           }
                     )
               );
               SessionConfig.logln(prAccessor.getString("STR181"));
           }

             // Reached in both branches whenever abort returns normally, so the error still ends
             // this thread.
             throw err;
        }
    }

    /**
     * This is the threadMain method that runs the thread.
     *
     * @exception Exception may be thrown by subclass implementations of this
     * method.
     */
    public abstract void threadMain() throws Exception;

    /**
     * If a callback has been set for this thread, its callback method is
     * called with the name, ID, and object given to this method. Otherwise
     * the name is passed to <CODE>debug</CODE>.
     *
     * @param name is the name passed to the callback method.
     * @param id is the int that serves to identify the event that invoked the
     * callback.
     * @param obj is an argument passed to the callback method.
     *
     * @see IDebugCallback
     */
    protected void invokeCallback(String name, int id, Object obj) {
        if (debugCallback != null) {
            debugCallback.callback(name, id, obj);
        } else {
            debug(name);
        }
    }

    /**
     * Turns on or off the DEBUG flag of this thread.
     */
    public void debug(boolean debugOnOff) {
        DEBUG = debugOnOff;
    }

    /**
     * Logs the string, prefixed with a timestamp and the thread name.
     *
     * @param str is the string to log.
     */
    public void debug(String str) {
        debug(str, true);
    }

    /**
     * debug (overloaded) allows you to specify that the timestamp be omitted.
     * Nothing is logged unless debug flags are set for this thread.
     *
     * @param str is the string to log.
     * @param prefix is this log line prefixed with a timestamp?
     */
    public void debug(String str, boolean prefix) {
        // Any positive flags value enables output, not only the 0x80 debug bit.
        if ( debugFlags > 0 ) {
            String pfx = "";

            if ( prefix ) {
                Date dateObj = new Date(System.currentTimeMillis());        
                pfx = "[" + timestampFormat.format(dateObj) + "] ";
            }

            // Lines carry threadName, so after debugName they show the new name.
            SessionConfig.logln(pfx + threadName + ": " + str);
        }
    }

    /**
     * class_debug is a static "implementation" of debug, which also takes a
     * class name for which the diagnostics flags have been loaded. This call
     * will only produce debug output if the global debug flag has been set,
     * and the 0x80 or debug bit is set in the class' "diagnostic" flags.
     *
     * @param classname is the name of the class generating the debug message
     * @param str is the message to log
     *
     * @see DebugState#getDiagnosticFlags
     * @see DebugState
     */
    public static void class_debug(String classname, String str) {
        // Returns before the flags lookup, so with global debugging off the call costs only a
        // field read.
        if (!DebugState.GLOBAL_DEBUG_ON) {
            return;
        }
        int dflags = DebugState.getDiagnosticFlags(classname);

        // For example, flags 0x180 include 0x80 and are logged; 0x100 alone is not.
        if ((dflags & 0x80) > 0) {
            Date dateObj = new Date(System.currentTimeMillis());        
            String pfx = "[" + timestampFormat.format(dateObj) + "] ";
            SessionConfig.logln(pfx + classname + ": " + str);
        }

    }

    /**
     * Allows the caller to specify the class, along with the flags that must
     * be set in the class's flags for the debugging to occur. If the global
     * debug flag is not set, this method acts as a no-op. If any bit of the
     * class's diagnostic flags matches the supplied mask, the message is
     * logged.
     *
     * @param classname is the name of the class generating the debug message
     * @param flags is a mask that is checked against the class's diagnostic
     * property flags to determine whether the message is printed.
     * @param str is the message to log
     */
    public static void class_debug(String classname, int flags, String str) {
        if (!DebugState.GLOBAL_DEBUG_ON) {
            return;
        }

        int prop_flags = DebugState.getDiagnosticFlags(classname);

        // One overlapping bit is enough: mask 0x300 against flags 0x100 logs.
        if ((prop_flags & flags) > 0) {
            Date dateObj = new Date(System.currentTimeMillis());        
            String pfx = "[" + timestampFormat.format(dateObj) + "] ";
            SessionConfig.logln(pfx + classname + ": " + str);
        }

    }

    /**
     * debugName gives the thread a new debug name and sets the
     * <CODE>nameOverridden</CODE> flag to true. If debugging is on, the debug
     * flags are initialized for the new name, so the debug messages from this
     * thread follow the new thread name.
     *
     * @param s is the thread's new name.
     */
    public void debugName(String s) {
        // The underlying Thread name is not changed, so getName still returns the constructor's
        // name.
        threadName = s;
        nameOverridden = true;
        // Flags are reloaded for the new name, so debugging may turn on or off here.
        if (DebugState.GLOBAL_DEBUG_ON) {
            initDebugFlags();
        }
        if ((debugFlags & 0x200) > 0) {
            debug("Thread nameChange : hash=" + hashCode() + ' ' +
                  "activeCt= " + Thread.activeCount() + ' ' +
                  "notStarted " + notStartedCount);
        }
    }
  
    /**
     * toString is overridden to return the thread name.
     *
     * @return the thread name.
     */
    public String toString() {
        // Returns the debug name, which may differ from getName after debugName.
        return threadName;
    }

    /**
     * checkDebugFlags checks whether the debug flags for this thread match the
     * given mask. This method returns true if
     * <CODE>(debugFlags & bit) > 0</CODE>
     *
     * @param bit is the bit to check.
     * @return true if any of the given bits is set.
     */
    public boolean checkDebugFlags(int bit) {
        return ((debugFlags & bit) > 0);
    }

    /**
     * This method checks the debugging properties for ones that might be
     * applicable to this thread. If they are applicable, they are set for this
     * thread.
     */
    private void initDebugFlags() {

        // Flags are looked up by the current threadName and normalized before any bit is tested.
        debugFlags = DebugState.getDiagnosticFlags(threadName);
        debugFlags = DebugMasks.normalizeFlags(debugFlags);

        DEBUG = ((debugFlags & 0x80) > 0);
        CALLBACK = ((debugFlags & 0x400) > 0);

        // A failed callback load (bad class name, no usable no-arg constructor, or not an
        // IDebugCallback) only prints a message. debugCallback keeps its prior value.
        try {
            if (CALLBACK) {
                String callback = DebugState.getCallback(threadName);
                if (callback != null)
                    debugCallback = (IDebugCallback)Class.forName(callback).newInstance();
            }
        } catch (Exception any) {
            System.err.println(any.getMessage());
        }
    }

    static Class loadClassOrFail(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            // Wraps the failure in an unchecked error so the call can sit inside an expression.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
