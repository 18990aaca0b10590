package com.bradetec.security.pcs;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ListIterator;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import progress.message.client.ESecurityGeneralException;
import progress.message.crypto.prAccessor;
import progress.message.util.EAssertFailure;
import progress.message.zclient.CryptoInfo;
import progress.message.zclient.CryptoInfoLinkedList;
import progress.message.zclient.IMessageProtection;

/**
 * The built-in message protection of the default cipher suite: the
 * AbstractCipherSuite settings (DES/ECB/NoPadding, SHA-1) over javax.crypto,
 * with HMAC-SHA1 as MAC. Data is padded by the caller to whole cipher blocks,
 * so the output size is the input size rounded up to the block size.
 * Created by name by AbstractCipherSuite.getNewMessageProtectionInstance().
 */
public final class DefaultMessageProtection implements IMessageProtection
{
    /**
     * The MAC is fixed to HMAC-SHA1 whatever digest the suite names.
     */
    private static final String MAC_ALGORITHM = "HmacSHA1";

    private Cipher sessionCipher = null;
    /**
     * digest and mac keep state between calls, so the methods that use them are synchronized.
     */
    private final MessageDigest digest;
    private final Mac mac;

    public DefaultMessageProtection()
    {
        try
        {
            digest = MessageDigest.getInstance(AbstractCipherSuite.DIGEST_ALGORITHM);
            mac = Mac.getInstance(MAC_ALGORITHM);
        }
        catch (GeneralSecurityException e)
        {
            // EAssertFailure is unchecked, so the constructor declares nothing and a missing
            // algorithm surfaces from newInstance.
            throw new EAssertFailure(e);
        }
    }

    /**
     * @return Always true: this is the default suite's protection.
     */
    public final boolean isSonicCipherSuite()
    {
        return true;
    }

    /**
     * Sets up the session cipher.
     *
     * @param op Cipher.ENCRYPT_MODE (1) or Cipher.DECRYPT_MODE (2)
     * @param bytes the session key
     */
    public final void init(final int op, final byte[] bytes)
    {
        try
        {
            // A key error is only printed; sessionCipher then keeps its earlier value, null before
            // the first successful init.
            sessionCipher = newCipher(op, bytes);
        }
        catch (ESecurityGeneralException e)
        {
            e.printStackTrace();
        }
    }

    private static Cipher newCipher(final int op, final byte[] key) throws ESecurityGeneralException
    {
        try
        {
            Cipher cipher = AbstractCipherSuite.getNewCipherInstance(AbstractCipherSuite.CIPHER_TRANSFORMATION);
            // Only the first 8 key bytes are used; a shorter key makes SecretKeySpec throw
            // IllegalArgumentException, which is not caught here.
            cipher.init(op, new SecretKeySpec(key, 0, AbstractCipherSuite.SECRET_KEY_LENGTH,
                                              AbstractCipherSuite.CIPHER_ALGORITHM));
            return cipher;
        }
        catch (GeneralSecurityException e)
        {
            throw new ESecurityGeneralException("Key error. " + e.getMessage());
        }
    }

    public final int getSecretKeyLength()
    {
        return AbstractCipherSuite.SECRET_KEY_LENGTH;
    }

    /**
     * Makes the session key from keying material, as PluggableMessageProtection
     * does: the material is repeated up to the key length; key strength 0 gives
     * an all-zero key, 56 the material, 40 the material with every other byte masked.
     */
    public final byte[] generateSessionKey(byte[] bytes, final int keyStrength)
    {
        final int keyLength = AbstractCipherSuite.SECRET_KEY_LENGTH;
        // bytes must not be empty. For example, 3 bytes double to 6, then 12, and the first 8 of
        // those are used.
        while (bytes.length < keyLength)
        {
            byte[] doubled = new byte[bytes.length * 2];
            System.arraycopy(bytes, 0, doubled, 0, bytes.length);
            System.arraycopy(bytes, 0, doubled, bytes.length, bytes.length);
            bytes = doubled;
        }
        byte[] sessionKey = new byte[keyLength];
        switch (keyStrength)
        {
            case 0:
                break;
            case 40:
            case 56:
                System.arraycopy(bytes, 0, sessionKey, 0, keyLength);
                if (keyStrength == 40)
                {
                    for (int i = 0; i < keyLength; i += 2)
                    {
                        sessionKey[i] &= 0xe;
                    }
                }
                break;
            default:
                // Any strength other than 0, 40 or 56 throws.
                throw new EAssertFailure(prAccessor.getString("STR036"));
        }
        return sessionKey;
    }

    /**
     * Makes the digest key: the key-length bytes that follow the first key
     * length of the material, the material being doubled once if short.
     */
    public final byte[] generateDigestKey(byte[] bytes)
    {
        final int keyLength = AbstractCipherSuite.SECRET_KEY_LENGTH;
        // With 10 bytes of material, the 16-byte array is bytes 0-9 then bytes 0-5, so the digest
        // key is material bytes 8, 9 and 0-5. With 16 or more bytes, bytes 8-15 are taken
        // directly.
        if (bytes.length < keyLength * 2)
        {
            byte[] b = new byte[keyLength * 2];
            System.arraycopy(bytes, 0, b, 0, bytes.length);
            System.arraycopy(bytes, 0, b, bytes.length, Math.min(bytes.length, keyLength * 2 - bytes.length));
            bytes = b;
        }
        byte[] digestKey = new byte[keyLength];
        System.arraycopy(bytes, keyLength, digestKey, 0, keyLength);
        return digestKey;
    }

    /**
     * Not supported by this class; always throws.
     */
    public final int encrypt(final byte[] bytes, final byte[] IV, final int offset,
                             final int length, final byte[] outputBytes, final int outOffset)
        throws ESecurityGeneralException
    {
        throw new ESecurityGeneralException("This operation is not supported for DefaultMessageProtection class.");
    }

    /**
     * Not supported by this class; always throws.
     */
    public final int decrypt(final byte[] data, final byte[] IV, final int offset,
                             final int dataLength, final byte[] out, final int outOffset)
        throws ESecurityGeneralException
    {
        throw new ESecurityGeneralException("This operation is not supported for DefaultMessageProtection class.");
    }

    /**
     * Encrypts the parts in place with the given key. The data is padded with
     * zeros to whole blocks; the encrypted pad is returned (null if none).
     */
    public final byte[] encrypt(final byte[] key, final CryptoInfoLinkedList clist)
        throws ESecurityGeneralException
    {
        byte[] data = join(clist);
        int length = data.length;
        // Zero-padded to whole blocks: 13 bytes become 16.
        byte[] padded = new byte[getOutputSize(length)];
        System.arraycopy(data, 0, padded, 0, length);
        byte[] out = run(newCipher(Cipher.ENCRYPT_MODE, key), padded, 0, padded.length);
        // Each part gets back only as many bytes as it gave; the encrypted bytes past the data
        // length are the pad and are returned separately.
        split(clist, out);
        // Data that was already whole blocks, such as 16 bytes, has no pad.
        if (out.length == length)
        {
            return null;
        }
        byte[] rest = new byte[out.length - length];
        System.arraycopy(out, length, rest, 0, rest.length);
        return rest;
    }

    /**
     * Decrypts the parts in place with the given key; together they must be
     * whole blocks.
     */
    public final void decrypt(final byte[] key, final CryptoInfoLinkedList clist)
        throws ESecurityGeneralException
    {
        byte[] data = join(clist);
        // If the parts together are not whole blocks, doFinal throws and this is reported as "Bad
        // block size".
        split(clist, run(newCipher(Cipher.DECRYPT_MODE, key), data, 0, data.length));
    }

    private static byte[] join(final CryptoInfoLinkedList clist)
    {
        int length = 0;
        for (ListIterator it = clist.listIterator(); it.hasNext();)
        {
            CryptoInfo info = (CryptoInfo) it.next();
            // join and split both skip null entries, so their offsets stay in step.
            if (info != null)
            {
                length += info.getMessageLength();
            }
        }
        byte[] data = new byte[length];
        int off = 0;
        for (ListIterator it = clist.listIterator(); it.hasNext();)
        {
            CryptoInfo info = (CryptoInfo) it.next();
            if (info != null)
            {
                System.arraycopy(info.getBuffer(), info.getOffset(), data, off, info.getMessageLength());
                off += info.getMessageLength();
            }
        }
        return data;
    }

    /** Writes data back into the parts, each keeping its length. */
    private static void split(final CryptoInfoLinkedList clist, final byte[] data)
    {
        int off = 0;
        for (ListIterator it = clist.listIterator(); it.hasNext();)
        {
            CryptoInfo info = (CryptoInfo) it.next();
            if (info != null)
            {
                System.arraycopy(data, off, info.getBuffer(), info.getOffset(), info.getMessageLength());
                off += info.getMessageLength();
            }
        }
    }

    private static byte[] run(final Cipher cipher, final byte[] input, final int offset, final int length)
        throws ESecurityGeneralException
    {
        try
        {
            return cipher.doFinal(input, offset, length);
        }
        catch (GeneralSecurityException e)
        {
            throw new ESecurityGeneralException("Bad block size. " + e.getMessage());
        }
    }

    /**
     * Encrypts with the session key; the length must be whole blocks.
     *
     * @return The number of bytes placed in output
     */
    public final synchronized int encryptWithSessionKey(final byte[] input, final int offset,
                                                        final int dataLength, final byte[] output,
                                                        final int outOffset)
        throws ESecurityGeneralException
    {
        return withSessionKey(input, offset, dataLength, output, outOffset);
    }

    /**
     * Decrypts with the session key; the length must be whole blocks.
     *
     * @return The number of bytes placed in output
     */
    public final synchronized int decryptWithSessionKey(final byte[] input, final int offset,
                                                        final int dataLength, final byte[] output,
                                                        final int outOffset)
        throws ESecurityGeneralException
    {
        return withSessionKey(input, offset, dataLength, output, outOffset);
    }

    private int withSessionKey(final byte[] input, final int offset, final int dataLength,
                               final byte[] output, final int outOffset)
        throws ESecurityGeneralException
    {
        try
        {
            // The direction comes from the op given to init, so encrypt and decrypt behave alike.
            // doFinal returns the cipher to its initialised state, so each call stands alone under
            // the same key.
            return sessionCipher.doFinal(input, offset, dataLength, output, outOffset);
        }
        catch (GeneralSecurityException e)
        {
            throw new ESecurityGeneralException("Bad block size. " + e.getMessage());
        }
    }

    /**
     * @return size rounded up to whole cipher blocks
     */
    public final int getOutputSize(final int size)
    {
        final int block = AbstractCipherSuite.BLOCK_SIZE;
        // (13 + 7) / 8 * 8 = 16; 16 stays 16 and 0 stays 0.
        return (size + block - 1) / block * block;
    }

    /**
     * Writes the digest of the input into out.
     *
     * @return The number of bytes placed in out
     */
    public final synchronized int digest(final byte[] input, final int offset, final int length,
                                         final byte[] out, final int outOffset, final int outLen)
        throws ESecurityGeneralException
    {
        // digest(out, ...) resets the MessageDigest, so the next call starts fresh. out needs 20
        // bytes of room from outOffset.
        digest.update(input, offset, length);
        try
        {
            return digest.digest(out, outOffset, outLen);
        }
        catch (GeneralSecurityException e)
        {
            throw new ESecurityGeneralException("Unable to digest the buffer. " + e.getMessage());
        }
    }

    /**
     * Writes the HMAC-SHA1 of the input under the key into result.
     *
     * @return The number of bytes placed in result
     */
    public final synchronized int mac(final byte[] input, final int inOffset, final int inLen,
                                      final byte[] keyBytes, final int keyBytesOffset, final int keyBytesLen,
                                      final byte[] result, final int resultOffset, final int resultLen)
        throws ESecurityGeneralException
    {
        try
        {
            // The key is set on every call because the one Mac instance serves all keys.
            mac.init(new SecretKeySpec(keyBytes, keyBytesOffset, keyBytesLen, MAC_ALGORITHM));
            mac.update(input, inOffset, inLen);
            // This writes 20 bytes at resultOffset, so result must have room for them.
            mac.doFinal(result, resultOffset);
            return mac.getMacLength();
        }
        catch (GeneralSecurityException e)
        {
            throw new ESecurityGeneralException("Unable to mac the buffer. " + e.getMessage());
        }
    }

    /**
     * As the other mac, with the key given as the parts of keyList, which
     * are taken off the list.
     */
    public final int mac(final byte[] input, final int inOffset, final int inLen,
                         final CryptoInfoLinkedList keyList,
                         final byte[] result, final int resultOffset, final int resultLen)
        throws ESecurityGeneralException
    {
        byte[] key = join(keyList);
        // The caller's key list is emptied once its bytes are joined.
        while (keyList.size() > 0)
        {
            keyList.removeFirst();
        }
        return mac(input, inOffset, inLen, key, 0, key.length, result, resultOffset, resultLen);
    }

    /**
     * @return true if the MAC at verificationOffset is the MAC of the input.
     */
    public final boolean verifyMac(final byte[] input, final int inOffset, final int inLen,
                                   final byte[] keyBytes, final int keyBytesOffset, final int keyBytesLen,
                                   final byte[] verificationBuffer, final int verificationOffset,
                                   final int verificationLen)
        throws ESecurityGeneralException
    {
        // Only the 20 HMAC-SHA1 bytes are compared, starting at verificationOffset.
        byte[] expected = new byte[AbstractCipherSuite.HASH_LENGTH];
        mac(input, inOffset, inLen, keyBytes, keyBytesOffset, keyBytesLen, expected, 0, expected.length);
        return sameAt(expected, verificationBuffer, verificationOffset);
    }

    /**
     * @return true if the MAC at verificationOffset is the MAC of the input.
     */
    public final boolean verifyMac(final byte[] input, final int inOffset, final int inLen,
                                   final CryptoInfoLinkedList idList,
                                   final byte[] verificationBuffer, final int verificationOffset,
                                   final int verificationLen)
        throws ESecurityGeneralException
    {
        byte[] expected = new byte[AbstractCipherSuite.HASH_LENGTH];
        mac(input, inOffset, inLen, idList, expected, 0, expected.length);
        return sameAt(expected, verificationBuffer, verificationOffset);
    }

    private static boolean sameAt(final byte[] expected, final byte[] buffer, final int offset)
    {
        for (int i = 0; i < expected.length; i++)
        {
            // buffer must hold 20 bytes from offset, or this throws
            // ArrayIndexOutOfBoundsException.
            if (buffer[offset + i] != expected[i])
            {
                return false;
            }
        }
        return true;
    }

    public final int getHashSize()
    {
        return AbstractCipherSuite.HASH_LENGTH;
    }
}
