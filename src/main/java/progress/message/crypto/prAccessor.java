/*
 * Looks up translated strings in the crypto resource bundle, which it loads once on first use.
 * When the bundle can't be loaded or a lookup fails, it returns the key itself.
 */
package progress.message.crypto;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

public class prAccessor {

  static ProgressResources resources = null;
  static boolean resourceLoadFailed = false;

  public static ProgressResources getResource(String RB) {

    Object rb = null;

    try {
       rb =  ResourceBundle.getBundle(RB);
    }

    catch (Throwable t) {
      // Couldnt get the properties file
      // try to load the corresponding class instead
      try  {
        Class c = Class.forName(RB);
        rb = c.newInstance();
      }
      catch (Exception e) {
        // The flag is never cleared, so every later getString returns its key without trying to
        // load the bundle again.
        resourceLoadFailed = true;
      }
    }

    return (ProgressResources)rb;
  }

  public static final String getString(String key) {

     if (resourceLoadFailed) {
       return key;
     }

     if (resources == null) {
       resources = getResource("progress.message.crypto.prBundle");
       if (resourceLoadFailed){
          return key;

        }
     }

    try {
      return resources.getTranString(key);
    } catch (Exception e) {
      // fall back to the key itself
    }

    return key;
  }

}
