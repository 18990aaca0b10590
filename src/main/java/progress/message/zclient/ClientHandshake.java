package progress.message.zclient;

import com.bradetec.security.pcs.AbstractCipherSuite;
import com.bradetec.security.pcs.CipherSuiteInfo;
import com.bradetec.security.pcs.EInvalidCipherSuiteException;
import com.bradetec.security.pcs.IPluggableCipherSuite;
import com.bradetec.security.pcs.SonicCipherSuite;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import progress.message.client.Credentials;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInauthenticClient;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;

/**
 * This class implements the client side handshake between a client and 
 * broker.
 * <ul>
 * <li>The {@link #checkBrokerVersion} method is a static method that
 *      validates that the client and broker are of compatible software
 *      versions.
 * <li>The {@link #buildSuiteSelectMgram} method is a static method that
 *      creates an mgram which tells the broker which cipher suite the
 *      client accepts.
 * <li>The {@link #buildFlagsMgram} method is a static method that
 *      creates an mgram with connection flags information for the broker.
 * <li>The {@link #isAuthResponse} method is a static method that
 *      tests whether a connect mgram is an auth response or not.
 * <li>The {@link #beginHandshake} method is an instance method that
 *      starts the authentication handshake.
 * <li>The {@link #handleConnectMgram} method is an instance method 
 *      that continues the handshake with the mgrams received from the
 *      broker.
 * </ul>
 */
final class ClientHandshake extends ConnectHandshaker {

   /**
    * Constructs the client handshaker.
    * @param connection the connection which carries out the client handshake
    *        activity.
    */
   ClientHandshake(BaseConnection connection) {
      super(connection);
   }

   /**
    * Check to ensure that the mgram represents a compatible server
    * response.
    *
    * @return <code>true</code> if the mgram is a version response with
    * a matching version; <code>false</code> if it is no version response.
    * @throws EBrokerVersionMismatch if the broker version does not match
    */
   static final boolean checkBrokerVersion(IMgram mgram)
      throws EBrokerVersionMismatch {
      
      // A version response carries the broker version in payload byte 1, which must be 25. A
      // payload too short to hold that byte is reported as a version mismatch rather than an index
      // error.
      if (payloadTypeMatches(mgram, (byte) 2)) {
         try {          
            if (mgram.getPayload()[1] != 25) 
               throw new EBrokerVersionMismatch(
                  mgram.getPayload()[1],
                  25);
            return true;
         }
         catch (ArrayIndexOutOfBoundsException ouch) {            
            throw new EBrokerVersionMismatch(
               23,
               25);
         }
      }
      else {
         return false;
      }
   }
   
   /**
    * Check to determine whether the mgram represents a controller service
    * response that is for auth.  This allows the caller to
    * differentiate between auth responses and other controller
    * service responses -- but not verify its correctness.
    *
    * @return	<code>true<code> if is an auth related response.
    */
   static final boolean isAuthResponse(IMgram mgram) {
      return payloadTypeMatches(mgram, (byte) 7);
   }

   /**
    * Continue a handshake using a connect mgram received from the
    * server.  Mgrams not expected in the current state are handed to
    * the superclass.
    */
   public final void handleConnectMgram(IMgram mgram)
      throws EInauthenticClient, EInauthenticBroker, EUnexpectedMgram,
      EMgramFormatError, EInvalidCipherSuiteException
   {
      switch (handshakeState) {        
         case 2: // waiting for the first challenge
            // The password is sent only after the broker's first challenge (type 10) arrives.
            if (payloadTypeMatches(mgram, (byte) 10)) {
               if (passwordBytes == null)
                  throw new EInauthenticClient();
               handshakeState = 7;
               sender.send(buildPasswordMgram());
            }
            else // treat as an unexpected mgram
               super.handleConnectMgram(mgram);
            break;

         case 7: // password sent, waiting for the broker's reply
            if (payloadTypeMatches(mgram, (byte) 12)) {
               // Verification runs before the state change, so if it throws, the state stays at 7.
               verifyBrokerReply(mgram, passwordBytes);
               handshakeState = 5;
            } else {
               // Any other mgram while waiting for the reply moves to state 8 without raising.
               handshakeState = 8;
            }
            break;
         default: 
            // treat as an unexpected mgram
            super.handleConnectMgram(mgram);
            break;
     }
   }



   /**
    * Builds a PCS cipher suite select mgram which advertises a
    * single cipher suite which is accepted by the client.
    *
    * @param acceptedCipherSuite A byte constant which
    *        represents the accepted cipher suite.
    * @return A mgram to be sent which flags the broker that the client
    *         accepts the cipher suite denoted by 
    *         <code>acceptedCipherSuite</code>
    */
   static final IMgram buildSuiteSelectMgram(byte acceptedCipherSuite) {
      // Payload layout: byte 0 is 1 and byte 1 is the accepted suite.
      byte[] bytes = new byte[2];
      bytes[0]     = 1;
      bytes[1]     = acceptedCipherSuite;
      return MgramFactory.getMgramFactory().buildConnectMgram(bytes, 0);
   }

   /**
    * Builds a PCS flags mgram which informs the broker of the
    * encryption, clientID, and compression settings of the client.
    *
    * @param acceptedCipherSuite A byte constant which
    *        represents the accepted cipher suite.
    * @param encryptionOn <code>true</code> if and only if the client
    *        intends to enable encryption for the connection
    * @param useClientID <code>true</code> if and only if the client
    *        wishes to set a clientId for the connection
    * @param compressionOn  <code>true</code> if and only if the client
    *        intends to enable compression for the connection
    * @param clientId <code>null</code> or the clientId to set for the
    *        connection. It is only written if <code>useClientID</code>
    *        is <code>true</code>.
    * @return A mgram to be sent which carries the flags and
    *         <code>acceptedCipherSuite</code>
    * @throws IOException  if internal conversion error occurs
    * 
    */
   static final IMgram buildFlagsMgram(
      byte acceptedCipherSuite, 
      boolean encryptionOn,
      boolean useClientID,
      boolean compressionOn,
      String clientId) throws IOException {
     
      // Payload layout: 1, the suite byte, a 2-byte big-endian flag set, then optionally the
      // client ID as a length-prefixed modified UTF-8 string. For example, with encryption and
      // compression on and no client ID, the flags are 6 and the payload is 4 bytes. If
      // useClientID is set with a null clientId, bit 1 is still set but no string is written.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.write(1);
      out.write(acceptedCipherSuite);
      short flagBitSet = (short)0;
      if (useClientID) {
         flagBitSet |= 1;          
      }
      if (encryptionOn) {
         flagBitSet |= 2;
      }
      if (compressionOn) {
         flagBitSet |= 4;
      }
      out.writeShort(flagBitSet);
      if (useClientID && clientId != null) {
         // writeUTF throws UTFDataFormatException if the encoded ID exceeds 65535 bytes.
         out.writeUTF(clientId);
      }      
      out.flush();
      return MgramFactory.getMgramFactory().buildConnectMgram(
         bytes.toByteArray(), 0);
      
   }

   /**
    * Starts the client-broker handshake by sending the login mgram and
    * setting the handshake state.  The handshake is continued by
    * {@link #handleConnectMgram}.
    *
    * @param useClientID stored as the awaiting challenge flag
    * @param compressionOn stored as the authenticating flag
    * @throws IOException 
    *         if socket I/O error occurs
    * 
    */
   final void beginHandshake(
      boolean useClientID, 
      boolean compressionOn) throws IOException 
   {
      Connection connection = (Connection) this.connection;
      Credentials credentials = connection.getCredentials();
      // These must be filled before buildLoginMgram, which reads passwordUser and appId. When a
      // peer certificate is present, userName must not be null.
      userName = credentials.getName();
      passwordBytes = credentials.getTransformedPassword();

      // A certificate-authenticated user gets an empty password.
      if (peerCertificate != null && 
            userName.equals("AUTHENTICATED")) {
         passwordUser = new ProgressPasswordUser(userName, "");
      }
      else if (passwordBytes != null && userName != null){
         passwordUser = new ProgressPasswordUser(userName, passwordBytes);
      }
      else {
         //no transformed password - use the plain password
         passwordUser = new ProgressPasswordUser(
            userName, credentials.getPassword(), true);
      }

      appId = connection.getApplicationId();
      awaitingChallenge = useClientID;
      sender = connection.getSender();
      pendingFlag = true;
      authenticatingFlag = compressionOn;
      peerSessionObject = connection.getSocket().getCertificate();
      desKey = new byte[8];
      
      sender.send(buildLoginMgram());
     
      // useClientID takes precedence over compressionOn. Only the useClientID path waits for a
      // broker challenge, while the others send their next mgram immediately.
      if (useClientID) {

         if (peerCertificate != null && 
               userName.equals("AUTHENTICATED")) {
            // The certificate path goes straight to state 4 without waiting for a password
            // challenge.
            handshakeState = 4;
         }
         else {
            // wait for the first challenge
            handshakeState = 2;
         }
         
      } else if (compressionOn) {
         
         handshakeState = 3;
         sender.send(buildChallenge1());
      } else {
         handshakeState = 5;
         sender.send(buildAckMgram());
      }
   }


   /**
    * Builds a connection login mgram that is sent to the broker in order to
    * start a client to broker handshake.
    */
   private IMgram buildLoginMgram() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Login payload: code 3, then the user name and application ID as writeUTF strings. Neither
      // may be null.
      out.writeByte(3);
      out.writeUTF(passwordUser.getName());
      out.writeUTF(appId);
      return MgramFactory.getMgramFactory().buildConnectMgram(
         bytes.toByteArray(), 0);
   }       

   /**
    * Builds the mgram carrying the password which is sent to the
    * broker for authentication.
    * 
    */
   private final IMgram buildPasswordMgram() {
      if (passwordBytes == null) {
         new Exception(
            "ERROR - password for Authentication SPI usage is null")
            .printStackTrace();
      }

      ByteArrayOutputStream bytes	= new ByteArrayOutputStream();
      try {
         // Payload: code 11, a 4-byte big-endian length, then the password bytes.
         bytes.write(11);
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(passwordBytes.length);
         out.write(passwordBytes);      
         out.flush();
         out.close();
      } catch(IOException ie) {
         ie.printStackTrace();
      }
      return MgramFactory.getMgramFactory().buildConnectMgram(
         bytes.toByteArray(), 0);
   }
   
   /**
    * Takes a reply Mgram in response to a password, and verifies that
    * the broker knows the same password as this connection's creator.
    * 
    * Stores the premaster secret and the cipher suite to use.
    *
    * @param mgram Mgram in response to a password, presumably a broker 
    *        response
    * @param reducedPassword password bytes of the client
    * @exception EInauthenticClient Client is not authenticated by broker
    * @exception EInauthenticBroker Broker is not authenticated by client
    * @exception EMgramFormatError Mgram has unexpected format
    * @exception EInvalidCipherSuiteException Exception occurred while dealing
    *            with cipher suite
    */
   private void verifyBrokerReply(IMgram mgram, byte[] reducedPassword) 
      throws EInauthenticClient, EInauthenticBroker, EMgramFormatError,
      EInvalidCipherSuiteException {
      
      if (passwordUser == null) {
         throw new EInauthenticClient();
      }

      // The new array is zero-filled, so the padding bytes after the password are 0. This padded
      // password is the decryption key.
      byte[] paddedPassword = new byte[reducedPassword.length + 
         paddingFor(reducedPassword.length)];
      System.arraycopy(reducedPassword, 0, paddedPassword, 0,
         reducedPassword.length);
      
      int payloadOffset = 1; //skip the 1-byte code at offset 0
      try {      
        // The payload must hold at least the 48-byte secret and the digest. A shorter one fails in
        // arraycopy and surfaces as EMgramFormatError from the outer catch.
        challenge3Data	= new byte[mgram.getPayload().length - payloadOffset];
        //The data after the code must be divisible by 8
        if (challenge3Data.length % 8 != 0) 
          throw new EMgramFormatError(prAccessor.getString("STR016"));

        //Decrypt the bytes received from the broker
        byte[] payload = mgram.getPayload();	            
        decryptWithGivenKey(payload, payloadOffset, challenge3Data, 0, 
           challenge3Data.length, paddedPassword);

        //The password is padded to have length divisible by 8
        byte[] clientDigest = new byte[reducedPassword.length + 
           paddingFor(reducedPassword.length)];
        System.arraycopy(reducedPassword, 0, clientDigest, 0,
           reducedPassword.length);
        
        //extract the secret from the received challenge3Data - first 48 bytes
        premasterSecret = new byte[48];
        // Decrypted layout: bytes 0–47 are the premaster secret and bytes 48–67 the 20-byte
        // digest. Optional cipher suite info follows after 48 + paddedDigestLength.
        System.arraycopy(challenge3Data, 0, premasterSecret, 0, 
           48);
        
        byte[] digest = new byte[20];
        try {
           //reflection used to load the SHA class
           ISHA sha = (ISHA)Class.forName(
              "progress.message.crypto.SHA").newInstance();
           sha.add(premasterSecret);
           sha.add(clientDigest);          
           digest = sha.digest();          
        }
        catch (Exception ex){
           ex.printStackTrace();
        }
        // The broker proves it knows the password. The SHA digest of the secret plus the padded
        // password must equal the bytes it sent at offset 48.
        if (!bytesEqualAt(
               digest, 0, challenge3Data, 
               48, digest.length))
           throw new EInauthenticBroker();

        // retrieve the cipher suite info if it exists

        CipherSuiteInfo csi = null;

        try {
          
           // Only bytes beyond the padded digest are cipher suite info. If there are none, the
           // default suite is used.
           if (challenge3Data.length > 
                 48 + paddedDigestLength) {
              csi = new CipherSuiteInfo();
              int oft = 48 + paddedDigestLength;
              int len = challenge3Data.length - oft;
              byte[] csiBytes = new byte[len];
              System.arraycopy(challenge3Data, oft, csiBytes, 0, len);
              csi.readBytes(csiBytes);
           }

           // if cipher suite negotiation not specified by broker
           // use the default cipher suite
           if (csi == null) { 
              localCipherSuite = SonicCipherSuite.getInstance();              
           }
           else { 
              IPluggableCipherSuite pcs = null;

              // try to use the default cipher transformation
              String[] ct1 = csi.getTransformation(0); 
              // Entry 0 of both the transformation and the digest needs at least three strings
              // with a non-blank third. Each passes as its three parts.
              if (ct1 == null || 
                    ct1.length < 3 || 
                    ct1[2] == null || ct1[2].trim().length() == 0) {
                 throw new EInvalidCipherSuiteException(
                    "Invalid cipher transformation. Default not found");
              }

              // try to use the default digest
              String[] d = csi.getDigest(0);
              if (d == null || d.length < 3 ||
                    d[2] == null || d[2].trim().length() == 0) {
                 throw new EInvalidCipherSuiteException(
                    "Invalid digest. Default not found");
              }
              
              localCipherSuite = 
              AbstractCipherSuite.getCipherSuiteInstance(
                 ct1[0], ct1[1], ct1[2], d[0], d[1], d[2]); 
           }
        }
        catch (IOException ioex) {
           ioex.printStackTrace(); 
           throw new EInvalidCipherSuiteException(
              "Unable to read cipher suite information received. " 
              + ioex.getMessage());
        } catch (IndexOutOfBoundsException iob) {
           iob.printStackTrace();
           throw new EInvalidCipherSuiteException(
              "Unable to read cipher suite information received. " 
              + iob.getMessage());
        }
      }
      catch (IndexOutOfBoundsException ex) {
         throw new EMgramFormatError(prAccessor.getString("STR016")); 
      }
   }


   /**
    * In this class the value is set only by verifyBrokerReply.
    */
   public IPluggableCipherSuite getClientSideCipherSuiteInfo() {
      return localCipherSuite;
   }

}
