package com.bradetec.security.pcs;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.MessageFormat;
import java.util.ListIterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

import progress.message.client.ESecurityGeneralException;
import progress.message.crypto.prAccessor;
import progress.message.util.EAssertFailure;
import progress.message.zclient.CryptoInfo;
import progress.message.zclient.CryptoInfoLinkedList;
import progress.message.zclient.IMessageProtection;

/**
 * Message protection (encryption, digest and MAC) backed by a pluggable
 * cipher suite. The cipher and digest settings are kept in static fields
 * and are replaced whenever a new instance is created.
 *
 * @see com.bradetec.security.pcs.IPluggableCipherSuite
 */
public final class PluggableMessageProtection
 implements IMessageProtection {

    private static boolean reservedFlagH = false;
    private static boolean reservedFlagI = false;
    private static boolean reservedFlagJ = false;
    private static boolean reservedFlagK = false;

    private Cipher sessionCipher = null;
    private Cipher baseCipher = null;

    private static String digestAlgorithm;
    private static int hashLength;

    private MessageDigest digest = null;
    private byte[] innerPad;
    private byte[] outerPad;
    private byte[] macBuffer = null;

    private static String cipherTransformation;
    private static String cipherAlgorithm; // may contain ( e.g. DES, DESEDE, etc )
    private static int secretKeyLength;
    public static int m_blockSize;

   
    private CryptoInfoLinkedList getPendingList() {
	return null;
    }

    private CryptoInfoLinkedList getSpareList() {
	return null;
    }

    

    /**
     * Creates a new instance of PluggableMessageProtection and initializes it
     * with the given cipher suite.
     *
     * @exception EInvalidCipherSuiteException Exception is thrown if the cipher
     * or the message digest cannot be created.
     */
    public PluggableMessageProtection(final IPluggableCipherSuite pluggableCipherSuite)
    	throws EInvalidCipherSuiteException {

	// These settings are static, so each construction replaces them for every instance. Older
	// instances keep their own cipher, digest and pads, but later key building, encrypt and
	// decrypt calls use the new algorithm and transformation. All live instances should share one
	// suite.
	cipherTransformation = pluggableCipherSuite.getCipherTransformation();
	cipherAlgorithm = pluggableCipherSuite.getCipherAlgorithm();
	secretKeyLength = pluggableCipherSuite.getSecretKeyLength();
	m_blockSize = pluggableCipherSuite.getBlockSize();
				   
	try {
	    baseCipher = AbstractCipherSuite.getNewCipherInstance(cipherTransformation);
	    // Cipher.getOutputSize throws IllegalStateException until init has run. baseCipher serves
	    // only getOutputSize, so it is initialised here with secretKeyLength bytes of key
	    // material, a length the key spec accepts.
	    initCipher(baseCipher, Cipher.ENCRYPT_MODE, new byte[secretKeyLength]);
	} catch (final EInvalidCipherSuiteException ex) {
	    throw ex;
	}
			       
	// The digest settings are read only after the cipher setup succeeds. If the cipher setup
	// fails, the previous static digest values stay in place.
	digestAlgorithm = pluggableCipherSuite.getDigestAlgorithm();
	hashLength = pluggableCipherSuite.getHashLength();
	try {
	    digest = MessageDigest.getInstance(digestAlgorithm);
	    initPads();
	} catch (NoSuchAlgorithmException ex) {
	    throw new EInvalidCipherSuiteException("NoSuchAlgorithmException. "+
	    		            "Cannot create a MessageDigest. " + ex.getMessage());
	} catch (GeneralSecurityException ex) {
	    throw new EInvalidCipherSuiteException("GeneralSecurityException. "  + ex.getMessage());
	}
	    

    }
    
    /**
     * Creates a new instance of PluggableMessageProtection and initializes it
     * with the cipher suite settings held by AbstractCipherSuite.
     *
     * @exception EInvalidCipherSuiteException Exception is thrown if the cipher
     * or the message digest cannot be created.
     */
    public PluggableMessageProtection()
    	throws EInvalidCipherSuiteException {
    	       
	cipherTransformation = AbstractCipherSuite.CIPHER_TRANSFORMATION;
	cipherAlgorithm = AbstractCipherSuite.CIPHER_ALGORITHM;
	secretKeyLength = AbstractCipherSuite.SECRET_KEY_LENGTH;
	m_blockSize = AbstractCipherSuite.BLOCK_SIZE;
				   
	try {
	    baseCipher = AbstractCipherSuite.getNewCipherInstance(cipherTransformation);
	    initCipher(baseCipher, Cipher.ENCRYPT_MODE, new byte[secretKeyLength]);
	} catch (final EInvalidCipherSuiteException ex) {
	    throw ex;
	}
			       
	digestAlgorithm = AbstractCipherSuite.DIGEST_ALGORITHM;
	hashLength = AbstractCipherSuite.HASH_LENGTH;
	try {
	    digest = MessageDigest.getInstance(digestAlgorithm);
	    initPads();
	} catch (NoSuchAlgorithmException ex) {
	    throw new EInvalidCipherSuiteException("NoSuchAlgorithmException. "+
	    		            "Cannot create a MessageDigest. " + ex.getMessage());
	} catch (GeneralSecurityException ex) {
	    throw new EInvalidCipherSuiteException("GeneralSecurityException. "  + ex.getMessage());
	}
	    

    }
    
    /**
     * This method returns whether this is the built-in cipher suite
     * implementation or a pluggable one.
     * 
     * @return Always false for this pluggable implementation.
     */
    public final boolean isSonicCipherSuite() {
	return false;
    }


    /**
     * This method initializes the Cipher object with encrypt/decrypt mode
     * and the initial keying material
     *
     * @param op The type of operation that the cipher performs
     * @param bytes The initial key material
     */
    public final void init(final int op, final byte[] bytes) {
	// Failures here are printed and not thrown. The caller sees no error, and sessionCipher keeps
	// its previous value, which is null if it was never set.
	try {
	    initCipher(null, op, bytes);
	} catch (EInvalidCipherSuiteException ex) {
	    ex.printStackTrace();
	}
	
    }

    void initCipher(final Cipher cipher, final int op, final byte[] bytes)
    	throws EInvalidCipherSuiteException {

	SecretKey key = null;
	try {
	    // The algorithm name is compared case-insensitively. DESKeySpec needs at least 8 bytes and
	    // DESedeKeySpec at least 24, or InvalidKeyException is raised. Any other algorithm takes
	    // the raw bytes as the key.
	    if (cipherAlgorithm.equalsIgnoreCase("DES")) {
		 DESKeySpec keySpec = new DESKeySpec(bytes);
		 key = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
	    } else if (cipherAlgorithm.equalsIgnoreCase("DESEDE")) {
		DESedeKeySpec keySpec = new DESedeKeySpec(bytes);
		key = SecretKeyFactory.getInstance("DESEDE").generateSecret(keySpec);
	    } else {
		key = new SecretKeySpec(bytes, cipherAlgorithm);
	    }
	       
	} catch (NoSuchAlgorithmException ex) {
	    throw new EInvalidCipherSuiteException("NoSuchAlgorithmException. "+
	    		                 "Cannot create right key for Cipher. " +
	    		                  ex.getMessage());
	} catch (InvalidKeyException ex) {
	    throw new EInvalidCipherSuiteException("InvalidKeyException. "+
	    	                   "Key generation error. " +            
			       ex.getMessage());
	} catch (InvalidKeySpecException ex) {
	    throw new EInvalidCipherSuiteException("InvalidKeySpecException. "+
	    	                   "Key generation error. " +            
			       ex.getMessage());
	} catch (GeneralSecurityException ex) {
	    throw new EInvalidCipherSuiteException("GeneralSecurityException. " +  ex.getMessage());
	} 

	try {
	      
	    if (op == Cipher.DECRYPT_MODE) {
		// A null cipher means a fresh cipher is created and becomes sessionCipher. Otherwise the
		// given cipher is re-initialised in place.
		if (cipher == null) {
		    sessionCipher = AbstractCipherSuite.getNewCipherInstance(cipherTransformation);
		    // In non-ECB modes the algorithm parameters come from the same bytes as the key.
		    if (AbstractCipherSuite.isCipherModeECB()) sessionCipher.init(Cipher.DECRYPT_MODE,
				     key);
		    else
		    	sessionCipher.init(Cipher.DECRYPT_MODE,
					     key,
					     AbstractCipherSuite.getAlgorithmParameterSpec(bytes,0,bytes.length));
		} else {
		   if (AbstractCipherSuite.isCipherModeECB()) cipher.init(Cipher.DECRYPT_MODE, key);
		   else cipher.init(Cipher.DECRYPT_MODE,
					     key,
					     AbstractCipherSuite.getAlgorithmParameterSpec(bytes,0,bytes.length));
		}

	    } else if (op == Cipher.ENCRYPT_MODE) {
		if (cipher == null) {
		    sessionCipher = AbstractCipherSuite.getNewCipherInstance(cipherTransformation);
		    if (AbstractCipherSuite.isCipherModeECB()) sessionCipher.init(Cipher.ENCRYPT_MODE, key);
		    else
			sessionCipher.init(Cipher.ENCRYPT_MODE,
				      key,
				     AbstractCipherSuite.getAlgorithmParameterSpec(bytes,0,bytes.length));
		 } else {
		     if (AbstractCipherSuite.isCipherModeECB()) cipher.init(Cipher.ENCRYPT_MODE, key);
		     else cipher.init(Cipher.ENCRYPT_MODE,
				      key,
				      AbstractCipherSuite.getAlgorithmParameterSpec(bytes,0,bytes.length));
		   }
	    } else {
		// Only ENCRYPT_MODE and DECRYPT_MODE are accepted; any other op raises EAssertFailure.
		throw new EAssertFailure(MessageFormat.format(prAccessor.getString("STR034"),
					     new Object[] {Integer.toString(op)}));
	    }
	       
	} catch (IllegalStateException ex) {
	    throw new EInvalidCipherSuiteException("doFinal error. " + ex.getMessage());
	} catch (InvalidKeyException ex) {
	    throw new EInvalidCipherSuiteException("Key generation error. " + ex.getMessage());
	} catch (EInvalidCipherSuiteException ex) {
	    // Suite errors are wrapped again, so their message gains a "CipherSuite error." prefix.
	    throw new EInvalidCipherSuiteException("CipherSuite error. " + ex.getMessage());
	} catch (GeneralSecurityException ex) {
	    throw new EInvalidCipherSuiteException("GeneralSecurityException. " + ex.getMessage());
	}
	       
    }

    private void initPads() {
	// The pad length is 64 minus the hash length; for example, a 20-byte hash gives 44-byte pads.
	// hashLength must not exceed 64, or the array size is negative and allocation throws.
	final int padLength = 64 - hashLength;
	innerPad = new byte[padLength];
	outerPad = new byte[padLength];
	for (int i = 0; i < padLength; i++) {
	    innerPad[i] = 0x36;
	    outerPad[i] = 0x5c;
	}
	// macBuffer is sized from the static hashLength at construction time. The mac and verifyMac
	// methods rely on it matching hashLength.
	macBuffer = new byte[hashLength];
    }

    /**
     * This method gets the required secret key length for the Cipher.
     *
     * @return The length of secret key for the Cipher.
     */
    public final int getSecretKeyLength() {
	return secretKeyLength;
    }
    

    /**
     * This method generates the session key from keying material. The
     * material is repeated until it is at least as long as the secret key.
     *
     * @param bytes The keying material.
     * @param keyStrength 0 (all-zero key), 40 or 56; for 40 every other
     * key byte is masked.
     * @return The byte array used as session key.
     */
    public final byte[] generateSessionKey(byte[] bytes, final int keyStrength) {
	// Each pass doubles the material until it covers the key. For example, 5 bytes with
	// secretKeyLength 24 go 5, 10, 20, 40, and the first 24 are used. bytes must not be empty,
	// because a zero-length array never grows and the loop would not end.
	while (bytes.length < secretKeyLength) {
	    byte[] doubled = new byte[bytes.length * 2];
	    System.arraycopy(bytes, 0, doubled, 0, bytes.length);
	    System.arraycopy(bytes, 0, doubled, bytes.length, bytes.length);
	    bytes = doubled;
	}

	byte[] sessionKey = new byte[secretKeyLength];
	switch (keyStrength) {
	    case 0:
		break;
	    case 40:
	    case 56:
		System.arraycopy(bytes, 0, sessionKey, 0, secretKeyLength);
		// Strength 56 keeps the copied bytes as they are; strength 40 falls through to the masking
		// loop.
		if (keyStrength == 56) {
		    break;
		}
		// Every even index (0, 2, 4, ...) keeps only bits 1 to 3. For example, 0xAB becomes 0x0A,
		// and with an 8-byte key, indices 0, 2, 4 and 6 are masked.
		for (int i = 0; i < secretKeyLength; i += 2) {
		    sessionKey[i] &= 0xe;
		}
		break;
	    default:
		// Any strength other than 0, 40 or 56 raises EAssertFailure.
		throw new EAssertFailure(prAccessor.getString("STR036"));
	}
	return sessionKey;
    }

    /**
     * This method generates digest key bytes from keying material. Material
     * shorter than twice the secret key length is doubled once; the digest
     * key is taken from the bytes following the first secret key length.
     *
     * @param bytes The keying material.
     * @return The byte array used as digest key.
     */
    public final byte[] generateDigestKey(byte[] bytes) {
	int length = secretKeyLength * 2;

	// The material is doubled at most once, and the digest key is the slice after the first
	// secretKeyLength bytes. With secretKeyLength 8 and 10 bytes of material, the key is
	// material[8], material[9], then material[0..5]. With 5 bytes, b is 16 long with only 10 bytes
	// filled, so the key is material[3], material[4] and six zero bytes.
	if (bytes.length < length) {
	    byte[] b = new byte[Math.max(length, bytes.length * 2)];
	    System.arraycopy(bytes, 0, b, 0, bytes.length);
	    System.arraycopy(bytes, 0, b, bytes.length, bytes.length);
	    bytes = b;
	}
	byte[] digestkey = new byte[secretKeyLength];
	System.arraycopy(bytes, secretKeyLength, digestkey, 0, secretKeyLength);
	return digestkey;
    }

    /**
     * Not supported by this class; always throws.
     *
     * @exception ESecurityGeneralException always.
     */
    public final int encrypt(final byte[] bytes, final byte[] IV, final int offset,
			     final int length, final byte[] outputBytes, final int outOffset)
    			   throws ESecurityGeneralException {

	throw new ESecurityGeneralException(
			  "This operation is not supported for PluggableMessageProtection class.");

    }
    

    /**
     * bytes is the key material here. Each call builds its own Cipher, so this method never
     * touches sessionCipher.
     */
    public final byte[] encrypt(final byte[] bytes, final CryptoInfoLinkedList clist)
    	throws ESecurityGeneralException {
		  
	SecretKey key = null;
	try {
	    if (cipherAlgorithm.equalsIgnoreCase("DES")) {
		 DESKeySpec keySpec = new DESKeySpec(bytes);
		 key = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
	    } else if (cipherAlgorithm.equalsIgnoreCase("DESEDE")) {
		DESedeKeySpec keySpec = new DESedeKeySpec(bytes);
		key = SecretKeyFactory.getInstance("DESEDE").generateSecret(keySpec);
	    } else {
		key = new SecretKeySpec(bytes, cipherAlgorithm);
	    }
	       
	} catch (NoSuchAlgorithmException ex) {
	    throw new EInvalidCipherSuiteException("NoSuchAlgorithmException. "+
	    		                       "Cannot create right key for Cipher. " +
	    		                        ex.getMessage());
	} catch (InvalidKeyException ex) {
	    throw new EInvalidCipherSuiteException("InvalidKeyException. "+
	     	       "Key generation error. " +            
			      ex.getMessage());
	} catch (InvalidKeySpecException ex) {
	    throw new EInvalidCipherSuiteException("InvalidKeySpecException. "+
	    	       "Key generation error. " +            
			      ex.getMessage());
	} catch (GeneralSecurityException ex) {
	    throw new EInvalidCipherSuiteException("GeneralSecurityException. " +  ex.getMessage());
	} 
	
	Cipher cipher = null;
	try {
	    cipher = AbstractCipherSuite.getNewCipherInstance(cipherTransformation);
	    if (AbstractCipherSuite.isCipherModeECB()) cipher.init(Cipher.ENCRYPT_MODE, key);
	    else cipher.init(Cipher.ENCRYPT_MODE,
				     key,
				    AbstractCipherSuite.getAlgorithmParameterSpec(bytes,0,bytes.length));
	   
	} catch (InvalidKeyException ex) {
	    // A key rejected at init is reported as ESecurityGeneralException rather than
	    // EInvalidCipherSuiteException.
	    throw new ESecurityGeneralException("InvalidKeyException. Wrong key/key " +
	 	                    "type used init the cipher. " + ex.getMessage());
	
	} catch (GeneralSecurityException ex) {
	    throw new EInvalidCipherSuiteException("GeneralSecurityException. " + ex.getMessage());
	}
	     

	try {
	    /*
	     * Find out the number of bytes in the list to correctly size our
	     * output bytes array.
	     */
	    int len = 0;
	    // The first pass sums the message lengths of the non-null entries to size the output. Null
	    // entries are skipped in both passes.
	    final ListIterator it = clist.listIterator();
	    while (it.hasNext()) {
		final Object next = it.next();
		if (next != null) {
		    len += ((CryptoInfo) next).getMessageLength();
		}
	    }
	
	    // getOutputSize includes any padding. For example, an 8-byte block with padding turns 20
	    // input bytes into 24.
	    final int outputLength = cipher.getOutputSize(len);

	    /*
	     * Now that we know how big the array needs to be, we can copy
	     * the data.
	     */
	    int outputOffset = 0;
	    int outbufOffset = 0;
	    final byte[] outbuf = new byte[outputLength];
	    final ListIterator it2 = clist.listIterator();
	    len = 0;
	    while (it2.hasNext()) {
		final Object next = it2.next();
		if (next != null) {
		    CryptoInfo cbContainer = (CryptoInfo)next;
		    // update returns the bytes it actually wrote, which can be fewer than the input while
		    // a partial block is held back. The write offset len therefore advances by that count.
		    outbufOffset = cipher.update(cbContainer.getBuffer(), 
						 cbContainer.getOffset(), 
						 cbContainer.getMessageLength(), 
						 outbuf, 
						 len);
		    len += outbufOffset;
		    outputOffset += outbufOffset;
		}
	    }

	    // doFinal writes the held-back bytes and any padding after the data already produced.
	    final int remainder = cipher.doFinal(outbuf, len);
	    outputOffset += remainder;	  // got some extra data from padding
	    // The whole outbuf is spread back into the entries. With entries of 12 and 8 bytes and 24
	    // output bytes, the entries take 12 and 8, and the last 4 bytes are returned to the
	    // caller.
	    return redistributeOutput(clist, outbuf, 0, outbuf.length);
	} catch (IllegalStateException ex) {
	    throw new ESecurityGeneralException("IllegalStateException. " + ex.getMessage());
	} catch (IllegalBlockSizeException ex) {
	    throw new ESecurityGeneralException("IllegalBlockSizeException. Bad block size. " + ex.getMessage());
	} catch (BadPaddingException ex) {
	    throw new ESecurityGeneralException("BadPaddingException. Bad padding. " + ex.getMessage());
	} catch (ShortBufferException ex) {
	    throw new ESecurityGeneralException("ShortBufferException. " +
		"Output buffer too short. " + ex.getMessage());
	} catch (GeneralSecurityException ex) {
	    throw new EInvalidCipherSuiteException("GeneralSecurityException. " + ex.getMessage());
	}
    }
	


    /**
     * Writes the processed bytes back into the buffers of the list entries,
     * shrinking the last entry if fewer bytes remain than it held.
     *
     * @return The bytes left over after all entries are filled, or null.
     */
    private byte[] redistributeOutput(CryptoInfoLinkedList clist, byte[] bytes, int offset, int length) {
	int outbufLen = length - offset;
	    int outbufOffset = 0;
	    final ListIterator it = clist.listIterator();
	    while (it.hasNext()) {
		Object next = it.next();
		CryptoInfo container = null;
		// Entries are filled in list order. Null entries, and every entry after the output runs
		// out, are left unchanged.
		if (next != null && outbufLen > 0) {
		    container = (CryptoInfo)next;
		    int msgLen = container.getMessageLength();
		    if (outbufLen >= msgLen) {
			// the whole message fits in the remaining output
			byte[] tmpbuf = new byte[msgLen];
			System.arraycopy(bytes, outbufOffset, tmpbuf, 0, msgLen);
			outbufOffset += msgLen;
			outbufLen -= msgLen;
			// now we have to fill the offset into the buffer
			byte[] arraybuf = container.getBuffer();
			System.arraycopy(tmpbuf,0,arraybuf,container.getOffset(),tmpbuf.length);
			// The entry keeps its own array and offset; only its contents and length are updated.
			container.setBuffer(arraybuf, container.getOffset(), tmpbuf.length);
			
		    } else if (outbufLen < msgLen) {
			byte[] tmpbuf = new byte[outbufLen];
			System.arraycopy(bytes, outbufOffset, tmpbuf, 0, outbufLen);
			outbufOffset += outbufLen;
			byte[] arraybuf = container.getBuffer();
			// The buffer shrinks by the bytes the message loses, while the prefix before the
			// offset and the tail after the message are kept. For example, a 30-byte buffer at
			// offset 2 with an 8-byte message and 4 output bytes becomes 26 bytes long.
			int newlen = arraybuf.length - (container.getMessageLength()-outbufLen);
			byte[] tmpCb = new byte[newlen];
			// first copy the beginning before the offset
			System.arraycopy(arraybuf,0,tmpCb,0,container.getOffset());
			// put the data in
			System.arraycopy(tmpbuf,0,tmpCb,container.getOffset(),tmpbuf.length);
			// now put the end of the buffer
			System.arraycopy(arraybuf,
					 container.getOffset() + container.getMessageLength(),
					 tmpCb,
					 container.getOffset() + tmpbuf.length,
					 arraybuf.length - container.getOffset() - container.getMessageLength());
			// now we can assign
			container.setBuffer(tmpCb, container.getOffset(), tmpbuf.length);
			// After a shrink no output remains, so later entries are not modified.
			outbufLen = 0; // all output has been used up
		    }
		}
	    }
	    
	    // The result is null when the output exactly fills the entries.
	    byte[] results = null;
	    if (outbufLen > 0) {
		results = new byte[outbufLen];
		System.arraycopy(bytes, outbufOffset, results, 0, outbufLen);
	    }
	    return results;
    }
    
    
    private void fillList(CryptoInfoLinkedList linkedList, byte[] results) {}
    

    /**
     * This method encrypts the given data using the session key and stores
     * the result in the output array.
     *
     * @param input data byte array
     * @param offset offset in the data array
     * @param dataLength data length
     * @param output array to store encrypted data.
     * @param outOffset offset in the output array.
     * @return The number of bytes actually placed in output
     */
    public final synchronized int encryptWithSessionKey(
    	final byte[] input,
    	final int offset,
    	final int dataLength,
    	final byte[] output,
    	final int outOffset)
    	throws ESecurityGeneralException {
	try
	{
		// init must have set sessionCipher first. The method is synchronized because the Cipher
		// holds state between calls. doFinal returns the cipher to its initialised state, so it
		// can be reused with the same key.
		return sessionCipher.doFinal(input, offset, dataLength, output, outOffset);

	} catch(IllegalStateException ex)
	{
		throw new ESecurityGeneralException("IllegalStateException. " + ex.getMessage());
	}
	catch(IllegalBlockSizeException ex)
	{
		throw new ESecurityGeneralException("IllegalBlockSizeException. " + "Bad block size. " + ex.getMessage());
	}

	catch(BadPaddingException ex)
	{
		throw new ESecurityGeneralException("BadPaddingException. Bad padding. " + ex.getMessage());
	}

	catch(javax.crypto.ShortBufferException ex)
	{
		throw new ESecurityGeneralException("ShortBufferException. Output buffer too short. "
					+ ex.getMessage());
	}

	catch(GeneralSecurityException ex) {
	    throw new EInvalidCipherSuiteException("GeneralSecurityException. " + ex.getMessage());
	}
    }

    /**
     * Not supported by this class; always throws.
     *
     * @exception ESecurityGeneralException always.
     */
    public final int decrypt(final byte[] data, final byte[] IV, final int offset,
	     final int dataLength, final byte[] out, final int outOffset)
    				throws ESecurityGeneralException {

	throw new ESecurityGeneralException(
			  "This operation is not supported for PluggableMessageProtection class.");
    }
    
    
    public final void decrypt(
    final byte[] bytes,
     final CryptoInfoLinkedList clist) throws ESecurityGeneralException {
	SecretKey key = null;
	try {
	    if (cipherAlgorithm.equalsIgnoreCase("DES")) {
		 DESKeySpec keySpec = new DESKeySpec(bytes);
		 key = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
	    } else if (cipherAlgorithm.equalsIgnoreCase("DESEDE")) {
		DESedeKeySpec keySpec = new DESedeKeySpec(bytes);
		key = SecretKeyFactory.getInstance("DESEDE").generateSecret(keySpec);
	    } else {
		key = new SecretKeySpec(bytes, cipherAlgorithm);
	    }
	       
	} catch (NoSuchAlgorithmException ex) {
	    throw new EInvalidCipherSuiteException("NoSuchAlgorithmException. "+
	    		           "Cannot create right key for Cipher. " +
	    		            ex.getMessage());
	} catch (InvalidKeyException ex) {
	    throw new EInvalidCipherSuiteException("InvalidKeyException. "+
	    	"Key generation error. " +            
			      ex.getMessage());
	} catch (InvalidKeySpecException ex) {
	    throw new EInvalidCipherSuiteException("InvalidKeySpecException. Key generation error. " +            
			      ex.getMessage());
	} catch (GeneralSecurityException ex) {
	    throw new EInvalidCipherSuiteException("GeneralSecurityException. " +  ex.getMessage());
	} 
	
	Cipher cipher = null;
	try {
	    cipher = AbstractCipherSuite.getNewCipherInstance(cipherTransformation);
	    if (AbstractCipherSuite.isCipherModeECB()) cipher.init(Cipher.DECRYPT_MODE, key);
	    else cipher.init(Cipher.DECRYPT_MODE,
				     key,
				    AbstractCipherSuite.getAlgorithmParameterSpec(bytes,0,bytes.length));
	  
	} catch (InvalidKeyException ex) {
	    throw new ESecurityGeneralException("InvalidKeyException. Wrong key/key " +
	        "type used init the cipher. " + ex.getMessage());
	
	} catch (GeneralSecurityException ex) {
	    throw new EInvalidCipherSuiteException("GeneralSecurityException. " + ex.getMessage());
	}
	
	   
	try {
	    /*
	     * Find out the number of bytes in the list to correctly size our
	     * output bytes array.
	     */
	    int len = 0;
	    final ListIterator it = clist.listIterator();
	    while (it.hasNext()) {
		final Object next = it.next();
		if (next != null) {
		    len += ((CryptoInfo)next).getMessageLength();
		}
	    }
	  
	    final int outputLength = cipher.getOutputSize(len);

	    /*
	     * Now that we know how big the array needs to be, we can copy
	     * the data.
	     */
	    int outputOffset = 0;
	    int outbufOffset = 0;
	    final byte[] outbuf = new byte[outputLength];
	    final ListIterator it2 = clist.listIterator();
	    len = 0;
	    while (it2.hasNext()) {
		final Object next = it2.next();
		if (next != null) {
		   CryptoInfo cbContainer = (CryptoInfo)next;
		   outbufOffset = cipher.update(cbContainer.getBuffer(), 
						cbContainer.getOffset(), 
						cbContainer.getMessageLength(), 
						outbuf, 
						len);
		    len += outbufOffset;
		    outputOffset += outbufOffset;
		}
	    }

	    final int remainder = cipher.doFinal(outbuf, len);
	    outputOffset += remainder;	  // got some extra data from padding
	    // Only the bytes actually produced are redistributed, and the leftover return value is
	    // dropped. For example, 24 ciphertext bytes in entries of 16 and 8 that decrypt to 20
	    // leave the first entry at 16 and shrink the second to 4.
	    redistributeOutput(clist, outbuf, 0, outputOffset);
	} catch (IllegalStateException ex) {
	    throw new ESecurityGeneralException("IllegalStateException. " + ex.getMessage());
	} catch (IllegalBlockSizeException ex) {
	    throw new ESecurityGeneralException("IllegalBlockSizeException. " +
		"Bad block size. " + ex.getMessage());
	} catch (BadPaddingException ex) {
	    throw new ESecurityGeneralException("BadPaddingException. " +
		"Bad padding. " + ex.getMessage());
	} catch (javax.crypto.ShortBufferException ex) {
	    throw new ESecurityGeneralException("ShortBufferException. " +
		"Output buffer too short. " + ex.getMessage());
	} catch (GeneralSecurityException ex) {
	    throw new EInvalidCipherSuiteException("GeneralSecurityException. " + ex.getMessage());
	}
	  
    }
	

	

    /**
     * This method decrypts the given data using the session key and stores
     * the result in the output array.
     *
     * @param input data byte array
     * @param offset offset in the data array
     * @param dataLength data length
     * @param output array to store decrypted data.
     * @param outOffset offset in the output array.
     *
     * @return The number of bytes actually placed in output
     */
    public final synchronized int decryptWithSessionKey(final byte[] input, final int offset,
	       final int dataLength, final byte[] output,
	       final int outOffset)
    	throws ESecurityGeneralException {
	try
	{
		return sessionCipher.doFinal(input, offset, dataLength, output, outOffset);

	} catch(IllegalStateException ex)
	{
		throw new ESecurityGeneralException("IllegalStateException. " + ex.getMessage());
	}

	catch(IllegalBlockSizeException ex)
	{
		throw new ESecurityGeneralException("IllegalBlockSizeException. " +
								  "Bad block size. " +
								  ex.getMessage());
	}

	catch(BadPaddingException ex)
	{
		throw new ESecurityGeneralException("BadPaddingException. " +
								  "Bad padding. " +
								  ex.getMessage());
	}

	catch(javax.crypto.ShortBufferException ex)
	{
		throw new ESecurityGeneralException("ShortBufferException. " +
								  "Output buffer too short. " +
								  ex.getMessage());
	}	   
	catch(GeneralSecurityException ex) {
	    throw new EInvalidCipherSuiteException("GeneralSecurityException. " + ex.getMessage());
	}

    }    
 
    
    /**
     * This method gets the output size needed for the encrypted bytes.
     *
     * @param size The number of bytes to be encrypted.
     * @return The output size for the encrypted bytes.
     */
    public final int getOutputSize(final int size) {
	// The size is always the encrypt-mode size from baseCipher, whatever mode sessionCipher is in.
	return baseCipher.getOutputSize(size);
    }   

    /**
     * This function digests whatever is passed into the method and writes
     * the hash into the output buffer.
     *
     * @param input the array holding input data.
     * @param offset the offset where the data starts.
     * @param length the length of data
     * @param out the array to receive the hashed data.
     * @param outOffset the offset in out where the hash is written.
     * @param outLen the space available in out for the hash.
     *
     * @return The number of bytes actually placed in out
     */

    public final int digest(final byte[] input, final int offset, final int length,
	    final byte[] out, final int outOffset, final int outLen)
					throws ESecurityGeneralException {
	// digest(out, off, len) resets the MessageDigest after writing. outLen must be at least the
	// digest's length, or DigestException is thrown.
	digest.update(input, offset, length);
	int outlen = 0;
	try {
	    outlen = digest.digest(out, outOffset, outLen);
	} catch(DigestException ex)
	{
		throw new ESecurityGeneralException("DigestException. " +
					  "Unable to digest the buffer. " +
					  ex.getMessage());
	} catch(GeneralSecurityException ex) {
	    throw new EInvalidCipherSuiteException("GeneralSecurityException. " + ex.getMessage());
	}
	   

	return outlen;
    }

    public final int mac(
    	final byte[] input, final int inOffset, final int inLen,
	final byte[] keyBytes, final int keyBytesOffset, final int keyBytesLen,
	final byte[] result, final int resultOffset, final int resultLen)
		 			throws ESecurityGeneralException {
	  int outlen = 0;
	  try
	  {
	      // The MAC is built in two passes: inner = H(input, innerPad, key), then result =
	      // H(input, outerPad, inner). The order of the updates and the pad bytes decide the
	      // value, so both ends must feed the same bytes in the same order. With hashLength 20
	      // each pad is 44 bytes, and the inner pass hashes inLen + 44 + keyBytesLen bytes.
	      digest.update(input, inOffset, inLen);
	      digest.update(innerPad, 0, innerPad.length);
	      digest.update(keyBytes, keyBytesOffset, keyBytesLen);
	      /* now we have the first hash. we need to write it into our digest */
	      digest.digest(macBuffer, 0, hashLength);
	      digest.update(input, inOffset, inLen);
	      digest.update(outerPad, 0, outerPad.length);
	      digest.update(macBuffer, 0, hashLength);
	      outlen = digest.digest(result, resultOffset, resultLen);

	  } catch(DigestException ex)
	  {
		throw new ESecurityGeneralException("DigestException. " +
					  "Unable to digest the buffer. " +
					  ex.getMessage());
	 
	  } 
	  catch(GeneralSecurityException ex) {
	    throw new EInvalidCipherSuiteException("GeneralSecurityException. " + ex.getMessage());
	  }

	  return outlen;
    }

    public final int mac(
    	final byte[] input, final int inOffset, final int inLen,
	final CryptoInfoLinkedList keyList,
	final byte[] result, final int resultOffset, final int resultLen)
			throws ESecurityGeneralException {

	int outlen = 0;
	digest.update(input, inOffset, inLen);
	digest.update(innerPad, 0, innerPad.length);

	CryptoInfo next;
	// removeFirst consumes the key list; when this method returns, keyList is empty and cannot be
	// passed again for the same key.
	while ((next = keyList.removeFirst()) != null) {
	    digest.update(next.getBuffer(),
		next.getOffset(),
		next.getMessageLength());
	}

	/* now we have the first hash. we need to write it into our digest */
	try
	{
		digest.digest(macBuffer, 0, hashLength);
	}
	catch(DigestException ex)
	{
		throw new ESecurityGeneralException("DigestException. " +
					  "Unable to digest the buffer. " +
					  ex.getMessage());
	}
	catch(GeneralSecurityException ex) {
	    throw new EInvalidCipherSuiteException("GeneralSecurityException. " + ex.getMessage());
	}

	digest.update(input, inOffset, inLen);
	digest.update(outerPad, 0, outerPad.length);
	digest.update(macBuffer, 0, hashLength);

	try
	{
		outlen = digest.digest(result, resultOffset, resultLen);
	}
	catch(DigestException ex)
	{
		throw new ESecurityGeneralException("DigestException. " +
					  "Unable to digest the buffer. " +
					  ex.getMessage());
	}
	catch(GeneralSecurityException ex) {
	    throw new EInvalidCipherSuiteException("GeneralSecurityException. " + ex.getMessage());
	}
	return outlen;
    }

    /**
     * This function checks the passed verification Mac against a Mac that
     * it generates internally and returns true if they are the same.
     *
     * @param input the array holding input data.
     * @param inOffset the offset where the data starts.
     * @param inLen the length of data
     * @param keyBytes the array containing the key bytes
     * @param keyBytesOffset the offset into keyBytes where the key starts
     * @param keyBytesLen the length of the key
     * @param verificationBuffer The buffer containing the Mac to verify
     * @param verificationOffset The offset into verificationBuffer where the
     * Mac starts.
     * @param verificationLen The length of the Mac
     *
     * @return true if the verification Mac is authentic; otherwise false.
     */
    public final boolean verifyMac(
    final byte[] input, final int inOffset, final int inLen,
	final byte[] keyBytes, final int keyBytesOffset, final int keyBytesLen,
	final byte[] verificationBuffer, 
								   final int verificationOffset, final int verificationLen)
										  throws ESecurityGeneralException {

	// The computed MAC overwrites macBuffer. Only the first hashLength bytes are compared and
	// verificationLen is not consulted, so verificationBuffer must hold hashLength bytes from
	// verificationOffset. The loop stops at the first differing byte.
	mac(input, inOffset, inLen, keyBytes, keyBytesOffset, keyBytesLen, macBuffer, 0, hashLength);

	boolean result = true;
	for(int i = 0; i < hashLength ; i++) {
	    if (verificationBuffer[verificationOffset+i] != macBuffer[i]) {
		result = false;
		break;
	    }
	}
	return result;
    }

    public final boolean verifyMac(
    	final byte[] input, final int inOffset, final int inLen,
	final CryptoInfoLinkedList idList,
	final byte[] verificationBuffer, final int verificationOffset, final int verificationLen)
										  throws ESecurityGeneralException {


	mac(input, inOffset, inLen, idList, macBuffer, 0, hashLength);
  	
	boolean result = true;
	for(int i = 0; i < hashLength ; i++) {
	    if (verificationBuffer[verificationOffset + i] != macBuffer[i]) {
		result = false;
		break;
	    }
	}
  	    
	return result;
    }

    /**
     * This method gets the length of digest.
     *
     * @return The length of digest.
     */
    public final int getHashSize() {
	return hashLength;
    }


    
    byte[] updateSession(final byte[] input, final int offset, final int length) {
	// Cipher.update returns null when the input does not complete a block that can be output yet.
	return sessionCipher.update(input, offset, length);
    }

    byte[] updateWith(final Cipher cipher, final byte[] input, final int offset, final int length) {
	return cipher.update(input, offset, length);
    }

    byte[] finishSession(final byte[] input, final int offset, final int length)
    	throws ESecurityGeneralException {
	
	try {
	    return sessionCipher.doFinal(input, offset, length);

	} catch(IllegalStateException ex) {
	    throw new ESecurityGeneralException("IllegalStateException. " + ex.getMessage());
	
	} catch(IllegalBlockSizeException ex) {
	    throw new ESecurityGeneralException("IllegalBlockSizeException. " +
							  "Bad block size. " + ex.getMessage());
	
	} catch(BadPaddingException ex) {
		throw new ESecurityGeneralException("BadPaddingException. " +
							  "Bad padding. "+ ex.getMessage());
	}
	catch(GeneralSecurityException ex) {
	    throw new EInvalidCipherSuiteException("GeneralSecurityException. " + ex.getMessage());
	}

    }

    byte[] finishWith(final Cipher cipher, final byte[] input, final int offset, final int length)
    	throws ESecurityGeneralException {
	try {
	    return cipher.doFinal(input, offset, length);
	} catch(IllegalStateException ex) {
			throw new ESecurityGeneralException("IllegalStateException. " + ex.getMessage());
	} catch(IllegalBlockSizeException ex) {
		throw new ESecurityGeneralException("IllegalBlockSizeException. " +
								  "Bad block size. " +
								  ex.getMessage());
	} catch(BadPaddingException ex) {
		throw new ESecurityGeneralException("BadPaddingException. " +
								  "Bad padding. " +
								  ex.getMessage());
	} catch(GeneralSecurityException ex) {
	    throw new EInvalidCipherSuiteException("GeneralSecurityException. " + ex.getMessage());
	}

    }

    byte[] finishSessionNoData()
    	throws ESecurityGeneralException {
	
	try {
	    // This flushes any bytes sessionCipher still holds and applies the final padding step.
	    return sessionCipher.doFinal();

	} catch(IllegalBlockSizeException ex) {
	    throw new ESecurityGeneralException("Bad block size. " + ex.getMessage());
	
	} catch(BadPaddingException ex) {
	    throw new ESecurityGeneralException("Bad padding. " + ex.getMessage());
	
	} catch(GeneralSecurityException ex) {
	    throw new EInvalidCipherSuiteException("GeneralSecurityException. " + ex.getMessage());
	}

    }

    byte[] finishCipherNoData(final Cipher cipher)
    throws ESecurityGeneralException {
	try {
	    return cipher.doFinal();
	} catch(IllegalStateException ex) {
			throw new ESecurityGeneralException("IllegalStateException. " + ex.getMessage());
	} catch(IllegalBlockSizeException ex) {
		throw new ESecurityGeneralException("IllegalBlockSizeException. " +
								  "Bad block size. " +
								  ex.getMessage());
	} catch(BadPaddingException ex) {
		throw new ESecurityGeneralException("BadPaddingException. " +
								  "Bad padding. " +
								  ex.getMessage());
	} catch(GeneralSecurityException ex) {
	    throw new EInvalidCipherSuiteException("GeneralSecurityException. " + ex.getMessage());
	}

    }

    
    public static final void main(final String[] args) {}

    private void setReservedA(final boolean reservedFlagA) {}

    private void setReservedB(final boolean reservedFlagB) {}

    private void setReservedC(final boolean reservedFlagC) {}

    private void setReservedD(final boolean reservedFlagD) {}


    
}
