/*
 * Resource table that maps the tunnel's message keys to English TranslatableStrings; for example,
 * HttpSendStream throws STR003 when its socket is closed.
 */
package progress.message.net.http.client.tunnel;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources
{
  double version = 1.0;
  Locale locale;
  /**
   * Each row pairs a key with its string; getContents returns this shared static array itself.
   */
  static final Object[][] contents =
  { {"STR001", new TranslatableString("Invalid broker response.", "HttpClientSocket", 76.0, "", true)}
    ,{"STR002", new TranslatableString("Location already set!", "HttpClientSocket", 52.0, "", true)}
    ,{"STR003", new TranslatableString("Socket has been closed", "HttpClientSocket", 71.0, "", true)}
    ,{"STR004", new TranslatableString("Already connected!", "HttpClientSocket", 30.0, "", true)}
  };

  public Object[][] getContents()
  {
    return contents;
  }
}
