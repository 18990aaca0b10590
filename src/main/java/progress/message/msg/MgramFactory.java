/*
 * Creates message objects (IMgram) and version-specific converters for them. One lazily created
 * instance holds a single MgramCreator, and most instance methods pass their arguments straight to
 * it. Those methods either read an mgram from a stream or byte array, or build a protocol mgram
 * such as a ping, version, transaction, queue, failover or in-doubt-resolution message. The ack
 * builders call static MgramCreator methods instead, and the shorter overloads fill in fixed
 * defaults before delegating. The static getMgramConverter chooses a converter by protocol version
 * and loads any version other than the current one by class name at run time.
 */
package progress.message.msg;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import progress.message.client.EUnsupportedMgramException;
import progress.message.client.prAccessor;
import progress.message.msg.v25.MgramCreator;
import progress.message.resources.prMessageFormat;
import progress.message.xa.XidImpl;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.FastVector;
import progress.message.zclient.IStateEvent;

public class MgramFactory
{

    /**
     * Set once in the private constructor and reused by every instance builder that delegates to
     * it, so all those mgrams come from the same MgramCreator.
     */
    private MgramCreator mgramCreator = null;
    private static MgramFactory instance = null;

    private MgramFactory() 
    {        
        mgramCreator =  new  MgramCreator();
    }  
    
    public static MgramFactory getMgramFactory()
    {
        // The instance is made on the first call and the same object is returned on every later
        // call.
        if (instance == null) 
        {
            instance = new MgramFactory();
        }
        return instance;
    }
    
    /**
     * This method returns a MgramConverter instance responsible for serialization 
     * and deserialization of IMgram instances.
     * 
     * @param version - The version of the MgramConverter to return
     * @return - A specific version of a MgramConverter
     * @throws EUnsupportedMgramException - An MgramConverter of the version desired does not exist
     */
    public static IMgramConverter getMgramConverter (int version) throws EUnsupportedMgramException
    {        
        //
        // Theres no need to require reflection
        // if the MgramVersion is the same size as the currently supported version.
        //
        if (version == MgramConstants.CURR_VERSION)
            return new MgramCreator();
        else
        {
            //
            // This allows for the support of previous versions.
            // Just add a new MgramConverter with the correct version 
            // no need to change the MgramFactory
            //
            IMgramConverter mcvt = null;
            try 
            {
               // Appends the version number to a fixed class name, so version 24 loads
               // progress.message.msg.v25.MgramConverter24. The cast sits inside the try, so a
               // class that is not an IMgramConverter is reported the same way as one that cannot
               // be found or instantiated.
               mcvt = (IMgramConverter)Class.forName("progress.message.msg.v25.MgramConverter"+version).newInstance();
            }
            catch (Exception e)
            {         
                // Any exception from loading, instantiating or casting becomes an
                // EUnsupportedMgramException. Its text comes from the UNSUPPORTED_MGRAM resource,
                // with the version as the single format argument, so version 7 is substituted as
                // "7".
                String estr = prAccessor.getString("UNSUPPORTED_MGRAM");
                String []args = {""+version};
                estr = prMessageFormat.format(estr, args);
                throw new EUnsupportedMgramException(estr);
            }      
            // Each call builds a new converter and nothing is cached, so repeated lookups of an
            // older version repeat the reflective load. The CURR_VERSION branch likewise returns a
            // new MgramCreator rather than the singleton's shared one.
            return mcvt;
        }
    }

    /**
     * Reads one mgram from the stream; version-mismatch and format errors come straight from
     * MgramCreator without being wrapped.
     */
    public IMgram createMgram(InputStream is)
    throws IOException, EMgramVersionMismatch, EMgramFormatError    
    {
    	return mgramCreator.createMgram(is);
    }
    
    public IMgram createMgram(boolean fromClient)
    {
        return mgramCreator.createMgram(fromClient);
    }

    public IMgram createMgram(byte buf[])
    throws IOException, EMgramVersionMismatch, EMgramFormatError    	
    {
        return mgramCreator.createMgram(buf);
    }

    /**
     * The ack builders use static MgramCreator methods rather than the shared instance, so they do
     * not depend on the singleton's creator.
     */
    public IMgram buildAck(long seqnum, long connId, short dnrReason, int priority)
    {
        return MgramCreator.buildAck(seqnum, connId, dnrReason, priority);
    }

    public IMgram buildAck(long seqnum, short dnrReason, int priority)
    {
        // Passes -1 as the connection id, for callers that have none.
        return MgramCreator.buildAck(seqnum, -1, dnrReason, priority);
    }
    
    public IMgram buildAck(long sn, short dnrReason, boolean isBatch, long bsnl, boolean isBsnl, int ackType, int priority)
    {
        // Same as the full overload below, but with -1 as the connection id.
        return MgramCreator.buildAck(sn, -1, dnrReason, isBatch, bsnl, isBsnl, ackType, priority);        
    }
    
    public IMgram buildAck(long sn, long cid, short dnrReason, boolean isBatch, long bsnl, boolean isBsnl, int ackType, int priority)
    {
        return MgramCreator.buildAck(sn, cid, dnrReason, isBatch, bsnl, isBsnl, ackType, priority);        
    }
        
    public IMgram buildQAck(long sn, long cid, short dnrReason, boolean isBatch
                            , long bsnl, boolean isBsnl, int ackType, int priority)
    {
        // Queue acks, unlike plain acks, go through the shared instance.
        return mgramCreator.buildQAck(sn, cid, dnrReason, isBatch, bsnl, isBsnl, ackType, priority);
    }
    
    public IMgram buildQAck(long sn, short dnrReason, int priority)
    {
        // Fills in defaults before delegating: connection id -1, not a batch, bsnl 0 and not
        // flagged as a bsnl, and ack type 0.
        return mgramCreator.buildQAck(sn, -1, dnrReason, false, 0, false, 0, priority);        
    }

    public IMgram buildQueueGetRequestMgram(boolean implicitAcks, int transID, short scrID, int priority, String queueName)
    {
        return mgramCreator.buildQueueGetRequestMgram(implicitAcks, transID, scrID, priority, queueName);
    }
    
    public IMgram buildQueueOpenRemoteReceiverMgram(boolean implicitAcks, int serverID, String remoteQueueName, String remoteHostPort)
    {
        return mgramCreator.buildQueueOpenRemoteReceiverMgram(implicitAcks, serverID, remoteQueueName, remoteHostPort);
    }
    
    public IMgram buildQueueCloseRemoteReceiverMgram(boolean implicitAcks, int serverID, String remoteQueueName, String remoteHostPort)
    {
        return mgramCreator.buildQueueCloseRemoteReceiverMgram(implicitAcks, serverID, remoteQueueName, remoteHostPort);
    }
    
    public IMgram buildPingRequest(byte[] data, int priority)
    {
        return mgramCreator.buildPingRequest(data, priority);
    }

    public IMgram buildPingReply(IMgram pingRequest)
    {
        return mgramCreator.buildPingReply(pingRequest);        
    }
    
    public IMgram buildDisconnectRequest(int reason, boolean isInternal)
    {
        return mgramCreator.buildDisconnectRequest(reason, isInternal);
    }
    
    public IMgram buildFlowControlMgram(byte val, int priority)
    {
        return mgramCreator.buildFlowControlMgram(val, priority);
    }

    public IMgram buildVersionMgram(int priority, byte specifiedVersion)
    {
            // Single-version form; the overload below also sends a minimum version.
            return mgramCreator.buildVersionMgram(priority, specifiedVersion);
    }
    
    public IMgram buildVersionMgram(int priority, byte specifiedMinVersion, byte specifiedVersion)
    {        
            return mgramCreator.buildVersionMgram(priority, specifiedMinVersion, specifiedVersion);        
    }

    public IMgram buildVersionMgram(int priority)
    {
            // Advertises the current protocol version, CURR_VERSION (25), as the specified
            // version.
            return buildVersionMgram(priority, 
                                     MgramConstants.CURR_VERSION);
    }

    public IMgram buildConnectMgram(byte []specifiedFields, int priority)
    {
        return mgramCreator.buildConnectMgram(specifiedFields, priority);
    }

    public IMgram buildErrorMgram(int priority, int errKey, IMgram relatedMgram, int maxProtocolVersion)
    {
        return mgramCreator.buildErrorMgram(priority, errKey, relatedMgram, maxProtocolVersion);
    }
    
    public IMgram buildTxnRequest(boolean commit, int reqType, int priority, long sessionType, int clientID)
    {
        return mgramCreator.buildTxnRequest(commit, reqType, priority, sessionType, clientID);
    }
    
    public IMgram buildTxnReply(short status, int reqType, int priority, int clientID)
    {
        return mgramCreator.buildTxnReply(status, reqType, priority, clientID);
    }

    /**
     * This builds an extended transaction request: one which can carry multiple resources. 
     * @return Structure of IMgram.
     */
    public IMgram buildExtendedTxnRequest(boolean commit, int reqType, int priority, long sessionType, int clientID, XidImpl xid, int mPCClientID)
    {
        // Unlike buildTxnRequest, this overload also carries an XidImpl and a second client id,
        // mPCClientID.
        return mgramCreator.buildExtendedTxnRequest(commit, reqType, priority, sessionType, clientID, xid, mPCClientID);
    }
     
    public IMgram buildDisconnectReply(int priority, boolean immediateClose)
    {
        return mgramCreator.buildDisconnectReply(priority, immediateClose);
    }
    
    public IMgram buildGRConvertMgram(long sn, long connId, int dnrReason, long expirationTime)
    {
    	return mgramCreator.buildGRConvertMgram(sn, connId, dnrReason, expirationTime);
    }
    
    public IMgram buildIBConvertMgram(long sn, int permission)
    {
    	return mgramCreator.buildIBConvertMgram( sn, permission);
    }
    public IMgram  buildFailoverStatusNotification(int ackRequired, String routeDestinationIds[])
    {
    	return mgramCreator.buildFailoverStatusNotification(ackRequired, routeDestinationIds);
    }

    /**
     * Returns a List of mgrams rather than a single mgram. The three flags and all four id lists
     * are handed over unchanged, so any pairing or splitting of the lists happens in MgramCreator.
     */
    public List buildIDRMgramList
    (boolean connClosed
     , boolean stateUnknown
     , boolean needConvToXA
     , List connectionIDs
     , List transactionIDs
     , List clientIDs
     , List xids)
    {
        return mgramCreator.buildIDRMgramList
            (connClosed
             , stateUnknown
             , needConvToXA
             , connectionIDs
             , transactionIDs
             , clientIDs
             , xids);
    }
    
    public IMgram buildIDRAckMgram()
    {
        return mgramCreator.buildIDRAckMgram();
    }

    public IMgram buildFirstMessageNotification(long firstSequenceNumber)
    {
        return mgramCreator.buildFirstMessageNotification(firstSequenceNumber);     
    }
    public IMgram buildDeliveryFinished(long fssn)
    {
        return mgramCreator.buildDeliveryFinished(fssn);
    }
    public IMgram  buildSingleTargetMessage(long messageseqnum, IMgram rgram)
    {
    	return mgramCreator.buildSingleTargetMessage(messageseqnum, rgram);
    }
    public IMgram buildLBSTargetMessage(IMgram rgram, FastVector unacks)
    {    	
    	return mgramCreator.buildLBSTargetMessage(rgram, unacks);
    }
    public  IMgram buildLastMessageNotification(long lastSequenceNumber)
    {
    	return mgramCreator.buildLastMessageNotification(lastSequenceNumber);    	
    }    
    /**
     * Builds the mgram that marks the end of a transaction file.
     */
    public IMgram buildTxnEOFMarker()
    {
        return mgramCreator.buildTxnEOFMarker();
    }
    
    public IMgram buildRemoteRestorePhasesDoneMgram(long newConnID)
    {
        return mgramCreator.buildRemoteRestorePhasesDoneMgram(newConnID); 
    }
    
    /**
     * Resume and block mgrams take the same destination type and raw destination-name bytes. The
     * int argument, originalConnID here and activateConn in buildBlockMgram, and the ibStatus flag
     * are passed through as given.
     */
    public IMgram buildResumeMgram(int destType, byte[] destName, int originalConnID, boolean ibStatus)
    {
        return mgramCreator.buildResumeMgram(destType, destName, originalConnID, ibStatus);
    }
    
    public IMgram buildBlockMgram(int destType, byte[] destName, int activateConn, boolean ibStatus)
    {
        return mgramCreator.buildBlockMgram(destType, destName, activateConn, ibStatus);
    }
    
    public IMgram buildNack(long sequenceNumber, int reason)
    {
        return mgramCreator.buildNack(sequenceNumber, reason);  
    }
    
    public IMgram buildRouteRequest(int msgType, int srcActivate, long expirationTime, int clientID, byte[] destName)
    {
        return mgramCreator.buildRouteRequest(msgType, srcActivate, expirationTime, clientID, destName);        
    }
    
    public IMgram buildStateEventMgram(IStateEvent stateEvent, boolean ftProtocol)
    {
        return mgramCreator.buildStateEventMgram(stateEvent, ftProtocol);        
    }
    
    /**
     * Only a priority is supplied; everything else in the operation mgram is decided by
     * MgramCreator.
     */
    public IMgram buildOperationMgram(int priority)
    {
        return mgramCreator.buildOperationMgram(priority);        
    }
}
