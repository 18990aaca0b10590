package progress.message.zclient;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import progress.message.util.DebugState;

public class DebugObject {


    // debug on or off
    protected boolean debugOn = false;

    // callback enabled or not
    protected boolean callbackEnabled = false;

    // Objects name
    String objectName;

    // debug flags
    public int debugFlags = 0;

    // Debug callback - used to display a debug message.
    private IDebugCallback debugCallback = null;

    /**
     * Shared by every instance and by both class_debug methods.
     */
    private static DateFormat timestampFormat = 
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    // set up the correct format
    static {
        // Only a SimpleDateFormat takes the pattern. Otherwise the locale's short date and time
        // format is used. kk is the hour from 1 to 24.
        if (timestampFormat instanceof SimpleDateFormat)
            ((SimpleDateFormat) timestampFormat).applyPattern("yy/MM/dd kk:mm:ss");
    }
    
    public DebugObject(String objName) {
	objectName = objName;
	// Without GLOBAL_DEBUG_ON the flags stay 0, and debug(String) prints nothing.
	if (DebugState.GLOBAL_DEBUG_ON){
	    applyDebugFlags();
	}
    }

    protected DebugObject() {}
    
    /**
     * Turns debug on or off based on the value of flag
     *
     */
    public void debug(boolean flag) {
        // Only sets the value getDebug returns. debug(String) is gated by debugFlags, not by this.
        this.debugOn = flag;
    }

    /**
     * Formats the debug message for this object.
     *
     */
    public void debug(String message) {
        debug(message,true);        
    }

       /**
     * Formats the debug message for this object.
     *
     */
    public void debug(String message, boolean useTimestamp) {
        
        // Any positive flag value enables output, not only LEVEL2.
        if (debugFlags > 0) {
            String timestamp = "";
            if (useTimestamp)
                timestamp = "[" + timestampFormat.format(new java.util.Date(System.currentTimeMillis())) + "] ";
            if (DebugState.getDebugThreadName())
                SessionConfig.logln(timestamp + Thread.currentThread().getName() + ": " + objectName + ": " +
                                    message);
            else 
                SessionConfig.logln(timestamp + objectName + ": " + 
                                    message);
        }
            
    }

    /**
     * Passes the message to the debug callback, or logs it when no
     * callback is set.
     *
     */
    protected void invokeCallback(String group, int errno, Object args) {

        if (debugCallback!= null) {
            debugCallback.callback(group,errno,args);
        }
        else {
            // Without a callback only the group is logged. errno and args are dropped.
            debug(group);
        }
    }


     /**
     * Formats the debug message for this object.
     *
     */
    public static void class_debug(String className, String message) {
        
        // Needs LEVEL2 in the flags DebugState reports for the class. normalizeFlags is not
        // applied here.
        if ((DebugState.GLOBAL_DEBUG_ON) && ((DebugState.getDiagnosticFlags(className) & DebugMasks.DIAG_LEVEL2) > 0)) {
            String timestamp = "[" + timestampFormat.format(new java.util.Date(System.currentTimeMillis())) + "] ";
            if (DebugState.getDebugThreadName())
                SessionConfig.logln(timestamp + Thread.currentThread().getName() + ": " + className + ": " +
                                    message);
            else
               SessionConfig.logln(timestamp + className + ": " + message);
        }    
    }


     /**
     * Formats the debug message for this object.
     *
     */
    public static void class_debug(String className, int level, String message) {
        
        // level is a mask: output appears if any of its bits is set for the class.
        if ((DebugState.GLOBAL_DEBUG_ON) && (((DebugState.getDiagnosticFlags(className) & level) > 0))) {
            String timestamp = "[" + timestampFormat.format(new java.util.Date(System.currentTimeMillis())) + "] ";
            if (DebugState.getDebugThreadName())
                SessionConfig.logln(timestamp + Thread.currentThread().getName() + ": " + className + ": " +
                                    message);
            else
                SessionConfig.logln(timestamp + className + ": " + message);
        }    
    }


     public String toString() {
	// Never returns null.
	if (objectName == null) 
	    return "";
	return objectName;
    }

    public void debugName(String name) {
	objectName = name;
	// A new name reloads the flags for that name, but only when GLOBAL_DEBUG_ON is set.
	if (DebugState.GLOBAL_DEBUG_ON) {
	    applyDebugFlags();
	}
    }

    public boolean checkDebugFlags(int flag) {
	// True if any bit of flag is set.
	return (debugFlags & flag) > 0;
    }

    public boolean getDebug() {
	return debugOn;
    }

    private void applyDebugFlags() {

	// Cleared first, so a name without LEVEL2 leaves debugging off. With a null name the flags and
	// callback keep their old values.
	if (debugOn)
	    debugOn = false;
	
	if (objectName != null) {


	    debugFlags = DebugState.getDiagnosticFlags(objectName);

	    // Debugging is enabled if LEVEL2 bit set
	    debugFlags = DebugMasks.normalizeFlags(debugFlags);
	    debugOn = (debugFlags & DebugMasks.DIAG_LEVEL2) > 0;

	    // Callback is enabled, if callback bit set.
	    callbackEnabled = (debugFlags & DebugMasks.DIAG_CALLBACK) > 0;


	    try {
		// An earlier callback is kept when the new flags lack DIAG_CALLBACK.
		if (callbackEnabled) {

		
		    // A callback class named for this object takes precedence over the property "<first
		    // token>.debugClassName".
		    String callbackClassName = DebugState.getCallback(objectName);
		    if (callbackClassName != null) {
                        // The class needs a public no-arg constructor and must implement
                        // IDebugCallback. Any failure is printed to stderr and leaves the callback
                        // unchanged.
                        debugCallback = (IDebugCallback) 
			    Class.forName(callbackClassName).newInstance();
                    }
		    else {
			String firstToken = DebugState.getFirstToken(objectName);
			try {
			    callbackClassName = (String) System.getProperties().get(firstToken + ".debugClassName");
			    if (callbackClassName != null)
				debugCallback = (IDebugCallback) Class.forName(callbackClassName).newInstance();
			}
			catch (SecurityException se) {
			   // Property access not allowed - no callback is set.
			}
		    }
		}
	    }
	    catch (Exception e) {
		System.err.println(e.getMessage());
	    }
	}
    }
}
