package progress.message.zclient;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

/**
 * This class loads the resources either through ResourceBundle or,
 * if that fails, by instantiating the class through reflection.
 */
public class prAccessor 
{
    static ProgressResources resourceBundle = null;
    static boolean bundleFailed = false;

    /**
     * Return a ProgressResources object that can be either one of the localized versions
     * or the default one. The ProgressResources object is created by either loading using ResourceBundle
     * or by using Class.forName loading.
     * bundleFailed is set to true when either loading fails since there is no point in retrying for
     * each string conversion
     */
    public static ProgressResources getResource(String resourceClass)
    {
	Object resource = null;

	// Any Throwable here, not only a missing bundle, falls through to the load by class name.
	try {
	    // Load the resource as a resource bundle
	    resource = ResourceBundle.getBundle(resourceClass);
	} catch (Throwable ex) {
	    try {
		// Load the resource with Class.forName
		resource = Class.forName(resourceClass).newInstance();
	    } catch (Exception ex2) { 
		// This flag is never cleared. Once set, getString returns its key unchanged for the rest
		// of the run and never retries the load.
		bundleFailed = true;
	    }
	}
	// Returns null when both loads fail, so callers rely on bundleFailed rather than on this
	// result.
	return (ProgressResources)resource;
    }

    /**
     * Translate a string to a localized message string; the key itself is
     * returned when no translation is available.
     */
    public final static String getString(String key)
    {
        // Checked first, so after a failed load every call returns at once.
        if (bundleFailed)
	    return key;

	// The bundle is loaded by the first call that needs a string.
	if (resourceBundle == null) {
	    resourceBundle = getResource("progress.message.zclient.prBundle");
	    if (bundleFailed)
		return key;
	}

	// The key is returned when the lookup throws for any reason.
	try {
	    return resourceBundle.getTranString( key );
	} catch (Exception e) {
            // A bundle that loaded but fails on a lookup falls back to the key for that call only;
            // bundleFailed stays false.
            return key;
        }
      
    }
}
