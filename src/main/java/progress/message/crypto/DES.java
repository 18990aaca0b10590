package progress.message.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import progress.message.util.EAssertFailure;
import progress.message.zclient.IDES;

/**
 * DES in ECB mode without padding, keyed with the first 8 key bytes.
 * Loaded by name by the connect handshake.
 */
public class DES implements IDES
{
    private Cipher cipher;

    public void init(int mode, byte[] key)
    {
        try
        {
            // mode 1 and 2 are Cipher.ENCRYPT_MODE and Cipher.DECRYPT_MODE
            cipher = Cipher.getInstance("DES/ECB/NoPadding");
            // Only key bytes 0 to 7 are used. A key shorter than 8 bytes makes SecretKeySpec throw
            // IllegalArgumentException, which is not caught here.
            cipher.init(mode, new SecretKeySpec(key, 0, 8, "DES"));
        }
        catch (GeneralSecurityException e)
        {
            throw new EAssertFailure(e);
        }
    }

    public void doFinal(byte[] in, int inOff, int len, byte[] out, int outOff)
    {
        try
        {
            // With NoPadding, len must be a multiple of 8; otherwise doFinal fails and surfaces as
            // EAssertFailure.
            cipher.doFinal(in, inOff, len, out, outOff);
        }
        catch (GeneralSecurityException e)
        {
            throw new EAssertFailure(e);
        }
    }
}
