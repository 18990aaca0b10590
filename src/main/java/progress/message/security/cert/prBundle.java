/*
 * Supplies the key-to-text table that prAccessor loads by class name, mapping each message key
 * used by X500Name and X509Certificate to a TranslatableString.
 */
package progress.message.security.cert;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources
{
  double version           = 1.0;
  Locale locale;

  /**
   * X509Certificate fills the {0} placeholder in STR143 with the method name through
   * MessageFormat.
   */
  static final Object[][] contents = {
{ "STR141", new TranslatableString("Unable to construct an X500Name object: ","X500Name",78.0,"",true) },
{ "STR142", new TranslatableString("Invalid Relative Distinguished Name element identifier provided.","X500Name",78.0,"",true) },
{ "STR143", new TranslatableString("X509Certificate.{0}() method is not implemeted","X509Certificate",78.0,"",true) },
  };

  public Object[][] getContents() {
    return contents;
  }
}
