/*
 * Exposes the internal parts of a hosted Mgram: the v25 DynamicHeader and Payload objects, the
 * static header as raw bytes, pad recalculation and MAC computation, both driven by an
 * IMessageProtection.
 */
package progress.message.msg;

import progress.message.client.ESecurityGeneralException;
import progress.message.msg.v25.DynamicHeader;
import progress.message.msg.v25.Payload;
import progress.message.zclient.IMessageProtection;

/**
 * The IMgramConverterHandle interface provided internal access to a hosted
 * Mgram.
 * 
 */
public interface IMgramConverterHandle
{
	public DynamicHeader getInternalDynamicHeader();
	public byte[] getInternalStaticHeader();
	public Payload getInternalPayload();
	public void recalculatePad(IMessageProtection protection);
	/**
	 * MAC computation over the given bytes can fail with ESecurityGeneralException.
	 */
	public byte[] calculateMac(byte[] data, IMessageProtection protection) throws ESecurityGeneralException;
}
