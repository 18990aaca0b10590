/*
 * Checks both the built-in message protection and a pluggable cipher suite. Cipher suite info
 * written as bytes must read back with its transformation and digest. A protected header and body
 * must decrypt in place to their original bytes, and a MAC must fail after one bit of the body
 * changes. pluggable builds the DES/CBC suite that the crypto stream tests also use.
 */
package com.bradetec.security.pcs;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import progress.message.zclient.CryptoInfo;
import progress.message.zclient.CryptoInfoLinkedList;
import progress.message.zclient.IMessageProtection;

public class MessageProtectionTest
{
    public static IMessageProtection pluggable() throws Exception
    {
        return AbstractCipherSuite.getNewMessageProtectionInstance(
            AbstractCipherSuite.getCipherSuiteInstance("DES", "CBC", "PKCS5Padding", "SHA-1", "20", "8"));
    }

    @Test
    public void cipherSuiteInfoBytesReadBack() throws Exception
    {
        byte[] bytes = AbstractCipherSuite.getCipherSuiteInstance("AES", "CBC", "PKCS5Padding", "SHA-256", "32", "16")
            .getCipherSuiteInfo().writeBytes();
        CipherSuiteInfo info = new CipherSuiteInfo();
        // the handshake pads the bytes to a multiple of 8
        info.readBytes(Arrays.copyOf(bytes, bytes.length + 8 - bytes.length % 8));
        assertArrayEquals(new String[] { "AES", "CBC", "PKCS5Padding" }, info.getTransformation(0));
        assertArrayEquals(new String[] { "SHA-256", "32", "16" }, info.getDigest(0));
    }

    static CryptoInfoLinkedList parts(byte[][] arrays)
    {
        CryptoInfoLinkedList list = new CryptoInfoLinkedList();
        for (int i = 0; i < arrays.length; i++)
        {
            // Each part covers its whole array from offset 0, so encryption and decryption rewrite
            // head and body themselves.
            list.addLast(new CryptoInfo(arrays[i], 0, arrays[i].length));
        }
        return list;
    }

    @Test
    public void protectedPayloadReadsBackAndAChangedByteFailsTheMac() throws Exception
    {
        IMessageProtection[] protections = { AbstractCipherSuite.getNewMessageProtectionInstance(), pluggable() };
        byte[] key = "8bytekey".getBytes();
        for (int i = 0; i < protections.length; i++)
        {
            IMessageProtection p = protections[i];
            byte[] head = "header".getBytes();
            byte[] body = "payload bytes".getBytes();
            byte[] pad = p.encrypt(key, parts(new byte[][] { head, body }));
            // 19 is the 6 header bytes plus the 13 body bytes. encrypt returns only the padding
            // beyond them.
            assertEquals(p.getOutputSize(19) - 19, pad.length);
            assertFalse(Arrays.equals("payload bytes".getBytes(), body));
            // The pad is passed as a third part so decryption sees the whole protected output.
            p.decrypt(key, parts(new byte[][] { head, body, pad }));
            assertArrayEquals("header".getBytes(), head);
            assertArrayEquals("payload bytes".getBytes(), body);

            byte[] mac = new byte[p.getHashSize()];
            p.mac(body, 0, body.length, key, 0, key.length, mac, 0, mac.length);
            assertTrue(p.verifyMac(body, 0, body.length, key, 0, key.length, mac, 0, mac.length));
            // This flips the low bit of the fifth body byte, after the MAC was computed.
            body[4] ^= 1;
            assertFalse(p.verifyMac(body, 0, body.length, key, 0, key.length, mac, 0, mac.length));
        }
    }
}
