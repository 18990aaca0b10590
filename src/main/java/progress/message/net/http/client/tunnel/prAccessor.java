/*
 * Looks up localized strings for this package. It loads prBundle on the first getString call and
 * returns the key itself when the bundle can't be loaded or a lookup throws.
 */
package progress.message.net.http.client.tunnel;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

public class prAccessor
{  
  static ProgressResources resources = null;
  static boolean loadFailed = false;

  /**
   * Tries ResourceBundle first, then instantiates the named class. If both fail, it sets
   * loadFailed and returns null.
   */
  public static ProgressResources getResource(String bundle)
  {
    Object resources = null;
    try
    {
      resources = ResourceBundle.getBundle(bundle);
    }
    catch(java.lang.Throwable t)
    {
      try
      {
        Class intClass = Class.forName(bundle);
        resources = intClass.newInstance();
      }
      catch(Exception ex)
      {
        loadFailed = true;
      }
    }
    return (ProgressResources)resources;
  }

  public static final String getString(String key)
  {
    // Once loading has failed, every call returns the key and loading is never attempted again.
    if (loadFailed)
      return key;
    if (resources == null)
    {
      resources = getResource("progress.message.net.http.client.tunnel.prBundle");
      if (loadFailed)
        return key;
    }
    
    try
    {
      return resources.getTranString(key);
    }
    catch(Exception ex)
    {
      return key;
    }
  }
}
