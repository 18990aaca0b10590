/*
 * Runs a connect handshake over a BaseConnection. Each incoming connect mgram goes to
 * handleConnectMgram, which uses handshakeState to check the tag byte, read the client identity,
 * and reply through sender with an ack, a rejection or an encrypted challenge. Every payload
 * begins with a tag byte. Challenge bodies are encrypted with an 8-byte key taken from bytes 6 to
 * 13 of the password user's test pattern, so both sides need the same password to match. Nonces,
 * digests, the serialized peerSessionObject and a 48-byte premaster secret are kept in fields
 * between steps, so mgrams must arrive in state order. Cipher suite details may follow the digest
 * in the third challenge.
 */
package progress.message.zclient;

import com.bradetec.security.pass.broker.IAuthentication;
import com.bradetec.security.pcs.AbstractCipherSuite;
import com.bradetec.security.pcs.CipherSuiteInfo;
import com.bradetec.security.pcs.EInvalidCipherSuiteException;
import com.bradetec.security.pcs.IPluggableCipherSuite;
import com.bradetec.security.pcs.SonicCipherSuite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import progress.message.client.EInauthenticBroker;
import progress.message.client.EInauthenticClient;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.resources.prMessageFormat;
import progress.message.security.cert.X509Certificate;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.Hex;
import progress.message.util.StringUtil;

class ConnectHandshaker extends DebugObject
{
  protected static final boolean verboseLogging = false;

  protected static final boolean traceEnabled = false;

  protected static final boolean dumpEnabled = false;

  /** Name of SHA class. */
  protected static final String shaClassName = "progress.message.crypto.SHA";

  /** Name of DES class. */
  protected static final String desClassName = "progress.message.crypto.DES";

  /** The length of a padded digest. */
  protected static final int paddedDigestLength = 20 + paddingFor(20);

  /** Values of the tag byte at the start of a connect mgram payload. */
  protected static final byte tagStep1 = 1;

  protected static final byte tagStep2 = 2;

  protected static final byte tagStep3 = 3;

  protected static final byte tagStep4 = 4;

  protected static final byte tagStep5 = 5;

  protected static final byte tagStep6 = 6;

  protected static final byte tagStep7 = 7;

  protected static final byte tagStep8 = 8;

  protected static final byte tagStep9 = 9;

  protected static final byte tagStep10 = 10;

  protected static final byte tagStep11 = 11;

  protected static final byte tagStep12 = 12;

  /** Connect handshake states. */
  protected static final int stateStart = 0;

  protected static final int stateAwaitUserReply = 1;

  protected static final int stateSendChallenge2 = 2;

  protected static final int stateAwaitChallenge2 = 3;

  protected static final int stateAwaitChallenge3 = 4;

  protected static final int stateDone = 5;

  protected static final int stateAwaitFinal = 6;

  protected static final int stateAuthFailed = 7;

  protected static final int stateReserved = 8;

  /**
   * Shared by every handshaker. Each temporary appId takes the next value, and the increment
   * happens while holding the lock on the Class object in cachedClass, so concurrent handshakes
   * get distinct numbers.
   */
  protected static long tmpAppIdCounter=0;

  /** The connection to be authenticated. */
  protected BaseConnection connection;

  protected boolean pendingFlag;

  /** Indicates if we are waiting for a challenge message. */
  protected boolean awaitingChallenge;

  /** True if an authentication process has been requested. */
  protected boolean authenticatingFlag;

  /** Used for sending messages. */
  protected Sender sender;

  /** Indicates the type of handshake protocol being negotiated. */
  protected byte handshakeTag;

  /**
   * Comes from the user store, from the peer certificate name, or is built with an empty or given
   * password. Its test pattern supplies the key for every session-key encryption and decryption,
   * and most steps throw EInauthenticClient while it is null.
   */
  protected ProgressPasswordUser passwordUser;

  /** The name of the user trying to connect. */
  protected String userName;

  /** The appId of the user trying to connect. */
  protected String appId;

  /** The version of the peer connection client software. */
  protected int peerVersion;

  /** The user store. */
  protected IUser userStore;

  /** The peer X509 certificate. */
  protected X509Certificate peerCertificate;

  /** The session object that is serialized into the challenge digest. */
  protected Object peerSessionObject;

  /** Has the user supplied the correct password. */
  protected boolean verifiedFlag = false;

  /** Is the connection secure. */
  protected boolean secureFlag = false;

  /** Indicates if the link being established is to be closed immediately. */
  protected boolean closeAfterFlag = false;

  /**
   * If the user is being rejected, this may provide some detail about
   * why that connection was rejected. This is optional information.
   */
   protected String greeting = null;

  /**
   * Text carried by a tagStep9 mgram received at the start of the handshake.
   */
   protected String serverMessage = null;

  /** The current state of the client side of the handshake protocol. */
  protected int handshakeState = stateStart;

  /** A nonce chosen by the active side of the handshake. */
  protected byte[] activeNonce;

  /** A nonce chosen by the passive side of the handshake. */
  protected byte[] passiveNonce;

  /** Contains random data to be used to derive the master secret. */
  protected byte[] premasterSecret;

  /** Key used to encrypt challenge and responses. */
  protected byte[] desKey;

  /** Serialized version of the peer session object. */
  protected byte[] serializedPeer;

  /** Contains the second challenge data. */
  protected byte[] challenge2Data;

  /** Contains the third challenge data. */
  protected byte[] challenge3Data;

  /** Indicates the user has been identified by its peer certificate. */
  protected boolean anonymousFlag = false;

  /** This value is used to call an external pluggable authenticator. */
  protected IAuthentication authenticator = null;

  /**
   * Password fallback flag; when set, a non-internal user is rejected and
   * an unknown certificate user is not rejected right away.
   */
  protected boolean fallbackFlag = false;

  /** The password sent by the client, if any. */
  protected byte[] passwordBytes;

  /**
   * Must be set before a tagStep5 mgram is handled, because buildChallenge3 throws
   * EInvalidCipherSuiteException when it is null. Its suite info is added to the third challenge
   * unless it is the Sonic suite.
   */
  protected IPluggableCipherSuite brokerCipherSuite;

  /**
   * Chosen by verifyChallengeResponse: the Sonic suite when the third challenge carries no cipher
   * info, otherwise built from the transformation and digest names that the info carries.
   */
  protected IPluggableCipherSuite localCipherSuite;

  /**
   * @param connection  the connection that is being handshaked.
   */
  ConnectHandshaker(BaseConnection connection)
  {
    super(DebugState.GLOBAL_DEBUG_ON ? ("ConnectHandshaker " + connection) : null);
    this.connection = connection;
    // The certificate is fetched once here. readClientIdentity later takes a user name from it
    // when the client names itself AUTHENTICATED.
    this.peerCertificate = this.connection.getSocket().getPeerCertificate();
    if (debugOn && peerCertificate != null)
    {
      debug("Peer Subject Name is : "+peerCertificate.getSubjectDN());
    }
  }

  /**
   * Returns true if the client is done with the handshake protocol.
   */
  public final boolean isDone()
  {
    return (handshakeState == stateDone);
  }


  /**
   * Advances the handshake by one step per connect mgram. Each case checks the tag byte before
   * changing state, so a wrong tag throws EUnexpectedMgram and an empty payload throws
   * EMgramFormatError, with handshakeState left as it was.
   */
  protected void handleConnectMgram(IMgram mgram)
    throws EInauthenticClient, EInauthenticBroker,
           EUnexpectedMgram, EMgramFormatError, EInvalidCipherSuiteException
  {
    switch (handshakeState)
    {
      case stateStart:
        // A tagStep9 mgram at the start carries only a server message and ends the handshake
        // without any reply.
        if (payloadTypeMatches(mgram, tagStep9))
        {
          serverMessage = readPayloadString(mgram);
          handshakeState = stateDone;
          break;
        }
        // falls through to the client identity step

      case stateAwaitUserReply:
        // Any other first mgram must be the client identity (tagStep3). The flags then pick the
        // next step: wait for a further mgram, start authentication, or acknowledge at once with
        // tagStep8.
        expectPayloadType(mgram, tagStep3);
        readClientIdentity(mgram);
        if (awaitingChallenge)
        {
          handshakeState = stateSendChallenge2;
        }
        else if (authenticatingFlag)
        {
          sendFollowUp();
        }
        else
        {
          sender.send(buildAckMgram());
          handshakeState = stateDone;
        }
        break;

      case stateSendChallenge2:
        // When set, passwordBytes replaces the password user built from the identity. The session
        // key follows it because the encrypt and decrypt helpers copy the key from passwordUser on
        // every call.
        if (passwordBytes != null)
        {
          // Passwords shorter than 14 bytes are hashed before the user is built.
          if (passwordBytes.length < 14)
          {
            passwordBytes = ProgressPasswordUser.doSHA(passwordBytes);
          }
          passwordUser = new ProgressPasswordUser(userName,passwordBytes);
        }
        // A tagStep8 mgram here ends the handshake without challenges, but only if there is no
        // peer session object.
        if (payloadTypeMatches(mgram, tagStep8))
        {
          // Accepted only when there is no peer session object.
          if (peerSessionObject == null)
          {
            handshakeState = stateDone;
          }
          else
          {
            throw new EInauthenticBroker();
          }
        }
        else
        {
          // Otherwise the mgram must carry the encrypted passive nonce (tagStep4). The reply is
          // the second challenge, and the next mgram expected is tagStep6.
          expectPayloadType(mgram, tagStep4);
          handshakeState = stateAwaitChallenge3;
          sender.send(buildChallenge2Response(mgram));
        }
        break;

      case stateAwaitChallenge2:
        // This is the reply to our first challenge. It is verified and answered with the third
        // challenge, which carries the premaster secret.
        expectPayloadType(mgram, tagStep5);
        sender.send(buildChallenge3(mgram));
        handshakeState = stateDone;
        break;

      case stateAwaitChallenge3:
        // Final check of the third challenge. On success, localCipherSuite has been chosen.
        expectPayloadType(mgram, tagStep6);
        verifyChallengeResponse(mgram);
        handshakeState = stateDone;
        break;

      // States without a case, such as stateDone and stateAwaitFinal, accept no connect mgrams.
      default:
        throw new EAssertFailure(prMessageFormat.format
                                 (prAccessor.getString("STR007"),
                                  new Object[] {Integer.toString( handshakeState)}));
    }
  }


  /**
   * Reads the peer version and the connect data from a connect mgram.
   * Returns the connect data.
   */
  protected final ConnectData parseConnectData(IMgram mgram)
    throws EMgramFormatError
  {
    try
    {
      // Skips the tag byte by reading messageLength - 1 bytes from offset 1. For example, a
      // 10-byte message gives 9 bytes of input.
      DataInputStream input =
        new DataInputStream(new ByteArrayInputStream(mgram.getPayload(),1,mgram.getMessageLength()-1));
      peerVersion = input.readInt();
      return ConnectData.getConnectData(input, (short) -1);
    }
    catch (Exception x)
    {
      // Any failure, including a payload too short for the int, is reported as a format error.
      throw new EMgramFormatError
        (prMessageFormat.format(prAccessor.getString("STR008"),
                                new Object[] {x.toString()}));
    }
  }

  private String readPayloadString(IMgram mgram)
    throws EMgramFormatError
  {
    // A message that holds only the tag byte, or nothing at all, yields no server message.
    if (mgram.getMessageLength() <= 1)
    {
      return null;
    }
    try
    {
      ByteArrayInputStream bis = new ByteArrayInputStream(mgram.getPayload(),1,mgram.getMessageLength()-1);
      DataInputStream dis = new DataInputStream(bis);
      // The text uses the DataInput UTF format: a two-byte length followed by modified UTF-8
      // bytes.
      return dis.readUTF();
    }
    catch (Exception x)
    {
      throw new EMgramFormatError(prMessageFormat.format(prAccessor.getString("STR008"), new Object[] {x.toString()}));
    }
  }


  /**
   * An empty payload yields false instead of throwing.
   */
  protected static final boolean payloadTypeMatches(IMgram mgram, int type)
  {
    try {
      return (mgram.getPayload()[0] == type);
    }
    catch (ArrayIndexOutOfBoundsException x) {
      return false;
    }
  }


  /**
   * Unlike payloadTypeMatches, this throws: EUnexpectedMgram on a wrong tag and EMgramFormatError
   * on an empty payload.
   */
  private static void expectPayloadType(IMgram mgram, int type)
        throws EUnexpectedMgram, EMgramFormatError
  {
    try
    {
      if (mgram.getPayload()[0] != type)
      {
        throw new EUnexpectedMgram(mgram);
      }
    }
    catch (ArrayIndexOutOfBoundsException x)
    {
      throw new EMgramFormatError(prAccessor.getString("STR009"));
    }
  }

  /**
   * A certificate-identified user gets the no-auth challenge and the handshake ends. A
   * non-internal user on password fallback is sent tagStep10 and the handshake waits in
   * stateAwaitFinal. Every other user gets the first challenge, and the next mgram must be
   * tagStep5.
   */
  private final void sendFollowUp()
    throws EInauthenticClient, EInauthenticBroker,
           EUnexpectedMgram, EMgramFormatError
  {
    if (anonymousFlag)
    {
       sender.send(buildNoAuthChallenge());
       handshakeState = stateDone;
    }
    else if (fallbackFlag && !passwordUser.isInternalUser())
    {
      // A non-internal user on password fallback gets a rejection message.
      handshakeState = stateAwaitFinal;
      sender.send(buildAuthRejected());
    }
    else {
      handshakeState = stateAwaitChallenge2;
      sender.send(buildChallenge1());
    }
  }


  /**
   * Reads the user name and appId, picks passwordUser and fills desKey. It must run before any
   * session-key encrypt or decrypt, because those copy into the desKey array allocated here.
   */
  private void readClientIdentity(IMgram mgram)
    throws EInauthenticClient, EMgramFormatError
  {
    try
    {
      // The user name starts right after the tag byte, and the appId starts lengthUTF(userName)
      // bytes further on.
      userName = StringUtil.UTFToString(mgram.getPayload(), 1);
      appId = StringUtil.UTFToString(mgram.getPayload(),
                                     1 + StringUtil.lengthUTF(userName));
      // A request for a temporary appId, or the $CONNECTION$ appId, gets a unique name. With the
      // counter at 5, the first becomes TMP_APPID_PREFIX + "5$" and the second becomes
      // TMP_APPID_PREFIX + "5$$CONNECTION$".
      if (appId.equals(SessionConfig.REQUEST_TMP_APPID))
      {
        // cachedClass is filled lazily with this class, so the lock is one Class object shared by
        // all handshakers.
        synchronized ((cachedClass != null) ? cachedClass :
        (cachedClass = loadClass("progress.message.zclient.ConnectHandshaker")))
        {
          appId = SessionConfig.TMP_APPID_PREFIX + tmpAppIdCounter++ + "$";
        }
      } 
      else if (appId.equals("$CONNECTION$"))
      {
	synchronized ((cachedClass != null) ? cachedClass :
        (cachedClass = loadClass("progress.message.zclient.ConnectHandshaker")))
        {
          appId = SessionConfig.TMP_APPID_PREFIX + tmpAppIdCounter++ + "$" + appId;
	}
      }
    }
    catch (Exception x) {
      // Any parse failure, such as a payload too short for both strings, becomes a format error.
      throw new EMgramFormatError(prMessageFormat.format(prAccessor.getString("STR010"), new Object[] {x.toString()}));
    }

    if (authenticatingFlag)
    {
      // A named user is looked up in the user store. If the lookup yields null, the check below
      // rejects the client.
      if (!userName.equals("AUTHENTICATED"))
      {
        passwordUser = (ProgressPasswordUser)userStore.getUser(userName);
      }
      else if (peerCertificate != null)
      {
        // The user is named by the common name of the peer certificate.
        userName = peerCertificate.getSubjectCommonName();
        // For example, a common name a.b.c becomes the user name a$b$c.
        userName = userName.replace('.', '$');
        // A known certificate user needs no password. It gets an empty one plus anonymousFlag,
        // which later selects the no-auth challenge.
        if (userStore.getUser(userName) != null)
        {
          passwordUser = new ProgressPasswordUser(userName,"");
          anonymousFlag = true;
        }
        else
        {
          if (!fallbackFlag) {
            throw new EInauthenticClient();
          }
        }
      }
    }
    else
    {
      // Without authentication, any user name is accepted with an empty password.
      passwordUser = new ProgressPasswordUser(userName,"");
    }
    this.desKey = new byte[8];
    // A null passwordUser, for example from a failed lookup, rejects the client here.
    if (passwordUser == null)
    {
      throw new EInauthenticClient();
    }
    // The test pattern must hold at least 14 bytes, or this copy throws IndexOutOfBoundsException.
    System.arraycopy(passwordUser.getTestPattern(),6,desKey,0,8);
  }


  /**
   * Sends a fresh 16-byte passive nonce, kept for checking the reply, encrypted after the tagStep4
   * byte. 16 is a multiple of 8, so no padding is added.
   */
  protected final IMgram buildChallenge1() throws EInauthenticClient
  {
    passiveNonce = new byte[16];
    ProgressSecureRandom.theSecureRandom().nextBytes(passiveNonce);
    if (debugOn)
    {
      debug("built passive nonce: "+passiveNonce);
    }
    byte[] requestData = new byte[17];
    requestData[0] = tagStep4;
    encryptWithSessionKey(passiveNonce, 0, requestData, 1, 16);
    return MgramFactory.getMgramFactory().
      buildConnectMgram(requestData, 0);
  }


  /**
   * Decrypts the peer's passive nonce and picks an active nonce. It then sends the active nonce
   * (16 bytes) followed by the digest padded to paddedDigestLength, 16 + 24 = 40 bytes, encrypted
   * after the tagStep5 byte.
   */
  private IMgram buildChallenge2Response(IMgram mgram)
    throws EMgramFormatError, EInauthenticClient
  {
    try
    {
      passiveNonce = new byte[16];
      decryptWithSessionKey(mgram.getPayload(), 1, passiveNonce, 0, 16);
    }
    catch (IndexOutOfBoundsException x)
    {
      throw new EMgramFormatError(prAccessor.getString("STR011"));
    }

    activeNonce = new byte[16];
    ProgressSecureRandom.theSecureRandom().nextBytes(activeNonce);

    try {
      // If the peer object cannot be serialized, serializedPeer becomes an empty array and the
      // digest covers only the two nonces.
      serializePeerObject();
    }
    catch (IOException x) {
      SessionConfig.logln(prMessageFormat.format(prAccessor.getString("STR012"), new Object[] {peerSessionObject.toString(), x.toString()}));
      x.printStackTrace();
      serializedPeer = new byte[0];
    }
    // Bytes after the digest, up to paddedDigestLength, stay zero.
    challenge2Data = new byte[16 + paddedDigestLength];
    System.arraycopy(activeNonce, 0, challenge2Data, 0, 16);

    // Compute the digest over both nonces and the serialized peer object.
    IMessageDigest sha = (ISHA) newInstanceOf(shaClassName);
    // The order is passive nonce, active nonce, then serialized peer, matching the check in
    // buildChallenge3.
    sha.add(passiveNonce);
    sha.add(activeNonce);
    sha.add(serializedPeer);
    byte[] digest = sha.digest();
    System.arraycopy(digest, 0, challenge2Data, 16, digest.length);

    if (debugOn)
    {
      debug("built challenge 2 data: "+Hex.toString(challenge2Data));
    }
    byte[] requestData = new byte[challenge2Data.length + 1];
    requestData[0] = tagStep5;
    encryptWithSessionKey(challenge2Data, 0,
                          requestData, 1, challenge2Data.length);
    return MgramFactory.getMgramFactory().
      buildConnectMgram(requestData, 0);
  }

  /**
   * Checks the peer's second challenge. It then sends a new 48-byte premaster secret with a digest
   * and, for a non-Sonic broker suite, the suite info.
   */
  private IMgram buildChallenge3(IMgram mgram)
    throws EInauthenticClient, EInauthenticBroker, EMgramFormatError,
           EInvalidCipherSuiteException
  {
    if (passwordUser==null)
    {
      throw new EInauthenticClient();
    }
    try {
      // The body after the tag must be whole 8-byte blocks. For example, a 41-byte payload gives
      // 40, which passes.
      challenge2Data = new byte[mgram.getPayload().length - 1];
      if (challenge2Data.length % 8 != 0) {
        throw new EMgramFormatError(prAccessor.getString("STR013"));
      }
      decryptWithSessionKey(mgram.getPayload(), 1, challenge2Data,
                            0, challenge2Data.length);
      if (debugOn)
      {
        debug("received challenge 2 data: "+Hex.toString(challenge2Data));
      }
      activeNonce = new byte[16];
      // The peer's active nonce is the first 16 bytes and the digest follows at offset 16. It is
      // compared with a digest recomputed from our own passive nonce, which must still hold the
      // value sent in the first challenge.
      System.arraycopy(challenge2Data, 0, activeNonce, 0, 16);
      try {
        serializePeerObject();
      }
      catch (IOException x) {
        SessionConfig.logln(prMessageFormat.format(prAccessor.getString("STR012"), new Object[] {peerSessionObject.toString(), x.toString()}));
        x.printStackTrace();
        serializedPeer = new byte[0];
      }

      // Compute the digest over both nonces and the serialized peer object.
      IMessageDigest sha = (ISHA) newInstanceOf(shaClassName);
      sha.add(passiveNonce);
      sha.add(activeNonce);
      sha.add(serializedPeer);
      byte[] digest = sha.digest();
      // A mismatch means the peer did not recover our nonce with the same key, so the client is
      // rejected.
      if (!bytesEqualAt(challenge2Data, 16, digest, 0, digest.length))
      {
        throw new EInauthenticClient();
      }

      if (brokerCipherSuite == null)
      {
        throw new EInvalidCipherSuiteException("Unable to find broker side Cipher Suite");
      }

      this.premasterSecret = new byte[48];
      ProgressSecureRandom.theSecureRandom().nextBytes(premasterSecret);

      byte[] cipherInfoBuf = null;

      // With the Sonic suite the body is 48 + 24 = 72 bytes. Otherwise the suite info is padded to
      // a multiple of 8 and appended: for example, 30 info bytes become 32 and the body becomes
      // 104.
      if (brokerCipherSuite.isSonicCipherSuite())
      {
        challenge3Data = new byte[48 + paddedDigestLength];
      } else {
        try
        {
          CipherSuiteInfo currentCipherSuiteInfo = brokerCipherSuite.getCipherSuiteInfo();
          byte[] cipherInfoData = currentCipherSuiteInfo.writeBytes();
          cipherInfoBuf = new byte[cipherInfoData.length+paddingFor(cipherInfoData.length)];
          System.arraycopy(cipherInfoData, 0, cipherInfoBuf, 0, cipherInfoData.length);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          throw new EInvalidCipherSuiteException("Unable to get Broker side cipher information");
        }

        challenge3Data =
          new byte[48 + paddedDigestLength + cipherInfoBuf.length];
      }
      //Common for all cipher suites
      System.arraycopy(premasterSecret, 0, challenge3Data, 0, 48);

      // The second digest covers the active nonce and then the premaster secret, the order
      // verifyChallengeResponse checks.
      sha.add(activeNonce);
      sha.add(premasterSecret);
      byte[] digest2 = sha.digest();
      System.arraycopy(digest2, 0, challenge3Data, 48, digest2.length);
      // Only a non-Sonic suite makes the body longer than 72 bytes, so cipherInfoBuf is non-null
      // here.
      if (challenge3Data.length > (48 + paddedDigestLength))
      {
        System.arraycopy(cipherInfoBuf,
                         0,
                         challenge3Data,
                         48 + paddedDigestLength,
                         cipherInfoBuf.length);
      }

      byte[] requestData = new byte[challenge3Data.length + 1];
      requestData[0] = tagStep6;
      encryptWithSessionKey(challenge3Data, 0, requestData, 1, challenge3Data.length);
      return MgramFactory.getMgramFactory().buildConnectMgram(requestData, 0);
    }
    catch (IndexOutOfBoundsException x)
    {
      // A short or malformed payload that overruns an array is reported as a format error.
      throw new EMgramFormatError(prAccessor.getString("STR013"));
    }
  }


  /**
   * Uses the same layout as the third challenge, but index bytes 0..19 fill the digest slot. A
   * certificate-identified user is never sent a first challenge, so there are no nonces to digest.
   */
  private IMgram buildNoAuthChallenge()
    throws EInauthenticClient, EInauthenticBroker, EMgramFormatError
  {
    try
    {
      this.premasterSecret = new byte[48];
      ProgressSecureRandom.theSecureRandom().nextBytes(premasterSecret);

      challenge3Data = new byte[48 + paddedDigestLength];

      System.arraycopy(premasterSecret, 0, challenge3Data, 0, 48);
      // Index bytes take the place of the digest here.
      byte[] indexData = makeIndexBytes(20);
      System.arraycopy(indexData, 0, challenge3Data, 48, indexData.length);

      byte[] requestData = new byte[challenge3Data.length + 1];
      requestData[0] = tagStep6;
      encryptWithSessionKey(challenge3Data, 0, requestData, 1, challenge3Data.length);
      return MgramFactory.getMgramFactory().buildConnectMgram(requestData, 0);
    }
    catch (IndexOutOfBoundsException x)
    {
      throw new EMgramFormatError(prAccessor.getString("STR013"));
    }
  }


  /**
   * Indicates to client authentication failed.
   */
  private final IMgram buildAuthRejected()
  {
    // The rejection is a one-byte payload holding only tagStep10.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    baos.write(tagStep10);
    return MgramFactory.getMgramFactory().
      buildConnectMgram(baos.toByteArray(),0);
  }


  /**
   * Returns a byte array:  a[i] == i, for all i.
   */
  protected final byte[] makeIndexBytes(int size)
  {
    byte[] data = new byte[size];
    for (int i = 0; i < size; i++)
    {
      data[i] = (byte) i;
    }
    return data;
  }

  /**
   * Checks a received third challenge and chooses localCipherSuite from any cipher info that
   * follows the 72-byte fixed part.
   */
  private void verifyChallengeResponse(IMgram mgram)
    throws EInauthenticClient, EInauthenticBroker, EMgramFormatError, EInvalidCipherSuiteException
  {
    if (passwordUser == null)
    {
      throw new EInauthenticClient();
    }

    try {
      // The body must be whole 8-byte blocks, and the fixed part needs at least 72 bytes.
      challenge3Data = new byte[mgram.getPayload().length - 1];
      if (challenge3Data.length % 8 != 0) {
        throw new EMgramFormatError(prAccessor.getString("STR016"));
      }
      decryptWithSessionKey(mgram.getPayload(), 1, challenge3Data, 0, challenge3Data.length);

      premasterSecret = new byte[48];
      System.arraycopy(challenge3Data, 0, premasterSecret, 0, 48);

      IMessageDigest sha = (ISHA) newInstanceOf(shaClassName);
      byte[] indexData = null;
      // An AUTHENTICATED client expects index bytes, matching buildNoAuthChallenge. Any other
      // client expects the digest of the active nonce and the premaster secret.
      if (userName.equals("AUTHENTICATED"))
      {
        indexData = makeIndexBytes(20);
      }
      else
      {
        sha.add(activeNonce);
        sha.add(premasterSecret);
        indexData = sha.digest();
      }
      // A mismatch means the sender did not produce the expected digest, so the broker is
      // rejected.
      if (!bytesEqualAt(indexData, 0, challenge3Data, 48, indexData.length))
      {
        throw new EInauthenticBroker();
      }

      // The packet holds the digest, optionally followed by cipher suite information.
      CipherSuiteInfo cipherSuiteInfo = null;
      try
      {
        // Everything past 72 bytes, padding included, is read as cipher suite info.
        if (challenge3Data.length > (48 + paddedDigestLength))
        {
          cipherSuiteInfo = new CipherSuiteInfo();
          //Cipher info present
          byte[] cipherBuf = new byte[challenge3Data.length - (48 + paddedDigestLength)];
          System.arraycopy(challenge3Data,
                           48 + paddedDigestLength,
                           cipherBuf,
                           0,
                           cipherBuf.length);
          cipherSuiteInfo.readBytes(cipherBuf);
        }
        if (cipherSuiteInfo == null)
        {
          // When no info is present, the default Sonic suite is used.
          localCipherSuite = SonicCipherSuite.getInstance();

        } else
        {
          // Entry 0 of both the transformation and the digest must have at least three values,
          // with a non-blank third. For example, a transformation with only two values throws
          // EInvalidCipherSuiteException.
          String[] cipherValues = cipherSuiteInfo.getTransformation(0);
          if (cipherValues == null || cipherValues.length < 3 ||
              (cipherValues[2] == null ||
              (cipherValues[2].trim().length() == 0)))
          {
            throw new EInvalidCipherSuiteException("Invalid cipher transformation. Default not found");
          }

          String[] digestInfo = cipherSuiteInfo.getDigest(0);
          if (digestInfo == null || digestInfo.length < 3
              || digestInfo[2] == null || digestInfo[2].trim().length() == 0) {
            throw new EInvalidCipherSuiteException("Invalid digest. Default not found");
          }
          localCipherSuite =
            AbstractCipherSuite.getCipherSuiteInstance(cipherValues[0],
                                                       cipherValues[1],
                                                       cipherValues[2],
                                                       digestInfo[0],
                                                       digestInfo[1],
                                                       digestInfo[2]);
        }
      }
      catch (IOException e)
      {
        e.printStackTrace();
        throw new EInvalidCipherSuiteException("Unable to read cipher suite information received. " + e.getMessage());
      }
      catch (IndexOutOfBoundsException e)
      {
        e.printStackTrace();
        throw new EInvalidCipherSuiteException("Unable to read cipher suite information received. " + e.getMessage());
      }
    }
    catch (IndexOutOfBoundsException x)
    {
      throw new EMgramFormatError(prAccessor.getString("STR016")+" "+x.getMessage());
    }
    catch (EInvalidCipherSuiteException excep)
    {
       throw excep;
    }
  }


  /**
   * A single tagStep8 byte acknowledges the identity with no challenges.
   */
  protected final IMgram buildAckMgram()
  {
    byte[] requestData = new byte[1];
    requestData[0] = tagStep8;
    return MgramFactory.getMgramFactory().
      buildConnectMgram(requestData, 0);
  }

  /**
   * Compares size bytes. If either range runs past its array, the result is false instead of an
   * exception; a size of zero compares equal.
   */
  protected boolean bytesEqualAt(byte[] a, int aOffset,
                                 byte[] b, int bOffset,
                                 int size)
  {
    try
    {
      for (int i = 0; i < size; i++)
      {
        if (a[i+aOffset] != b[i+bOffset]) {
          return false;
        }
      }
      return true;
    }
    catch (IndexOutOfBoundsException x)
    {
      return false;
    }
  }


  /**
   * Uses Java serialization. A null peer object still yields a few bytes (the stream header and a
   * null marker), so the digest always gets input from it.
   */
  private void serializePeerObject()
    throws IOException
  {
    ByteArrayOutputStream memoryStream = new ByteArrayOutputStream();
    ObjectOutputStream objectOut = new ObjectOutputStream(memoryStream);
    objectOut.writeObject(peerSessionObject);
    serializedPeer = memoryStream.toByteArray();
  }


  /**
   * Copies the key again from the current passwordUser on every call, so a replaced password user
   * takes effect. desKey must already be allocated by readClientIdentity. Mode 1 is used for
   * encryption and mode 2 for decryption.
   */
  protected final void encryptWithSessionKey(byte[] inData,
                                             int inOff,
                                             byte[] outData,
                                             int outOff,
                                             int length)
    throws EInauthenticClient
  {
    if (passwordUser == null)
    {
      throw new EInauthenticClient();
    }
    System.arraycopy(passwordUser.getTestPattern(), 6, desKey, 0, 8);
    IDES des = (IDES) newInstanceOf(desClassName);
    des.init(1, desKey);
    des.doFinal(inData, inOff, length, outData, outOff);
  }

  /**
   * Like decryptWithSessionKey, but takes a caller-supplied key and does no passwordUser check.
   */
  protected final void decryptWithGivenKey(byte[] inData,
                                           int inOff,
                                           byte[] outData,
                                           int outOff,
                                           int length,
                                           byte[] decryptKey)
    throws EInauthenticClient
  {
    IDES des = (IDES) newInstanceOf(desClassName);
    des.init(2, decryptKey);
    des.doFinal(inData, inOff, length, outData, outOff);
  }


  protected final void encryptWithGivenKey(byte[] inData,
                                           int inOff,
                                           byte[] outData,
                                           int outOff,
                                           int length,
                                           byte[] encryptKey)
    throws EInauthenticClient
  {
    IDES des = (IDES) newInstanceOf(desClassName);
    des.init(1, encryptKey);
    des.doFinal(inData, inOff, length, outData, outOff);
  }


  /**
   * Mirror of encryptWithSessionKey, using mode 2.
   */
  private void decryptWithSessionKey(byte[] inData,
                                     int inOff,
                                     byte[] outData,
                                     int outOff,
                                     int length)
    throws EInauthenticClient
  {
    if (passwordUser == null)
    {
      throw new EInauthenticClient();
    }
    System.arraycopy(passwordUser.getTestPattern(), 6, desKey, 0, 8);
    IDES des = (IDES) newInstanceOf(desClassName);
    des.init(2, desKey);
    des.doFinal(inData, inOff, length, outData, outOff);
  }

  /**
   * Returns the bytes needed to reach the next multiple of 8: 20 gives 4, 16 gives 0, 30 gives 2.
   */
  protected static final int paddingFor(int dataLength)
  {
    int paddingLength = 0;
    int n = dataLength % 8;
    if (n > 0)
    {
      paddingLength = 8 - n;
    }
    return paddingLength;
  }


  /**
   * Creates the object through its no-argument constructor. Any failure, such as a missing class,
   * becomes an EAssertFailure.
   */
  protected Object newInstanceOf(String className)
  {
    try
    {
      return Class.forName(className).newInstance();
    }
    catch (Exception x)
    {
      throw new EAssertFailure(x.toString());
    }
  }


  protected final String blankString(int len)
  {
    // Always returns the empty string.
    return "";
  }

  /**
   * Filled lazily with this class and used as the lock for the appId counter.
   */
  static Class cachedClass = null; 

  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException x)
    {
      // A missing class is reported as NoClassDefFoundError.
      throw new NoClassDefFoundError(x.getMessage());
    }
  }
}
