/*
 * Mgram format error for an unsupported mgram version. The version byte is formatted into a
 * resource message and kept for getVersion.
 */
package progress.message.zclient;

import progress.message.resources.prMessageFormat;

public class EMgramVersionMismatch extends EMgramFormatError
{
  byte version;

  public EMgramVersionMismatch(byte version)
  {
    super(prMessageFormat.format(new String(
            prAccessor.getString("STR031")),
                        new Object[] { Byte.toString(version) } ));
    this.version = version;
  }

  public byte getVersion()
  {
    return version;
  }
}
