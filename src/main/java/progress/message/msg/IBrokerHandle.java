/*
 * Declares the broker-side data that an Mgram carries. It covers message-key protection with MAC
 * and encryption, acknowledge-and-forward, chaining messages within a transaction, log and
 * database flags, sender and ack-redirect IDs, sequence numbers, transactional publish IDs and
 * serialization. The protection methods take an IMessageProtection, and those that compute,
 * encrypt or decrypt declare ESecurityGeneralException.
 */
package progress.message.msg;

import java.io.IOException;
import java.io.OutputStream;

import progress.message.client.ESecurityGeneralException;
import progress.message.util.LongHashTable;
import progress.message.zclient.IMessageProtection;

/**
 * The IBrokerHandle interface provides Access to Broker Information that is
 * carried along in a Mgram.
 * 
 */
public interface IBrokerHandle
{
	// Protection
	public void clearTransactionPublish();
	public boolean isTransactionalPublish();
	/**
	 * The key is passed in as raw bytes together with the protection object, and the method
	 * declares no checked exception.
	 */
	public void placeMessageKey(IMessageProtection protection, byte[] messageKey);
	public void macHeaderWithMessageKey(IMessageProtection protection) throws ESecurityGeneralException;
	public void macMessageWithMessageKey(IMessageProtection protection) throws ESecurityGeneralException;
	/**
	 * Unlike the other MAC methods, this one works on caller-supplied arrays with an explicit
	 * start offset and key length, and it returns a byte array.
	 */
	public byte[] macByteArray(byte[] message, int start, byte[] messageKey, int keyLength, IMessageProtection protection) throws ESecurityGeneralException;
	/**
	 * Encryption returns a byte array, while the matching decryption returns nothing.
	 */
	public byte[] encryptMessageWithMessageKey(IMessageProtection protection) throws ESecurityGeneralException;
	public void decryptMessageWithMessageKey(IMessageProtection protection) throws ESecurityGeneralException;
	public boolean isEncrypted();
	public void encryptMessageKey(byte[] sessionKey, IMessageProtection protection) throws ESecurityGeneralException;

	// Acknowledgement / forwarding Information
	public void acknowledgeAndForward(IMessageProtection protection, IMgram ackMgram);
	/**
	 * This overload forwards the ack Mgram without an IMessageProtection argument.
	 */
	public void acknowledgeAndForward(IMgram ackMgram);
	/**
	 * Links this Mgram to a next one, so the members of a transaction can be walked as a chain
	 * through getNextInTxn.
	 */
	public void setNextInTxn(IMgram in);
	public IMgram getNextInTxn();

	public boolean isTxnEOFMarker();
	public Object getLogEvent();
	public boolean isFromLog();
	public void setLogEvent(Object logEvent);
	public void setSenderID(long id);
	public long getSenderID();
	public boolean isTargeted();
	public void setTargeted(boolean bool);
	public void setRedirectAckTarget(long ackTarget);
	public long getRedirectAckTarget();
	public void setProxyRecipsTable(LongHashTable recips);
	public LongHashTable getProxyRecipsTable();
	public long getSequenceNumber();
	public void setSequenceNumber(long seq);
	public boolean isFromDB();
	public void setFromDB(boolean bool);
	public boolean isDBSaveRequested();
	public void setDBSaveRequested(boolean bool);
	public boolean wasDBSaved();
	public void setDBSaved(boolean bool);
	/**
	 * The tid and seqNum given here are read back separately through getTxnPublishTid and
	 * getTxnPublishTidSeqNo.
	 */
	public void setTxnPublish(int tid, int seqNum);
	public void setAckNoReply(boolean bool);
	public boolean isAckNoReply();
	/**
	 * Writes to a caller-supplied stream; I/O failures surface as IOException.
	 */
	public void serialize(OutputStream os) throws IOException;
	public int getTxnPublishTid();
	public int getTxnPublishTidSeqNo();
	public boolean isFromRemoteBroker();
	public void setFromRemoteBroker(boolean bool);
	public void setLocalQueueName(String name);
	public String getLocalQueueName();
	public boolean isTxnPublishFromLog();
	public void setTxnPublishFromLog(boolean bool);

}
